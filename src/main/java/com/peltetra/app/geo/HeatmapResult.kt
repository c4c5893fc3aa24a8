package com.peltetra.app.geo

import android.graphics.Bitmap
import org.osmdroid.util.BoundingBox

/**
 * Container for a generated heatmap bitmap and its associated bounding box.
 */
data class HeatmapResult(
    val bitmap: Bitmap,
    val boundingBox: BoundingBox
)
