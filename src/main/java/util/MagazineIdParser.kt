package util

import app.ads2.SnackbarHelper

/** The id of a magazine as usage events carry it, taken from its target. */
object MagazineIdParser {
    @JvmStatic
    fun parseMagazineId(magazineTarget: String?): String? {
        val target = SnackbarHelper.normalize(magazineTarget) ?: return null
        return target.substringAfterLast("magazine/", target)
    }
}
