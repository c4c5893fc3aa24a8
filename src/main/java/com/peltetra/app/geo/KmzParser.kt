/*
 * Extracts a polygon's vertices as GeoPoints from a KMZ archive, from a plain KML file, or from a
 * URI string that itself holds KML coordinates. parseKmzPolygon tries those sources in that order
 * and hands any KML text it finds to parseKmlCoordinates. Every failure ends in an empty or
 * partial list, never a thrown exception.
 */
package com.peltetra.app.geo

import android.content.Context
import android.net.Uri
import org.osmdroid.util.GeoPoint
import java.util.zip.ZipInputStream

object KmzParser {

    fun parseKmzPolygon(context: Context, uri: Uri): List<GeoPoint> {
        val extractedPoints = mutableListOf<GeoPoint>()
        val uriString = uri.toString()
        
        // A URI string that carries a coordinates tag is parsed directly as inline KML, without
        // opening any stream.
        if (uriString.contains("<coordinates>", ignoreCase = true)) {
            return parseKmlCoordinates(uriString)
        }

        try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                try {
                    val zipInputStream = ZipInputStream(inputStream)
                    var zipEntry = zipInputStream.nextEntry
                    while (zipEntry != null) {
                        // Only the first .kml entry is read, and reading from the zip stream at
                        // this point yields just that entry's bytes.
                        if (zipEntry.name.endsWith(".kml", ignoreCase = true)) {
                            val kmlText = zipInputStream.bufferedReader().use { it.readText() }
                            extractedPoints.addAll(parseKmlCoordinates(kmlText))
                            break
                        }
                        zipEntry = zipInputStream.nextEntry
                    }
                    zipInputStream.close()
                } catch (e: Exception) {
                }
            }

            // Not a KMZ archive (or no KML inside): read the file as plain KML
            if (extractedPoints.isEmpty()) {
                // The stream is opened again because the archive attempt has already consumed the
                // first one.
                context.contentResolver.openInputStream(uri)?.use { inputStream ->
                    val kmlText = inputStream.bufferedReader().use { it.readText() }
                    extractedPoints.addAll(parseKmlCoordinates(kmlText))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return extractedPoints
    }

    private fun parseKmlCoordinates(kmlContent: String): List<GeoPoint> {
        val points = mutableListOf<GeoPoint>()
        // The lazy match stops at the nearest closing tag, so every coordinates block is found and
        // their points are appended to one list.
        val regex = "<coordinates>([\\s\\S]*?)</coordinates>".toRegex(RegexOption.IGNORE_CASE)
        val matches = regex.findAll(kmlContent)
        for (match in matches) {
            val coordStr = match.groupValues[1].trim()
            val coords = coordStr.split("\\s+".toRegex())
            for (c in coords) {
                // KML tuples are "lon,lat[,alt]"
                val parts = c.trim().split(",")
                if (parts.size >= 2) {
                    // A tuple whose numbers fail to parse is skipped without stopping the rest.
                    try {
                        val lon = parts[0].toDouble()
                        val lat = parts[1].toDouble()
                        val point = GeoPoint(lat, lon)
                        // Only consecutive duplicates are dropped, so a ring that closes on its
                        // first vertex keeps that closing point.
                        if (points.isEmpty() || points.last() != point) {
                            points.add(point)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return points
    }
}
