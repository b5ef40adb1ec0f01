/*
 * Keeps antifraud request JSON in a local SQLite table so it survives restarts until it is
 * delivered or dropped. Callers add rows with enqueue, read the oldest rows with dequeue, and then
 * either delete the delivered rows with markSent or record a failed attempt with incrementRetry,
 * which drops a row once its retry limit is reached. prune removes rows older than a given age,
 * and getSize counts the rows still queued. Each public method switches to Dispatchers.IO and
 * catches exceptions, logging them and returning false, 0 or an empty list.
 */
package com.ellavex.antifraud.tracking

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SQLiteAntifraudQueue: SQLite-backed persistent queue for antifraud requests.
 * Maintains an isolated SQLite database "ellavex_antifraud_queue.db" and runs
 * all database operations on [Dispatchers.IO].
 */
internal class SQLiteAntifraudQueue(context: Context) : AntifraudQueue {
    /**
     * The helper is built from the application context, and SQLiteOpenHelper opens or creates the
     * database file on the first readableDatabase or writableDatabase access, not here.
     */
    private val dbHelper = DbHelper(context.applicationContext)

    private companion object {
        const val TAG = "AntifraudQueue"
        const val TABLE_REQUESTS = "requests"
        const val COLUMN_ID = "_id"
        const val COLUMN_REQUEST_JSON = "request_json"
        const val COLUMN_TIMESTAMP = "timestamp"
        const val COLUMN_RETRY_COUNT = "retry_count"
    }

