package flipboard.toolbox.usage;

import android.os.Build;

import java.util.Locale;

/**
 * Common event properties.
 */
public class Properties {
     public String app_version;
     public String unique_id;
     public String session_id;
     public long uid;
     public long time;
     public int time_offset;
     public String appmode;
     public String os;
     public String os_version;
     public String device_model;
     public String device_version;
     public String locale;
     public String lang;
     public Boolean dark_mode;
     public String ab_tests;
     public String variant;
    /**
     * The activated OEM preload version, if any.
     */
    public String oem_preload;

    /**
     * The content guide edition that the app is using.
     */
    public String user_content_guide;

    /**
     * Indicates if the app was launched from a briefing.
     */
    public Boolean from_briefing;

    /**
     * The referring campaign, if any.
     */
    public String referring_campaign;

    /**
     * The current carrier name, if available.
     */
    public String carrier;

    /**
     * The type of network the device is connected to.
     */
    public String network;

    @Deprecated
    private Properties() {
    }

    public void init(UsageManager usageManager) {
        app_version = usageManager.getVersion();
        unique_id = usageManager.getUdid();
        session_id = usageManager.getSessionId();
        uid = usageManager.getUserId();
        time = System.currentTimeMillis();
        time_offset = usageManager.getUtcOffsetMinutes();
        appmode = usageManager.getAppMode();
        Locale locale = Locale.getDefault();
        this.locale = locale.toString();
        lang = locale.getLanguage();
        dark_mode = usageManager.isInDarkTheme();
        ab_tests = usageManager.getRunningExperiments();
        variant = usageManager.getVariant();
        oem_preload = usageManager.getActivatedVersion();
        user_content_guide = usageManager.getContentGuideEdition();
        from_briefing = usageManager.getFromBriefing();
        referring_campaign = usageManager.getReferringCampaign();
        carrier = usageManager.getNetworkOperatorName();
        network = usageManager.getNetwork();
    }

     public Properties(final UsageManager usageManager) {
        init(usageManager);
        os = "android";
        os_version = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
        device_model = Build.MANUFACTURER;
        device_version = Build.MODEL;
     }
}
