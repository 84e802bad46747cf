package flipboard.service

internal object ClientIdProvider : () -> String {
    override fun invoke() = AppManager.instance.versionName.let { versionName ->
        // keep only the part of the version name before the first space
        val indexOf = versionName.indexOf(' ')
        val displayVersionName = if (indexOf > 0) versionName.substring(0, indexOf) else versionName
        "$displayVersionName.${AppManager.instance.versionCode}"
    }
}
