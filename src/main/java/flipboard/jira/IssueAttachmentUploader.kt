/*
 * After an issue is created, gathers diagnostic data from the app and the reporting activity and
 * uploads it as attachments to that issue. apply stores the new key in the shared AtomicReference
 * before anything else, so the caller can read it even if collecting or uploading attachments
 * fails afterwards. Each attachment becomes a JSON or plain-text body; any that comes out null is
 * left out of the multipart request.
 */
package flipboard.jira

import androidx.core.net.toFile
import app.experiments.ExperimentsManager
import flipboard.io.FavoritesManager
import flipboard.jira.model.IssueResponse
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import java.util.concurrent.atomic.AtomicReference
import json.JsonSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.functions.Function
import app.util.toJsonBody

class IssueAttachmentUploader(private val keyRef: AtomicReference<String?>, private val activity: ReportIssueActivity) : Function<IssueResponse, CompletableSource> {

    override fun apply(issueResponse: IssueResponse): CompletableSource {
        keyRef.set(issueResponse.key)
        // Only the first 200 logged entries are sent, and the ad request file is filtered from
        // this same capped list, so it holds only ad calls among those 200.
        val requests = activity.requestLogger.loadEntries().take(200)
        val bugbotService = FlipboardManager.instance.jiraClient.service
        val issueIdOrKey = issueResponse.key
        val history = JsonSerializer.toJson(FlipboardManager.instance.crashInfo)?.toJsonBody()
        // Without a section on the activity, no section file is sent.
        val selectedSection = activity.section?.let {
            JsonSerializer.toJson(mapOf("inUserToc" to it.isLoadedOnce,
                    "loading" to it.isLoading,
                    "EOF" to it.isLocalSection,
                    "actionRefresh" to it.isHidden,
                    "toc_data" to it.tocSectionRef,
                    "meta" to it.meta,
                    "sidebar" to it.sidebarGroups,
                    "items" to it.loadItemsIfEmpty()))?.toJsonBody()
        }
        val itemsOnPage = activity.intent.getStringExtra("extra_items_on_page")?.toJsonBody()
        val userState = FlipboardManager.instance.currentUser.userState?.run {
            JsonSerializer.toJson(this)?.toJsonBody()
        }
        val appSharedPrefs = JsonSerializer.toJson(SettingsPrefs.settingsPrefs.all)?.toJsonBody()
        val userSharedPrefs = JsonSerializer.toJson(SettingsPrefs.userSettingsPrefs.all)?.toJsonBody()
        val favorites = JsonSerializer.toJson(FavoritesManager.cacheSnapshot)?.toJsonBody()
        val apiRequests = JsonSerializer.toJson(requests)?.toJsonBody()
        val adRequests = JsonSerializer.toJson(
                requests.filter {
                    RequestLogEntry.isAdApiRequest(it.url)
                })?.toJsonBody()
        val screenshotUri = activity.screenshotUri
        // toFile accepts only file: Uris, so a screenshot Uri of another scheme throws here.
        val screenshotFile = screenshotUri?.let {
            it.toFile()
        }
        val screenshot = screenshotFile?.let {
            it.asRequestBody("image/*".toMediaType())
        }
        // Unlike the JSON parts, the experiments body is never null, so this file is always
        // attached.
        val experiments = ExperimentsManager.getAllExperiments().toRequestBody("text/plain".toMediaType())
        val networkInfo = FlipboardManager.instance.networkManager.let { networkMonitor ->
            JsonSerializer.toJson(mapOf("connected" to networkMonitor.isEnabled,
                    "wifi" to networkMonitor.isWifi,
                    "paused" to networkMonitor.isLowPowerMode,
                    "network_type" to networkMonitor.networkType,
                    "is_metered" to networkMonitor.isMetered,
                    "reduce_data_use_setting" to networkMonitor.mode,
                    "available" to networkMonitor.isUsable))?.toJsonBody()
        }
        val config = JsonSerializer.toJson(ConfigSettingStore.getConfig())?.toJsonBody()
        // Log text is attached only if readLogcat returns it.
        val logcat = readLogcat()?.toRequestBody("text/plain".toMediaType())

        return bugbotService.uploadAttachments(issueIdOrKey, history, selectedSection,
                itemsOnPage, userState, appSharedPrefs, userSharedPrefs, favorites, apiRequests, adRequests,
                screenshot, experiments, networkInfo, config, logcat)
    }

    /** The recent log lines of the app's own process, or null when they can't be read. */
    private fun readLogcat(): String? = try {
        // -d dumps and exits instead of following, -t 2000 keeps the last 2000 lines, and --pid
        // keeps only this process's lines.
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "2000", "--pid", android.os.Process.myPid().toString()))
        try {
            process.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Destroying the process in finally releases it whether or not reading succeeded.
            process.destroy()
        }
    } catch (e: Exception) {
        // Any failure to start or read logcat drops that attachment instead of failing the upload.
        null
    }
}
