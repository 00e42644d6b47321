/*
 * Stores WA requests in SQLite as header and action text, each under an autoincrement id that
 * follows insertion order. add inserts a request and trims the table to the newest CACHE_MAX_SIZE
 * rows. oldest reads from the low end of the ids, and remove deletes by the ids that oldest
 * returned, so callers send in storage order and delete only what they sent.
 */
package cz.obrirel.stats.wastatsclient.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cz.obrirel.stats.wastatsclient.WAConfig

/**
 * Keeps the built WA requests until they are sent, at most [WAConfig.CACHE_MAX_SIZE] of them.
 */
internal class WADatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT never reuses an id, so the id order stays the same as the insertion order
        // after deletes.
        db.execSQL("CREATE TABLE $TABLE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_HEADER TEXT NOT NULL, $COLUMN_ACTION TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Stores the request and drops the oldest ones past the cache size.
     */
    fun add(request: WARequest) {
        val db = writableDatabase
        db.insert(TABLE, null, ContentValues().apply {
            put(COLUMN_HEADER, request.header)
            put(COLUMN_ACTION, request.action)
        })
        // Keeps only the rows among the CACHE_MAX_SIZE largest ids. With a limit of 3 and ids 1 to
        // 4, row 1 is deleted. Because this runs after every insert, the table never grows past
        // the limit.
        db.execSQL("DELETE FROM $TABLE WHERE $COLUMN_ID NOT IN (SELECT $COLUMN_ID FROM $TABLE ORDER BY $COLUMN_ID DESC LIMIT ?)",
            arrayOf(WAConfig.CACHE_MAX_SIZE))
    }

    /**
     * The oldest stored requests, at most [limit] of them, in the order they were stored.
     */
    fun oldest(limit: Int): List<WARequest> =
        readableDatabase.query(TABLE, null, null, null, null, null, "$COLUMN_ID ASC", limit.toString()).use { cursor ->
            val requests = mutableListOf<WARequest>()
            while (cursor.moveToNext()) {
                requests += WARequest(
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_HEADER)),
                    cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTION)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID)))
            }
            requests
        }

    fun remove(ids: List<Long>) {
        if (ids.isNotEmpty()) {
            // Builds one placeholder per id, so ids 4 and 9 give "id IN (?, ?)" with the arguments
            // "4" and "9". An empty list is skipped, because "IN ()" is not valid SQL.
            writableDatabase.delete(TABLE, "$COLUMN_ID IN (${ids.joinToString { "?" }})", ids.map { it.toString() }.toTypedArray())
        }
    }

    companion object {
        private const val DATABASE_NAME = "wa_requests.db"
        const val TABLE = "requests"
        private const val COLUMN_ID = "id"
        private const val COLUMN_HEADER = "header"
        private const val COLUMN_ACTION = "action"
    }
}
