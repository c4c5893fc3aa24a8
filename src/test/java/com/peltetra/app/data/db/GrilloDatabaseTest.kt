/*
 * Exercises GrilloDatabase and GrilloDao on the app's own database file under Robolectric. It
 * covers the seeded profiles, the sort order of each query, conflict handling, foreign-key actions
 * and upgrades from older schemas. Each test opens the database through getDatabase as the app
 * does, and tearDown closes the singleton and deletes the file, so every test starts from nothing.
 * The upgrade tests write an old-version file with raw SQL before the first open, so the open
 * finds that file and upgrades it.
 */
package com.peltetra.app.data.db

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.MeasurementStatus
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.data.models.SamplingMode
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.resetDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrilloDatabaseTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * Set only by open(). The upgrade tests read the schema version through it.
   */
  private lateinit var db: GrilloDatabase

  /** Opens the database as the app does: the first query is the test's own. */
  private fun open(): GrilloDao = runBlocking { GrilloDatabase.getDatabase(context, this).also { db = it }.grilloDao() }

  @After
  fun tearDown() {
    // The singleton is closed and forgotten before the file is deleted. Otherwise the next test's
    // getDatabase could return an instance still bound to the deleted file.
    resetDatabase()
    context.deleteDatabase(DB_NAME)
  }

  @Test
  fun freshDatabaseSeedsThreeProfilesWithOnlyTheFirstAsDefault() = runBlocking {
    val dao = open()
    val first = CalibrationProfile(1, "Pasturas Consociadas (Festuca / Trébol)", 150.0, 130.0, true, 35.5)
    // The expected order follows the profile names alphabetically, not the ids, so profile 1 comes
    // last.
    assertEquals(
      listOf(
        CalibrationProfile(2, "Alfalfa / Verdeos (Primavera / Alta humedad)", 200.0, 180.0, false, 35.5),
        CalibrationProfile(3, "Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)", 400.0, 230.0, false, 35.5),
        first
      ),
      dao.getAllProfiles()
    )
    // Only profile 1 has isDefault true, and it is the one getDefaultProfile returns.
    assertEquals(first, dao.getDefaultProfile())
  }

  @Test
  fun entitiesRoundTripInDocumentedOrder() = runBlocking {
    val dao = open()
    // Each insert returns the generated id, which is copied into the entity so whole objects can
    // be compared with equals.
    val estZ = Establishment(name = "Zorzal").let { it.copy(id = dao.insertEstablishment(it)) }
    val estA = Establishment(name = "Aromos").let { it.copy(id = dao.insertEstablishment(it)) }
    // Establishments come back sorted by name: Aromos precedes Zorzal even though it was inserted
    // second.
    assertEquals(listOf(estA, estZ), dao.getAllEstablishments())
    assertEquals(estZ, dao.getEstablishmentById(estZ.id))
    assertEquals(estA, dao.findEstablishmentByName("Aromos"))
    // An unknown id or name gives null rather than throwing.
    assertNull(dao.getEstablishmentById(99))
    assertNull(dao.findEstablishmentByName("Nadie"))

    val lot2 = Lot(establishmentId = estA.id, name = "Potrero 2", geoJsonPolygon = "{\"type\":\"Polygon\"}", areaHectares = 32.5)
      .let { it.copy(id = dao.insertLot(it)) }
    val lot1 = Lot(establishmentId = estA.id, name = "Potrero 1").let { it.copy(id = dao.insertLot(it)) }
    // Lots of an establishment are sorted by name too, so Potrero 1 precedes the earlier-inserted
    // Potrero 2. An unknown establishment gives an empty list.
    assertEquals(listOf(lot1, lot2), dao.getLotsByEstablishment(estA.id))
    assertEquals(emptyList<Lot>(), dao.getLotsByEstablishment(99))
    assertEquals(lot2, dao.getLotById(lot2.id))
    assertNull(dao.getLotById(99))

    val older = session(lot1.id, "2026-09-08 10:30", SamplingMode.KMEANS).let { it.copy(id = dao.insertSession(it)) }
    val newer = session(lot2.id, "2026-09-18 10:30", SamplingMode.SIMPLIFICADO).let { it.copy(id = dao.insertSession(it)) }
    // Sessions come back newest dateTimeFormatted first, whichever lot they belong to.
    assertEquals(listOf(newer, older), dao.getAllSessions())
    val edited = older.copy(targetPointCount = 20, avgCompressedHeightCm = 7.1, avgAvailabilityKgMsHa = 2400.0, totalOfferKgMs = 1.5)
    dao.updateSession(edited)
    // Updating with an id that no row has changes nothing and does not throw.
    dao.updateSession(edited.copy(id = 99)) // no row has that key: nothing changes
    assertEquals(listOf(newer, edited), dao.getAllSessions())
    assertEquals(edited, dao.getSessionById(older.id))
    assertNull(dao.getSessionById(99))

    // p2 is built positionally with every field set, including a skipped status and a cluster
    // color. p1 relies on the constructor defaults.
    val p2 = PointMeasurement(0, older.id, 2, -34.5, -60.5, 12.0, 7.0, 1060.0, MeasurementStatus.OMITIDO_SALTAR_PUNTO, "RED")
    val p1 = PointMeasurement(sessionId = older.id, sequenceOrder = 1, latitude = -34.4, longitude = -60.4)
    dao.insertPoints(listOf(p2, p1))
    val stored = dao.getPointsBySession(older.id)
    // Points come back in sequenceOrder, so p1 precedes p2 although it was inserted after it. The
    // ids are zeroed because the generated ones are not known in advance.
    assertEquals(listOf(p1, p2), stored.map { it.copy(id = 0) })
    // insertPoints aborts on a duplicate key, insertPoint replaces the row and returns its id.
    assertTrue(runCatching { dao.insertPoints(listOf(stored[0])) }.exceptionOrNull() is SQLiteConstraintException)
    val replaced = stored[0].copy(clusterColor = "GREEN", status = MeasurementStatus.MEDIDO)
    // insertPoint with an id that already exists replaces that row in place and returns the same
    // id.
    assertEquals(replaced.id, dao.insertPoint(replaced))
    val p0 = PointMeasurement(sessionId = older.id, sequenceOrder = 0, latitude = -34.3, longitude = -60.3)
      .let { it.copy(id = dao.insertPoint(it)) }
    // A new point with sequenceOrder 0 sorts ahead of the replaced row. The replaced row keeps its
    // place, and the second stored point stays unchanged.
    assertEquals(listOf(p0, replaced, stored[1]), dao.getPointsBySession(older.id))
    assertEquals(emptyList<PointMeasurement>(), dao.getPointsBySession(newer.id))
  }

  @Test
  fun sessionsComeBackNewestDateFirstWhateverTheirInsertOrder() = runBlocking {
    val dao = open()
    val lotId = dao.insertLot(Lot(establishmentId = dao.insertEstablishment(Establishment(name = "Aromos")), name = "Potrero 1"))
    for (date in listOf("2026-03-10 09:00", "2025-11-02 09:00", "2026-01-20 09:00")) dao.insertSession(session(lotId, date, SamplingMode.KMEANS))
    assertEquals(listOf("2026-03-10 09:00", "2026-01-20 09:00", "2025-11-02 09:00"), dao.getAllSessions().map { it.dateTimeFormatted })
  }

  @Test
  fun foreignKeysCascadeSessionPointsAndRestrictUsedProfiles() = runBlocking {
    // Each of the two sessions uses a custom profile and holds three points. This lets the cascade
    // and restrict rules be checked separately.
    val dao = open()
    val estId = dao.insertEstablishment(Establishment(name = "Aromos"))
    val lotId = dao.insertLot(Lot(establishmentId = estId, name = "Potrero 1"))
    val profile = CalibrationProfile(name = "Propio").let { it.copy(id = dao.insertProfile(it)) }
    val s1 = session(lotId, "2026-09-08 10:30", SamplingMode.KMEANS, profile.id).let { it.copy(id = dao.insertSession(it)) }
    val s2Id = dao.insertSession(session(lotId, "2026-09-18 10:30", SamplingMode.KMEANS, profile.id))
    for (id in listOf(s1.id, s2Id)) dao.insertPoints((1..3).map { PointMeasurement(sessionId = id, sequenceOrder = it, latitude = 0.0, longitude = 0.0) })

    // Deleting a session removes its points through the cascade and leaves the other session's
    // three points in place.
    dao.deleteSession(s1)
    assertNull(dao.getSessionById(s1.id))
    assertEquals(emptyList<PointMeasurement>(), dao.getPointsBySession(s1.id))
    assertEquals(3, dao.getPointsBySession(s2Id).size)

    // A profile that a session still references cannot be deleted and raises a constraint error,
    // but it can still be updated.
    assertTrue(runCatching { dao.deleteProfile(profile) }.exceptionOrNull() is SQLiteConstraintException)
    dao.updateProfile(profile.copy(slopeB = 99.0))
    assertEquals(profile.copy(slopeB = 99.0), dao.getAllProfiles().single { it.id == profile.id })

    dao.deletePointsBySessionId(s2Id)
    assertEquals(emptyList<PointMeasurement>(), dao.getPointsBySession(s2Id))
    dao.deleteSessionById(s2Id)
    // Deleting by an id that does not exist is a no-op.
    dao.deleteSessionById(99)
    assertEquals(emptyList<SamplingSession>(), dao.getAllSessions())
    // Once no session refers to it, the profile deletes without error, leaving only the three
    // seeded profiles.
    dao.deleteProfile(profile) // no session uses it any more
    assertEquals(3, dao.getAllProfiles().size)
  }

  @Test
  fun version1FileGainsDiscDiameterAndNewDefaultCoefficients() = runBlocking {
    // Version 1 rows hold id, name, intercept, slope and isDefault, with no disc column. After the
    // upgrade, both rows gain a disc of 35.5, and only the default row's coefficients change, from
    // 500/280 to 150/130.
    writeOldFile(1, arrayOf(1, "Por defecto", 500.0, 280.0, 1), arrayOf(2, "Otro", 500.0, 280.0, 0))
    assertEquals(
      listOf(CalibrationProfile(2, "Otro", 500.0, 280.0, false, 35.5), CalibrationProfile(1, "Por defecto", 150.0, 130.0, true, 35.5)),
      open().getAllProfiles()
    )
    // The opened file reports version 3 whichever old version it started from.
    assertEquals(3, db.openHelper.readableDatabase.version)
  }

  @Test
  fun version2FileKeepsAnEditedDefaultProfile() = runBlocking {
    // A version 2 file already has the disc column. Its default profile, edited to 420/250 with a
    // 30 cm disc, survives the upgrade unchanged.
    writeOldFile(2, arrayOf(1, "Editado", 420.0, 250.0, 1, 30.0), arrayOf(2, "Otro", 500.0, 280.0, 0, 35.5))
    assertEquals(
      listOf(CalibrationProfile(1, "Editado", 420.0, 250.0, true, 30.0), CalibrationProfile(2, "Otro", 500.0, 280.0, false, 35.5)),
      open().getAllProfiles()
    )
    assertEquals(3, db.openHelper.readableDatabase.version)
  }

  /**
   * The id is 0 so that insert generates one. profileId defaults to 1, the seeded default profile,
   * which every test database has. The target and averages are fixed values that no test depends
   * on.
   */
  private fun session(lotId: Long, date: String, mode: SamplingMode, profileId: Long = 1) =
    SamplingSession(0, lotId, profileId, date, "Sesion $date", 30, mode, 6.4, 2300.0, 74750.0)

  /** Writes a file with the schema of the given old version: version 1 lacks discDiameterCm. */
  private fun writeOldFile(version: Int, vararg profileRows: Array<Any>) {
    // Only version 2 and later have the discDiameterCm column, so version 1 rows carry one value
    // fewer.
    val disc = if (version >= 2) ", discDiameterCm REAL NOT NULL" else ""
    // The raw database is closed by use before open() runs, so Room is the only one holding the
    // file.
    context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null).use { old ->
      listOf(
        "CREATE TABLE calibration_profiles (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, interceptA REAL NOT NULL, slopeB REAL NOT NULL, isDefault INTEGER NOT NULL$disc)",
        "CREATE TABLE establishments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL)",
        "CREATE TABLE lots (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, establishmentId INTEGER NOT NULL REFERENCES establishments(id) ON DELETE CASCADE, name TEXT NOT NULL, geoJsonPolygon TEXT, areaHectares REAL NOT NULL)",
        "CREATE INDEX index_lots_establishmentId ON lots (establishmentId)",
        "CREATE TABLE sampling_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lotId INTEGER NOT NULL REFERENCES lots(id) ON DELETE CASCADE, calibrationProfileId INTEGER NOT NULL REFERENCES calibration_profiles(id) ON DELETE RESTRICT, dateTimeFormatted TEXT NOT NULL, autogeneratedName TEXT NOT NULL, targetPointCount INTEGER NOT NULL, samplingMode TEXT NOT NULL, avgCompressedHeightCm REAL NOT NULL, avgAvailabilityKgMsHa REAL NOT NULL, totalOfferKgMs REAL NOT NULL)",
        "CREATE INDEX index_sampling_sessions_lotId ON sampling_sessions (lotId)",
        "CREATE INDEX index_sampling_sessions_calibrationProfileId ON sampling_sessions (calibrationProfileId)",
        "CREATE TABLE point_measurements (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sessionId INTEGER NOT NULL REFERENCES sampling_sessions(id) ON DELETE CASCADE, sequenceOrder INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, rawLaserReadingCm REAL NOT NULL, compressedHeightCm REAL NOT NULL, calculatedKgMsHa REAL NOT NULL, status TEXT NOT NULL, clusterColor TEXT)",
        "CREATE INDEX index_point_measurements_sessionId ON point_measurements (sessionId)"
      ).forEach(old::execSQL)
      // One placeholder is written per value of the row, and the values are bound as arguments
      // rather than spliced into the SQL.
      profileRows.forEach { old.execSQL("INSERT INTO calibration_profiles VALUES (${it.joinToString { "?" }})", it) }
      // This sets SQLite's user_version, which is the number the Room open reads to decide which
      // upgrade steps to run.
      old.version = version
    }
  }

  private companion object {
    /**
     * The file name used both to write the old-schema files and to delete the database after each
     * test.
     */
    const val DB_NAME = "grillo360_database"
  }
}