    /**
     * Creates the queue table and its timestamp index when the database file is first created.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE_REQUESTS (
                    $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COLUMN_REQUEST_JSON TEXT NOT NULL,
                    $COLUMN_TIMESTAMP INTEGER NOT NULL,
                    $COLUMN_RETRY_COUNT INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // The ascending timestamp index serves both the oldest-first ordering in dequeue and
            // the timestamp range delete in prune.
            db.execSQL(
                """
                CREATE INDEX idx_antifraud_timestamp
                ON $TABLE_REQUESTS ($COLUMN_TIMESTAMP ASC)
                """.trimIndent()
            )
        }

        /**
         * Any version change discards every queued request and rebuilds an empty schema.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_REQUESTS")
            onCreate(db)
        }

        companion object {
            private const val DATABASE_NAME = "ellavex_antifraud_queue.db"
            private const val DATABASE_VERSION = 1
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so a positive row id is reported as success;
     * new rows start with a retry count of 0.
     */
    override suspend fun enqueue(requestJson: String, timestamp: Long): Boolean = withContext(Dispatchers.IO) {
        try {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_REQUEST_JSON, requestJson)
                put(COLUMN_TIMESTAMP, timestamp)
                put(COLUMN_RETRY_COUNT, 0)
            }
            val id = db.insert(TABLE_REQUESTS, null, values)
            id > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error enqueueing antifraud request", e)
            false
        }
    }

    /**
     * Reads up to batchSize of the oldest rows without removing them, so the same rows return on
     * the next call until markSent or incrementRetry deletes them. Rows with equal timestamps come
     * back in no guaranteed order.
     */
    override suspend fun dequeue(batchSize: Int): List<PersistedAntifraudRequest> = withContext(Dispatchers.IO) {
        try {
            val results = mutableListOf<PersistedAntifraudRequest>()
            val db = dbHelper.readableDatabase
            val cursor = db.query(
                TABLE_REQUESTS,
                arrayOf(COLUMN_ID, COLUMN_REQUEST_JSON, COLUMN_TIMESTAMP, COLUMN_RETRY_COUNT),
                null,
                null,
                null,
                null,
                "$COLUMN_TIMESTAMP ASC",
                batchSize.toString()
            )
            cursor.use {
                while (it.moveToNext()) {
                    val id = it.getLong(it.getColumnIndexOrThrow(COLUMN_ID))
                    val json = it.getString(it.getColumnIndexOrThrow(COLUMN_REQUEST_JSON))
                    val timestamp = it.getLong(it.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
                    val retryCount = it.getInt(it.getColumnIndexOrThrow(COLUMN_RETRY_COUNT))
                    results.add(
                        PersistedAntifraudRequest(
                            id = id,
                            requestJson = json,
                            timestamp = timestamp,
                            retryCount = retryCount
                        )
                    )
                }
            }
            results
        } catch (e: Exception) {
            Log.e(TAG, "Error dequeuing antifraud requests", e)
            emptyList()
        }
    }

    override suspend fun markSent(ids: List<Long>): Int = withContext(Dispatchers.IO) {
        // An empty id list returns 0 without opening the database.
        if (ids.isEmpty()) return@withContext 0
        try {
            val db = dbHelper.writableDatabase
            // Builds one placeholder per id; for example, ids [4, 9, 12] give "_id IN (?,?,?)"
            // with the arguments ["4","9","12"].
            val placeholders = ids.joinToString(",") { "?" }
            val selection = "$COLUMN_ID IN ($placeholders)"
            val selectionArgs = ids.map { it.toString() }.toTypedArray()
            // Returns the number of rows actually deleted, so ids that are already gone are not
            // counted.
            db.delete(TABLE_REQUESTS, selection, selectionArgs)
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting sent antifraud requests", e)
            0
        }
    }

    /**
     * Reads the current count and then writes it in a separate step, outside any transaction. With
     * maxRetries 3, counts 0, 1 and 2 become 1, 2 and 3 and return true, and a fourth call at
     * count 3 deletes the row and returns false. false is also returned for an unknown id or an
     * error.
     */
    override suspend fun incrementRetry(id: Long, maxRetries: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            val db = dbHelper.writableDatabase
            val cursor = db.query(
                TABLE_REQUESTS,
                arrayOf(COLUMN_RETRY_COUNT),
                "$COLUMN_ID = ?",
                arrayOf(id.toString()),
                null,
                null,
                null
            )
            var currentRetry = 0
            cursor.use {
                if (it.moveToFirst()) {
                    currentRetry = it.getInt(it.getColumnIndexOrThrow(COLUMN_RETRY_COUNT))
                } else {
                    // Returning from inside use still closes the cursor before the function exits.
                    return@withContext false
                }
            }

            return@withContext if (currentRetry >= maxRetries) {
                db.delete(TABLE_REQUESTS, "$COLUMN_ID = ?", arrayOf(id.toString()))
                false
            } else {
                val values = ContentValues().apply {
                    put(COLUMN_RETRY_COUNT, currentRetry + 1)
                }
                db.update(TABLE_REQUESTS, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error incrementing antifraud request retry", e)
            false
        }
    }

    override suspend fun prune(maxAgeMs: Long): Int = withContext(Dispatchers.IO) {
        try {
            val db = dbHelper.writableDatabase
            // Timestamps are compared against System.currentTimeMillis, so stored timestamps must
            // be epoch milliseconds. For example, now 1,000,000 with maxAgeMs 600,000 gives a
            // cutoff of 400,000, and rows stamped before 400,000 are deleted.
            val cutoff = System.currentTimeMillis() - maxAgeMs
            db.delete(TABLE_REQUESTS, "$COLUMN_TIMESTAMP < ?", arrayOf(cutoff.toString()))
        } catch (e: Exception) {
            Log.e(TAG, "Error pruning antifraud requests", e)
            0
        }
    }

    override suspend fun getSize(): Int = withContext(Dispatchers.IO) {
        try {
            val db = dbHelper.readableDatabase
            // COUNT(*) yields a single row even for an empty table, so the fallback branch returns
            // 0 only if that row is unexpectedly missing.
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_REQUESTS", null)
            cursor.use {
                if (it.moveToFirst()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading antifraud queue size", e)
            0
        }
    }
}
