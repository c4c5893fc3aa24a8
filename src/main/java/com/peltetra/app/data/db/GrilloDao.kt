/*
 * Declares the Room queries for sampling sessions, their measurement points, calibration profiles,
 * establishments and lots, and GrilloDao_Impl implements them. Every method is suspend, so it
 * must be called from a coroutine. Single-row lookups return null when nothing matches, and list
 * queries return an empty list. The REPLACE inserts return the row id and overwrite a row that has
 * the same key.
 */
package com.peltetra.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.data.models.SamplingSession

@Dao
interface GrilloDao {

  // --- Sesiones de Muestreo ---
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertSession(session: SamplingSession): Long

  /**
   * Matches the row by primary key and changes nothing if no row has that key.
   */
  @Update
  suspend fun updateSession(session: SamplingSession)

  /**
   * Newest sessions come first, by their "yyyy-MM-dd HH:mm" date, which sorts as text.
   */
  @Query("SELECT * FROM sampling_sessions ORDER BY dateTimeFormatted DESC")
  suspend fun getAllSessions(): List<SamplingSession>

  @Query("SELECT * FROM sampling_sessions WHERE id = :sessionId")
  suspend fun getSessionById(sessionId: Long): SamplingSession?

  @Delete
  suspend fun deleteSession(session: SamplingSession)

  /**
   * Deletes by id without loading the entity first; an unknown id removes nothing.
   */
  @Query("DELETE FROM sampling_sessions WHERE id = :sessionId")
  suspend fun deleteSessionById(sessionId: Long)

  // --- Mediciones Iterativas de la Rueda ---
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertPoint(point: PointMeasurement): Long

  /**
   * Uses Room's default ABORT strategy, unlike the single-point insert, so a duplicate key throws
   * instead of overwriting.
   */
  @Insert
  suspend fun insertPoints(points: List<PointMeasurement>)

  /**
   * Orders points by sequenceOrder, so they come back in sampling order whatever order they were
   * inserted in.
   */
  @Query("SELECT * FROM point_measurements WHERE sessionId = :sessionId ORDER BY sequenceOrder ASC")
  suspend fun getPointsBySession(sessionId: Long): List<PointMeasurement>

  /**
   * Removes every point of one session in a single statement.
   */
  @Query("DELETE FROM point_measurements WHERE sessionId = :sessionId")
  suspend fun deletePointsBySessionId(sessionId: Long)

  // --- Perfiles de Calibración ---
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertProfile(profile: CalibrationProfile): Long

  @Update
  suspend fun updateProfile(profile: CalibrationProfile)

  /**
   * Profiles are sorted alphabetically by name.
   */
  @Query("SELECT * FROM calibration_profiles ORDER BY name ASC")
  suspend fun getAllProfiles(): List<CalibrationProfile>

  /**
   * If several rows have isDefault set, LIMIT 1 returns one of them with no ORDER BY to decide
   * which; returns null when no row is flagged.
   */
  @Query("SELECT * FROM calibration_profiles WHERE isDefault = 1 LIMIT 1")
  suspend fun getDefaultProfile(): CalibrationProfile?

  @Delete
  suspend fun deleteProfile(profile: CalibrationProfile)

  // --- Establecimientos y Lotes ---
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertEstablishment(establishment: Establishment): Long

  @Update
  suspend fun updateEstablishment(establishment: Establishment)

  @Query("SELECT * FROM establishments ORDER BY name ASC")
  suspend fun getAllEstablishments(): List<Establishment>

  @Query("SELECT * FROM establishments WHERE id = :establishmentId")
  suspend fun getEstablishmentById(establishmentId: Long): Establishment?

  @Query("SELECT * FROM establishments WHERE name = :name LIMIT 1")
  suspend fun findEstablishmentByName(name: String): Establishment?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertLot(lot: Lot): Long

  @Update
  suspend fun updateLot(lot: Lot)

  /**
   * Returns the lots of one establishment, alphabetically; an unknown id gives an empty list.
   */
  @Query("SELECT * FROM lots WHERE establishmentId = :establishmentId ORDER BY name ASC")
  suspend fun getLotsByEstablishment(establishmentId: Long): List<Lot>

  @Query("SELECT * FROM lots WHERE id = :lotId")
  suspend fun getLotById(lotId: Long): Lot?
}
