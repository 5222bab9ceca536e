/*
 * Integer row keys that AppDatabase uses in its ConfigItem table.
 */
package ralvelin.mobile.data

object ConfigKeys {
    const val CLIENT_GUID = 1
    const val LOGIN_USER = 5
}
