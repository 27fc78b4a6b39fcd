/*
 * Defines the Room database with four entity tables, two DAOs and type converters, and builds it
 * with migrations that bring an older file up to version 4. Room runs the migrations in sequence
 * from the file's stored version, so a version 1 database passes through 1 to 2, 2 to 3 and 3 to 4
 * before it opens. MIGRATION_1_2 and MIGRATION_3_4 rebuild userProfile by creating a new table,
 * copying the rows, dropping the old table and renaming the new one, while MIGRATION_2_3 alters it
 * in place.
 */
package com.garrivia.podu.data.local.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.garrivia.podu.data.local.db.dao.AvatarTypeConverter
import com.garrivia.podu.data.local.db.dao.PodcastsDao
import com.garrivia.podu.data.local.db.dao.ProfileFlagsTypeConverter
import com.garrivia.podu.data.local.db.dao.SubscriptionTypeConverter
import com.garrivia.podu.data.local.db.dao.UserProfileDao
import com.garrivia.podu.data.local.db.entities.CustomQueuePodcastsEntity
import com.garrivia.podu.data.local.db.entities.DownloadedPodcastsEntity
import com.garrivia.podu.data.local.db.entities.ListenedPodcastsEntity
import com.garrivia.podu.data.local.db.entities.PodcastTypeConverter
import com.garrivia.podu.data.local.db.entities.UserProfileEntity

/**
 * Raising version requires a matching Migration in buildDatabase; exportSchema = false stops Room
 * from writing schema JSON files.
 */
@Database(
    entities = [UserProfileEntity::class, CustomQueuePodcastsEntity::class, ListenedPodcastsEntity::class, DownloadedPodcastsEntity::class],
    version = 4, exportSchema = false
)
@TypeConverters(
    PodcastTypeConverter::class, AvatarTypeConverter::class, ProfileFlagsTypeConverter::class, SubscriptionTypeConverter::class
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userProfileDao(): UserProfileDao

    abstract fun podcastsDao(): PodcastsDao

    companion object {
        /**
         * Uses the application context so the database holds no activity. No destructive fallback
         * is set, so opening a file whose version has no migration path fails instead of
         * recreating the file.
         */
        fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "appdatabase.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
        }

        val MIGRATION_1_2: Migration = object :
            Migration(1, 2) {
            // SQLite's ALTER TABLE cannot change an existing column's constraints, so the table is
            // rebuilt. The INSERT names every column on both sides, so the copy does not depend on
            // column order.
            override fun migrate(database: SupportSQLiteDatabase) {
                // Create the new table
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS userProfileTmp (username TEXT NOT NULL, email TEXT NOT NULL, emailActivated INTEGER NOT NULL, phoneNumber TEXT, avatar TEXT, dateOfBirth TEXT, deviceType TEXT, deviceVersion TEXT, subscriptionDetails TEXT, gender TEXT NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL )"

                )
                // Copy the data
                database.execSQL(
                    "INSERT INTO userProfileTmp (username, email, emailActivated ,phoneNumber, avatar, dateOfBirth, deviceType, deviceVersion, subscriptionDetails, gender, id) " +
                            "SELECT username, email, emailActivated ,phoneNumber, avatar, dateOfBirth, deviceType, deviceVersion, subscriptionDetails, gender, id" +
                            " FROM userProfile "
                )
                // Remove the old table
                database.execSQL("DROP TABLE userProfile")
                // Change the table name to the correct one
                database.execSQL("ALTER TABLE userProfileTmp RENAME TO userProfile")
            }
        }

        val MIGRATION_2_3: Migration = object :
            Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get NULL in the new flags column.
                database.execSQL(
                    "ALTER TABLE userProfile " +
                            "ADD COLUMN flags TEXT"
                )
                // IF NOT EXISTS lets this statement succeed on a file that already has the table.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS customQueuePodcasts (podcast TEXT NOT NULL, updatedAt INTEGER NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL )"

                )
            }
        }
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Here id is INTEGER PRIMARY KEY without AUTOINCREMENT, and gender drops NOT NULL.
                // After migrate returns, Room checks this table against UserProfileEntity, so the
                // two must match. The \n characters are plain whitespace to SQLite.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS user_profile_temp (id INTEGER PRIMARY KEY NOT NULL, \nusername TEXT NOT NULL, email TEXT NOT NULL, emailActivated INTEGER NOT NULL, phoneNumber TEXT, avatar TEXT,\ngender TEXT, dateOfBirth TEXT, deviceType TEXT, deviceVersion TEXT, flags TEXT, subscriptionDetails TEXT)"
                )
                // Copy the data
                database.execSQL(
                    "INSERT INTO user_profile_temp ( id, username, email, emailActivated, phoneNumber, avatar, gender, dateOfBirth, deviceType, deviceVersion, flags, subscriptionDetails ) " +
                            "SELECT id, username, email, emailActivated, phoneNumber, avatar, gender, dateOfBirth, deviceType, deviceVersion, flags, subscriptionDetails " +
                            "FROM userProfile "
                )
                // Remove the old table
                database.execSQL("DROP TABLE userProfile")
                // Change the table name to the correct one
                database.execSQL("ALTER TABLE user_profile_temp RENAME TO userProfile")
            }
        }
    }
}
