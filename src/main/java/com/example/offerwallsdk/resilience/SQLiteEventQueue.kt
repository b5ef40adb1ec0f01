/*
 * Keeps offerwall events in a single SQLite table so they survive process restarts until
 * delivered. enqueue serializes each event to JSON and inserts it with the event's timestamp, a
 * zero retry count and a priority. dequeue only reads a batch, highest priority first and oldest
 * first, without removing anything. The caller then deletes delivered rows by id through markSent,
 * or calls incrementRetry to record a failed attempt and drop the row once it is over the limit.
 * Every public method runs on Dispatchers.IO and catches exceptions, returning false, 0 or an
 * empty collection instead of throwing.
 */
package com.example.offerwallsdk.resilience

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.example.offerwallsdk.OfferwallEvent
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SQLite-backed implementation of EventQueue
 * Provides durable local persistence for event delivery
 */
class SQLiteEventQueue(
    context: Context
) : EventQueue {

    companion object {
        private const val TAG = "EventQueue"
        private const val TABLE_EVENTS = "events"
        
        private const val COLUMN_ID = "_id"
        private const val COLUMN_EVENT_JSON = "event_json"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_RETRY_COUNT = "retry_count"
        private const val COLUMN_PRIORITY = "priority"
    }

    /**
     * The application context is used so the queue does not hold on to an Activity; the helper
     * opens or creates the database file on the first readableDatabase or writableDatabase access.
     */
    private val dbHelper = EventQueueDbHelper(context.applicationContext)
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()
    /**
     * The adapter is only used to serialize on enqueue; rows are returned as raw JSON strings and
     * are never parsed back here.
     */
    private val eventAdapter = moshi.adapter(OfferwallEvent::class.java)

    override suspend fun enqueue(event: OfferwallEvent, priority: EventPriority): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val eventJson = eventAdapter.toJson(event)
            val db = dbHelper.writableDatabase
            
            val values = ContentValues().apply {
                put(COLUMN_EVENT_JSON, eventJson)
                // This stores the event's own creation time, not the insert time, and prune
                // compares against it, so an event created long before it was enqueued can be
                // pruned right away.
                put(COLUMN_TIMESTAMP, event.timestampMs)
                put(COLUMN_RETRY_COUNT, 0)
                put(COLUMN_PRIORITY, priority.value)
            }
            
            // insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so a positive id
            // means the row was written.
            val rowId = db.insert(TABLE_EVENTS, null, values)
            if (rowId > 0) {
                Log.d(TAG, "Event enqueued: type=${event.type}, priority=$priority, id=$rowId")
                true
            } else {
                Log.w(TAG, "Failed to enqueue event: type=${event.type}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error enqueueing event", e)
            false
        }
    }

    /**
     * Reading does not remove rows, so calling this twice without markSent in between returns the
     * same events again; batchSize becomes the SQL LIMIT, for example 50 gives at most 50 rows.
     */
    override suspend fun dequeue(batchSize: Int): List<PersistedEvent> = withContext(Dispatchers.IO) {
        val events = mutableListOf<PersistedEvent>()
        
        try {
            val db = dbHelper.readableDatabase
            // The sort puts a priority-2 event at t=200 before a priority-1 event at t=100, and
            // breaks equal priorities by the older timestamp; the index created in onCreate has
            // the same ordering.
            val cursor = db.query(
                TABLE_EVENTS,
                arrayOf(COLUMN_ID, COLUMN_EVENT_JSON, COLUMN_TIMESTAMP, COLUMN_RETRY_COUNT, COLUMN_PRIORITY),
                null, // No WHERE clause
                null,
                null,
                null,
                "$COLUMN_PRIORITY DESC, $COLUMN_TIMESTAMP ASC", // Higher priority first, then FIFO
                batchSize.toString()
            )
            
            cursor.use {
                while (it.moveToNext()) {
                    val id = it.getLong(it.getColumnIndexOrThrow(COLUMN_ID))
                    val eventJson = it.getString(it.getColumnIndexOrThrow(COLUMN_EVENT_JSON))
                    val timestamp = it.getLong(it.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
                    val retryCount = it.getInt(it.getColumnIndexOrThrow(COLUMN_RETRY_COUNT))
                    val priorityValue = it.getInt(it.getColumnIndexOrThrow(COLUMN_PRIORITY))
                    val priority = EventPriority.fromValue(priorityValue)
                    
                    events.add(PersistedEvent(id, eventJson, timestamp, retryCount, priority))
                }
            }
            
            if (events.isNotEmpty()) {
                Log.d(TAG, "Dequeued ${events.size} events (batch size: $batchSize)")
            }
            
            events
        } catch (e: Exception) {
            Log.e(TAG, "Error dequeuing events", e)
            emptyList()
        }
    }

    /**
     * Delivered rows are deleted outright; the return value counts only ids that still existed, so
     * unknown or already-removed ids add nothing.
     */
    override suspend fun markSent(ids: List<Long>): Int = withContext(Dispatchers.IO) {
        // This returns early for an empty list, which would otherwise produce "IN ()", and it does
        // so without opening the database.
        if (ids.isEmpty()) return@withContext 0
        
        return@withContext try {
            val db = dbHelper.writableDatabase
            // One placeholder is built per id, so ids [4, 7, 9] give "_id IN (?,?,?)" with the
            // arguments "4", "7" and "9".
            val whereClause = "$COLUMN_ID IN (${ids.joinToString(",") { "?" }})"
            val whereArgs = ids.map { it.toString() }.toTypedArray()
            
            val deletedCount = db.delete(TABLE_EVENTS, whereClause, whereArgs)
            Log.d(TAG, "Marked $deletedCount events as sent and removed from queue")
            deletedCount
        } catch (e: Exception) {
            Log.e(TAG, "Error marking events as sent", e)
            0
        }
    }

    /**
     * This returns true only when the row is still queued with a higher count, and false when the
     * row was dropped, was not found, or an error occurred. With maxRetries = 3, counts go 0→1,
     * 1→2 and 2→3, each returning true; the next call sees 3, deletes the row and returns false.
     */
    override suspend fun incrementRetry(id: Long, maxRetries: Int): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = dbHelper.writableDatabase
            
            // Get current retry count
            val cursor = db.query(
                TABLE_EVENTS,
                arrayOf(COLUMN_RETRY_COUNT),
                "$COLUMN_ID = ?",
                arrayOf(id.toString()),
                null,
                null,
                null
            )
            
            val currentRetries = cursor.use {
                if (it.moveToFirst()) {
                    it.getInt(it.getColumnIndexOrThrow(COLUMN_RETRY_COUNT))
                } else {
                    // This non-local return leaves the whole withContext block with false; because
                    // use is inline, the cursor is still closed first.
                    return@withContext false // Event not found
                }
            }
            
            if (currentRetries >= maxRetries) {
                // Max retries exceeded - delete event
                db.delete(TABLE_EVENTS, "$COLUMN_ID = ?", arrayOf(id.toString()))
                Log.w(TAG, "Event $id exceeded max retries ($maxRetries), dropped")
                false
            } else {
                // Increment retry count
                val values = ContentValues().apply {
                    put(COLUMN_RETRY_COUNT, currentRetries + 1)
                }
                db.update(TABLE_EVENTS, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
                Log.d(TAG, "Event $id retry count incremented to ${currentRetries + 1}")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error incrementing retry count", e)
            false
        }
    }

    override suspend fun prune(maxAgeMs: Long): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = dbHelper.writableDatabase
            // For example, with now = 100,000,000 and maxAgeMs = 86,400,000 the cutoff is
            // 13,600,000, and only rows with a timestamp strictly below that are deleted.
            val cutoffTime = System.currentTimeMillis() - maxAgeMs
            
            val deletedCount = db.delete(
                TABLE_EVENTS,
                "$COLUMN_TIMESTAMP < ?",
                arrayOf(cutoffTime.toString())
            )
            
            if (deletedCount > 0) {
                Log.i(TAG, "Pruned $deletedCount old events (older than ${maxAgeMs}ms)")
            }
            
            deletedCount
        } catch (e: Exception) {
            Log.e(TAG, "Error pruning events", e)
            0
        }
    }

    override suspend fun getSize(): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = dbHelper.readableDatabase
            // COUNT(*) without GROUP BY always yields exactly one row, so the 0 branch below is
            // only a fallback.
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_EVENTS", null)
            
            cursor.use {
                if (it.moveToFirst()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting queue size", e)
            0
        }
    }

    /**
     * Priorities with no queued rows are missing from the map rather than mapped to 0.
     */
    override suspend fun getSizeByPriority(): Map<EventPriority, Int> = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = dbHelper.readableDatabase
            val cursor = db.rawQuery(
                "SELECT $COLUMN_PRIORITY, COUNT(*) FROM $TABLE_EVENTS GROUP BY $COLUMN_PRIORITY",
                null
            )
            
            val result = mutableMapOf<EventPriority, Int>()
            cursor.use {
                while (it.moveToNext()) {
                    val priorityValue = it.getInt(0)
                    val count = it.getInt(1)
                    result[EventPriority.fromValue(priorityValue)] = count
                }
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error getting queue size by priority", e)
            emptyMap()
        }
    }

    override suspend fun clear(): Int = withContext(Dispatchers.IO) {
        return@withContext try {
            val db = dbHelper.writableDatabase
            // Passing a null where clause deletes every row, and the return value is the number of
            // rows removed.
            val deletedCount = db.delete(TABLE_EVENTS, null, null)
            Log.w(TAG, "Queue cleared: $deletedCount events deleted")
            deletedCount
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing queue", e)
            0
        }
    }

    /**
     * This uses the same ordering as dequeue but with no LIMIT, so it loads the entire table into
     * memory.
     */
    override suspend fun getAllForDebug(): List<PersistedEvent> = withContext(Dispatchers.IO) {
        val events = mutableListOf<PersistedEvent>()
        
        try {
            val db = dbHelper.readableDatabase
            val cursor = db.query(
                TABLE_EVENTS,
                arrayOf(COLUMN_ID, COLUMN_EVENT_JSON, COLUMN_TIMESTAMP, COLUMN_RETRY_COUNT, COLUMN_PRIORITY),
                null,
                null,
                null,
                null,
                "$COLUMN_PRIORITY DESC, $COLUMN_TIMESTAMP ASC"
            )
            
            cursor.use {
                while (it.moveToNext()) {
                    // Columns are read by position, which depends on the order of the projection
                    // array above; reordering that array would shift every field.
                    val id = it.getLong(0)
                    val eventJson = it.getString(1)
                    val timestamp = it.getLong(2)
                    val retryCount = it.getInt(3)
                    val priorityValue = it.getInt(4)
                    val priority = EventPriority.fromValue(priorityValue)
                    
                    events.add(PersistedEvent(id, eventJson, timestamp, retryCount, priority))
                }
            }
            
            events
        } catch (e: Exception) {
            Log.e(TAG, "Error getting all events for debug", e)
            emptyList()
        }
    }

    /**
     * SQLite database helper
     */
    private class EventQueueDbHelper(context: Context) : SQLiteOpenHelper(
        context,
        DATABASE_NAME,
        null,
        DATABASE_VERSION
    ) {
        companion object {
            /**
             * This file lives in the app's private database directory; changing DATABASE_VERSION
             * triggers onUpgrade the next time the database is opened.
             */
            private const val DATABASE_NAME = "offerwall_event_queue.db"
            private const val DATABASE_VERSION = 1
        }

        /**
         * This runs only when the database file does not exist yet; a newly created row defaults
         * to retry_count 0 and priority 1 when those values are not supplied.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE $TABLE_EVENTS (
                    $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COLUMN_EVENT_JSON TEXT NOT NULL,
                    $COLUMN_TIMESTAMP INTEGER NOT NULL,
                    $COLUMN_RETRY_COUNT INTEGER NOT NULL DEFAULT 0,
                    $COLUMN_PRIORITY INTEGER NOT NULL DEFAULT 1
                )
            """.trimIndent())
            
            // Create index for efficient querying
            db.execSQL("""
                CREATE INDEX idx_priority_timestamp 
                ON $TABLE_EVENTS ($COLUMN_PRIORITY DESC, $COLUMN_TIMESTAMP ASC)
            """.trimIndent())
        }

        /**
         * Any version bump drops the table, so every undelivered event is lost rather than
         * migrated.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Drop and recreate the table on upgrade
            db.execSQL("DROP TABLE IF EXISTS $TABLE_EVENTS")
            onCreate(db)
        }
    }
}
