// Stand-in for the phone-id provider of another app, which isn't installed here: it answers a
// query with one row holding an id that it makes once and keeps in its preferences.
package cz.obrirel.phone.stats

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.UUID

class PhoneIdContentProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val preferences = context!!.getSharedPreferences("phoneId", Context.MODE_PRIVATE)
        val phoneId = preferences.getString("phoneId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("phoneId", it).apply() }
        return MatrixCursor(arrayOf("phoneId")).apply { addRow(arrayOf(phoneId)) }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
