/*
 * Read-only contract for three string identifiers: udid, tuuid and uid.
 */
package app.identity

interface UserIdentity {
    val udid: String
    val tuuid: String
    val uid: String
}
