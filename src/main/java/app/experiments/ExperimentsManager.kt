/*
 * Gathers the user's experiment enrollments from client preferences, parsed server and flea maps,
 * local client tests and Firebase Remote Config, and joins them into one id_group list. The server
 * and flea maps are decoded by loadExperiments, or saved and parsed by saveServerExperiments.
 * Parsing fills the private strings that getAllExperiments later reads. All state lives in this
 * singleton, and both parse methods share its lock.
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import app.ads2.CrashlyticsLogger
import app.di.LocaleManager
import app.util.getBoolean
import app.util.getMap
import app.util.getString
import app.util2.PreferenceDelegates
import serialization.BinaryDecoder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import com.google.gson.reflect.TypeToken as TypeReference

object ExperimentsManager {

    /**
     * Holds the comma-separated id_group pairs from the last server parse, or null when no entry
     * qualified.
     */
    private var serverExperiments: String? = null
    /**
     * Holds the flea pairs from the last flea parse; they are reported only to internal users.
     */
    private var fleaExperiments: String? = null
    /**
     * Holds the client test pairs that were applied locally; it is replaced with a new builder at
     * the start of every server parse.
     */
    private var clientTestExperiments: StringBuilder = StringBuilder()

    /**
     * Adds or replaces one client-chosen group in the stored id_group list; a blank id or group
     * throws IllegalArgumentException before anything is read. For example, stored "12_a,15_b"
     * with (15, c) becomes "12_a,15_c", and (20, d) appends "20_d".
     */
    @JvmStatic
    fun setExperimentGroup(experimentId: String, groupId: String) {
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:$experimentId or group id:$groupId is null or empty")
        }

        val prefKey = "experiments_from_client"
        val clientExperiments = PreferenceDelegates.getStringPref(SettingsPrefs.settingsPrefs, prefKey)
        val newClientExperimentsPref: String
        if (!clientExperiments.isNullOrBlank()) {
            // Each stored entry must contain '_', and its first two underscore-separated parts
            // become the id and group. The map keeps insertion order, so existing pairs stay in
            // place and new ids go last.
            val newClientExperiments = clientExperiments.split(',')
                .map { experiment ->
                    val splitExperiment = experiment.split('_')
                    splitExperiment[0] to splitExperiment[1]
                }
                .toMap()
                .toMutableMap()
            if (newClientExperiments[experimentId] != groupId) {
                newClientExperiments[experimentId] = groupId
            }
            newClientExperimentsPref =
                newClientExperiments.map { "${it.key}_${it.value}" }.joinToString(",")
        } else {
            newClientExperimentsPref = "${experimentId}_$groupId"
        }

        FlipboardManager.instance.preferences.edit {
            putString(prefKey, newClientExperimentsPref)
        }
    }

    /**
     * Get a comma-seperated list of all experiments the user is enrolled in, test and real. The
     * format for experiments is <experiment id>_<group id>.
     * @return a string representing all active experiments
     */
    @JvmStatic
    fun getAllExperiments(): String {
        val clientFromPrefs = FlipboardManager.instance.preferences.getString("experiments_from_client", null)

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigExperiments = remoteConfig
            .getKeysByPrefix("flab_experiment_")
            .map { remoteConfig.getString(it) }

        // The order is client, server, flea, client test, then each flab_experiment_ Remote Config
        // value taken whole. Null and blank sources are dropped, so client "12_a", no server or
        // flea, and Remote Config "30_b" give "12_a,30_b".
        return listOf(
            clientFromPrefs,
            serverExperiments,
            enabledFleaExperiments,
            clientTestExperiments.toString()
        )
            .plus(remoteConfigExperiments)
            .filter { !it.isNullOrBlank() }
            .joinToString(",")
    }

    /**
     * Rebuilt on each read. With no experiments at all the list holds one empty string, because
     * splitting "" yields [""].
     */
    @JvmStatic
    val experimentList: List<String>
        get() = getAllExperiments().split(",")

    private val enabledFleaExperiments: String?
        get() = if (fleaExperiments != null && FlipboardManager.instance.currentUser.isInternalUser) {
            fleaExperiments
        } else {
            null
        }

    /**
     * Builds fleaExperiments from a map of experiment id to group map, skipping client test
     * entries and entries with a blank group. It sets null rather than an empty string when
     * nothing is left.
     */
    @Synchronized
    private fun parseFleaExperiments(experiments: Map<String, Any>) {
        val fleaExperimentsString = StringBuilder()
        for (id in experiments.keys) {
            val group = getMap(experiments, id)
            val clientTest = getBoolean(group, "client_test", false)
            if (clientTest) {
                continue
            }
            val groupId = getString(group, "group", null)
            if (groupId.isNullOrBlank()) {
                continue
            }
            if (fleaExperimentsString.isNotEmpty()) {
                fleaExperimentsString.append(",")
            }
            fleaExperimentsString.append(id).append("_").append(groupId)
        }
        fleaExperiments = if (fleaExperimentsString.isNotEmpty()) fleaExperimentsString.toString() else null
    }

    /**
     * Builds serverExperiments the same way but routes client test entries aside. It first resets
     * clientTestExperiments so test groups from an earlier parse do not linger.
     */
    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any?>) {
        val serverExperimentsString = StringBuilder()
        clientTestExperiments = StringBuilder()
        for (id in experiments.keys) {
            val group = getMap(experiments, id)
            val clientTest = getBoolean(group, "client_test", false)
            val groupId = getString(group, "group", null)
            if (groupId.isNullOrBlank()) {
                continue
            }
            // Client test entries never reach serverExperiments; of them only id 739 is applied,
            // and it is listed only when applySearchMoreTopicsGroup returns true.
            if (clientTest) {
                // Client test groups are only reported once they have been applied locally
                if (id == "739" && applySearchMoreTopicsGroup(groupId)) {
                    if (clientTestExperiments.isNotEmpty()) {
                        clientTestExperiments.append(',')
                    }
                    clientTestExperiments.append(id).append('_').append(groupId)
                }
                continue
            }
            if (serverExperimentsString.isNotEmpty()) {
                serverExperimentsString.append(",")
            }
            serverExperimentsString.append(id).append("_").append(groupId)
        }
        serverExperiments = if (serverExperimentsString.isNotEmpty()) serverExperimentsString.toString() else null
    }

    /**
     * Sets both more-topics flags and returns true for groups 1 to 5: 3 enables search, 4 the
     * alternate, 5 both, and 1 or 2 leave both off. Boxer builds, tablets, non-English systems,
     * users whose uid is at most the minimum, and unknown groups get both flags off and false.
     */
    private fun applySearchMoreTopicsGroup(groupId: String): Boolean {
        if (FlipboardManager.instance.isBoxerBuild ||
            FlipboardManager.instance.isTablet ||
            !LocaleManager.isSystemLanguageEnglish()) {
            SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(false)
            SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(false)
            return false
        }

        val uid = FlipboardManager.instance.currentUser.uid.toLong()
        val minimumId = ConfigHolder.instance.noDynamicHomeMinimumUidV2
        if (uid <= minimumId) {
            SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(false)
            SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(false)
            return false
        }

        when (groupId) {
            "1", "2" -> {
                SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(false)
                SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(false)
            }
            "3" -> {
                SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(true)
                SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(false)
            }
            "4" -> {
                SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(false)
                SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(true)
            }
            "5" -> {
                SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(true)
                SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(true)
            }
            else -> {
                SearchMoreTopicsOverrides.setMoreTopicsSearchEnabled(false)
                SearchMoreTopicsOverrides.setMoreTopicsSearchAltEnabled(false)
                return false
            }
        }
        return true
    }

    /**
     * Stores the map as JSON under experiments_from_server, which loadExperiments decodes later,
     * then parses it at once; a null map changes nothing.
     */
    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        if (experiments != null) {
            FlipboardManager.instance.preferences.edit {
                putString("experiments_from_server", BinaryDecoder.toJson(experiments))
            }

            parseServerExperiments(experiments)
        }
    }

    /**
     * Restores server and flea experiments from the given preferences. Stored JSON that decodes to
     * null is logged as an exception, and that source keeps its current value.
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        val experimentsFromServer = sharedPrefs.getString("experiments_from_server", null)
        if (experimentsFromServer != null) {
            val experiments = BinaryDecoder.fromJson<Map<String, Any>>(experimentsFromServer, object :
                TypeReference<Map<String, Any>>() {})
            if (experiments != null) {
                parseServerExperiments(experiments)
            } else {
                CrashlyticsLogger.logException(RuntimeException("Experiments was null, but json was not"), experimentsFromServer)
            }
        }
        val experimentsFromFlea = sharedPrefs.getString("experiments_from_flea", null)
        if (experimentsFromFlea != null) {
            val experiments = BinaryDecoder.fromJson<Map<String, Any>>(experimentsFromFlea, object :
                TypeReference<Map<String, Any>>() {})
            if (experiments != null) {
                parseFleaExperiments(experiments)
            } else {
                CrashlyticsLogger.logException(RuntimeException("Experiments from flea was null, but json was not"), experimentsFromFlea)
            }
        }
    }
}
