package flipboard.jira

import androidx.core.net.toFile
import app.experiments.ExperimentsManager
import flipboard.io.FavoritesManager
import flipboard.jira.model.IssueResponse
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import flipboard.util.FlipLog
import java.util.concurrent.atomic.AtomicReference
import json.JsonSerializer
import okhttp3.MediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.rxjava3.core.CompletableSource
import pp.n0_2
import pp.s_2
import io.reactivex.rxjava3.functions.Function
import app.util.toJsonBody

class IssueAttachmentUploader(private val keyRef: AtomicReference<String?>, private val activity: ReportIssueActivity) : Function<IssueResponse, CompletableSource> {

    override fun apply(issueResponse: IssueResponse): CompletableSource {
        keyRef.set(issueResponse.key)
        val requests = s_2.a1(activity.requestLogger.entries, 200)
        val bugbotService = FlipboardManager.instance.jiraClient.service
        val issueIdOrKey = issueResponse.key
        val history = JsonSerializer.toJson(FlipboardManager.instance.crashInfo)?.toJsonBody()
        val selectedSection = activity.section?.let {
            JsonSerializer.toJson(n0_2.n("inUserToc" to it.isLoadedOnce,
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
        val favorites = JsonSerializer.toJson(FavoritesManager.getCacheSnapshot())?.toJsonBody()
        val apiRequests = JsonSerializer.toJson(requests)?.toJsonBody()
        val adRequests = JsonSerializer.toJson(
                requests.filter {
                    RequestLogEntry.isAdApiRequest(it.url)
                })?.toJsonBody()
        val screenshotUri = activity.screenshotUri
        val screenshotFile = screenshotUri?.let {
            it.toFile()
        }
        val screenshot = screenshotFile?.let {
            it.asRequestBody(MediaType.Companion.b("image/*"))
        }
        val experiments = ExperimentsManager.getAllExperiments().toRequestBody(MediaType.Companion.b("text/plain"))
        val networkInfo = FlipboardManager.instance.networkManager.let { networkMonitor ->
            JsonSerializer.toJson(n0_2.n("connected" to networkMonitor.isEnabled,
                    "wifi" to networkMonitor.isWifi,
                    "paused" to networkMonitor.isLowPowerMode,
                    "network_type" to networkMonitor.networkType,
                    "is_metered" to networkMonitor.isMetered,
                    "reduce_data_use_setting" to networkMonitor.mode,
                    "available" to networkMonitor.isUsable))?.toJsonBody()
        }
        val config = JsonSerializer.toJson(ConfigSettingStore.getConfig())?.toJsonBody()
        val logcat = FlipLog.getInternal()?.toJsonBody()

        return bugbotService.uploadAttachments(issueIdOrKey, history, selectedSection,
                itemsOnPage, userState, appSharedPrefs, userSharedPrefs, favorites, apiRequests, adRequests,
                screenshot, experiments, networkInfo, config, logcat)
    }
}
