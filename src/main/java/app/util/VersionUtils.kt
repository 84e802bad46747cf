/*
 * Compares dotted version strings ("4.3.25") part by part, numerically; missing parts count as 0.
 */
package app.util

object VersionUtils {

    /** Whether [version] is the same as or newer than [minVersion]; false when either is null or blank. */
    @JvmStatic
    fun isAtLeast(version: String?, minVersion: String?): Boolean {
        if (version.isNullOrBlank() || minVersion.isNullOrBlank()) return false
        return compare(version, minVersion) >= 0
    }

    @JvmStatic
    fun isVersionAtLeast(version: String?, minVersion: String?) = isAtLeast(version, minVersion)

    @JvmStatic
    fun compare(a: String, b: String): Int {
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun parts(v: String) = v.trim().split('.', '-', '_').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
}
