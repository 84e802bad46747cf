/*
 * Returns the hash of the given value with a fixed suffix appended before hashing.
 */
package flipboard.service

import app.util3.HashUtils

internal class SaltedHashProvider(private val value: String) : () -> String {
    override fun invoke(): String {
        return HashUtils.hash(value + "SALT_PLACEHOLDER")
    }
}
