/*
 * Holds compile-time constants for the SQLite file name and the server base address.
 */
package ralvelin.mobile.data

object CacheCenter {
    const val DB_NAME = "ralvelin.db3"
    const val SERVER_DOMAIN = "https://www.app-server.example"
}
