/*
 * Builds the single Room database over five entity tables and hands out its DAO. getDatabase
 * creates it once and caches it. The migrations bring older schema versions up to 3. On a fresh
 * install, a creation callback seeds three calibration profiles while Room creates the file, so
 * no query can find them missing.
 */
package com.peltetra.app.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.peltetra.app.data.models.CalibrationProfile
import com.peltetra.app.data.models.Establishment
import com.peltetra.app.data.models.Lot
import com.peltetra.app.data.models.PointMeasurement
import com.peltetra.app.data.models.SamplingSession
import com.peltetra.app.math.BiomassCalculator
import kotlinx.coroutines.CoroutineScope

/**
 * Each schema change must raise this version and add a matching Migration in getDatabase, or Room
 * cannot open an older database file.
 */
@Database(
  entities = [
    SamplingSession::class,
    PointMeasurement::class,
    CalibrationProfile::class,
    Establishment::class,
    Lot::class
  ],
  version = 3,
  exportSchema = false
)
abstract class GrilloDatabase : RoomDatabase() {

  abstract fun grilloDao(): GrilloDao

  companion object {
    /**
     * Volatile, so an instance stored by one thread is visible to threads that read it outside the
     * synchronized block.
     */
    @Volatile
    private var INSTANCE: GrilloDatabase? = null

    // Migración de la versión 1 a 2 (Añadiendo discDiameterCm)
    val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // The new column is NOT NULL, so it needs a DEFAULT; existing profile rows receive 35.5
        // when it is added.
        database.execSQL("ALTER TABLE calibration_profiles ADD COLUMN discDiameterCm REAL NOT NULL DEFAULT 35.5")
      }
    }

    // Migración de la versión 2 a 3 (coeficientes del perfil por defecto: 500/280 -> 150/130)
    val MIGRATION_2_3 = object : Migration(2, 3) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // Changes only rows still holding the old default pair 500/280, so an edited default
        // profile keeps its values.
        database.execSQL("UPDATE calibration_profiles SET interceptA = 150.0, slopeB = 130.0 WHERE isDefault = 1 AND interceptA = 500.0 AND slopeB = 280.0")
      }
    }

    fun getDatabase(context: Context, scope: CoroutineScope): GrilloDatabase {
      // The fast path returns the cached instance without locking; the lock is taken only when
      // none exists yet, and a caller that waited for it takes the instance built meanwhile.
      return INSTANCE
        ?: synchronized(this) {
          INSTANCE?.let { return it }
          // Using applicationContext keeps the cached database from holding a reference to a
          // shorter-lived context.
          val instance = Room.databaseBuilder(
            context.applicationContext,
            GrilloDatabase::class.java,
            "grillo360_database"
          )
          .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
          .addCallback(GrilloDatabaseCallback())
          .build()
          INSTANCE = instance
          instance
        }
    }

    // Callback para poblar la base de datos con los perfiles por defecto la primera vez que se crea
    private class GrilloDatabaseCallback : RoomDatabase.Callback() {
      override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        // The inserts run inside Room's creation of the file, before the query that opened it, so
        // a screen never finds the table empty and adds profiles of its own beside these.
        populateDefaultCalibration(db)
      }

      /**
       * Inserts three profiles and flags only the first as isDefault, which gives
       * getDefaultProfile a single match. That profile's 150/130 pair matches what MIGRATION_2_3
       * writes.
       */
      fun populateDefaultCalibration(db: SupportSQLiteDatabase) {
        // Perfil 1 (por defecto)
        insertProfile(db, CalibrationProfile(
          name = "Pasturas Consociadas (Festuca / Trébol)",
          interceptA = 150.0,
          slopeB = 130.0,
          isDefault = true,
          discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
        ))

        // Perfil 2
        insertProfile(db, CalibrationProfile(
          name = "Alfalfa / Verdeos (Primavera / Alta humedad)",
          interceptA = 200.0,
          slopeB = 180.0,
          isDefault = false,
          discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
        ))

        // Perfil 3
        insertProfile(db, CalibrationProfile(
          name = "Gramíneas / Pasturas Base (Verano - Otoño / Fibrosas)",
          interceptA = 400.0,
          slopeB = 230.0,
          isDefault = false,
          discDiameterCm = BiomassCalculator.DISC_DIAMETER_35_5_CM
        ))
      }

      private fun insertProfile(db: SupportSQLiteDatabase, profile: CalibrationProfile) {
        db.insert("calibration_profiles", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
          put("name", profile.name)
          put("interceptA", profile.interceptA)
          put("slopeB", profile.slopeB)
          put("isDefault", profile.isDefault)
          put("discDiameterCm", profile.discDiameterCm)
        })
      }
    }
  }
}
