/*
 * Keeps text settings under integer keys in a single SQLite table, ConfigItem, at schema version
 * 1. getConfig and setConfig read and replace single rows. ensureClientGuid and saveLoginUser
 * build on them for keys from ConfigKeys.
 */
package ralvelin.mobile.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson

import java.util.UUID

class AppDatabase(context: Context) : SQLiteOpenHelper(context, CacheCenter.DB_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ConfigItem (Key INTEGER PRIMARY KEY, Value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getConfig(key: Int): String? {
        val cursor = readableDatabase.query(
            "ConfigItem", arrayOf("Value"),
            "Key=?", arrayOf(key.toString()), null, null, null
        )
        cursor.use {
            // Key is the primary key, so at most one row matches. An unset key yields null.
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    fun setConfig(key: Int, value: String) {
        val values = ContentValues().apply {
            put("Key", key)
            put("Value", value)
        }
        // CONFLICT_REPLACE makes a second write to the same key overwrite the old value instead of
        // failing.
        writableDatabase.insertWithOnConflict("ConfigItem", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun ensureClientGuid(): String {
        val existing = getConfig(ConfigKeys.CLIENT_GUID)
        // A blank stored value counts as missing and gets replaced.
        if (!existing.isNullOrBlank()) return existing

        // The 36-character UUID text loses its four dashes, leaving 32 hex characters.
        val guid = UUID.randomUUID().toString().replace("-", "")
        setConfig(ConfigKeys.CLIENT_GUID, guid)
        return guid
    }

    fun saveLoginUser(user: LoginUser) {
        val json = Gson().toJson(user)
        setConfig(ConfigKeys.LOGIN_USER, json)
    }
}
