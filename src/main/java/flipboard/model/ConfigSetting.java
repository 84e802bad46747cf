/*
 * Carries the server configuration as public fields that a parser fills in and the rest of the app
 * reads, mostly through the getters below. No method computes, checks or converts anything: each
 * getter returns its field as it is, so units, ranges and meaning are whatever the server and the
 * callers agree on. Strings and objects without an initializer stay null when the file omits them,
 * and numbers and booleans without one stay 0 or false. Collections start as immutable empty ones.
 * The nested grouping class works the same way for the notification settings.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import base.BaseModel;

/**
 * The app's server configuration (the config file the app downloads and ConfigSettingStore /
 * ConfigHolder hand out): feature switches, limits, ad pacing and versions, links. Fields absent
 * from the file keep the defaults below. Public fields for Kotlin, getters for Java.
 */
public class ConfigSetting extends BaseModel {

    /**
     * These link strings have no initializer, so each stays null until the config supplies it, and
     * its getter passes that null straight through to the caller.
     */
    public String accountHelpURLString;
    public String communityGuidelinesURLString;
    public String copyrightUrl;
    public String trademarkUrl;
    public String defaultMagazineImageURLString;
    public String privacyPolicyURLString;
    public String termsOfUseURLString;
    /**
     * Null when the file has no tag; nothing in this class ties the pre-roll limits below to the
     * tag being present.
     */
    public String prerollVideoAdTag;
    /** Pre-roll video ads: the lowest app version that shows them, the shortest video (seconds) that gets one, the least seconds between two and the chance (percent) of asking for one. */
    public String prerollVideoMinAppVersion;
    public int prerollVideoAdMinContentDuration;
    public long prerollVideoAdPacingMinSecondsBetweenAds;
    /**
     * Starts at 100, the full percent range, so without a server value every chance to ask for a
     * pre-roll is taken; 0 would take none.
     */
    public int prerollVideoAdPacingPercentToCallAd = 100;
    public String appDownloadUrlForShareItem;
    public String appDownloadUrlForShareMagazine;
    public String appDownloadUrlForSharePackage;
    /**
     * Unlike the other strings here it starts non-null, so a config without this key never hands
     * callers a null.
     */
    public String facebookSingleSignOnReadPermissions = "";
    public String betaUsageV2Host;
    public String usageV2Host;
    public String flipboardTvLocalRemoteId;
    public String adBrandSafetyMinAppVersion;
    public String enableBranchSdkMinAppVersion;
    public String detailAdRefreshMinAppVersion;
    /**
     * Like every number here without an initializer, it reads 0 when the file omits it, which
     * callers cannot tell apart from a 0 the server sent.
     */
    public long noDynamicHomeMinimumUidV2;
    public long privacyPolicyUpdatedTimestamp;
    public long detailAdRefreshInterval;
    /**
     * 1800000 is 30 minutes if counted in milliseconds, as the field below is; nothing here fixes
     * the unit.
     */
    public long usageSessionRefreshInterval = 1800000;
    /**
     * 3600000 ms is one hour.
     */
    public long itemStateRestoreMaximumAgeIntervalMillis = 3600000;
    public long webViewClearCacheTimeout;
    public int webViewClearCacheProgressLimit;
    /**
     * Both insertion ranges start at 1, while the two prep counts below start at 0.
     */
    public int adInsertionRange = 1;
    public int adInsertionRangeNGL = 1;
    public int adPrep;
    public int adPrepNGL;
    /**
     * Has the same shape as adPacing, a key mapped to a list of integers, but is kept and read
     * separately. Starts as an immutable empty map, so a lookup gives null and a put throws
     * UnsupportedOperationException.
     */
    public Map<String, List<Integer>> adPacingNGL = Collections.emptyMap();
    /** Pages between ads, by feed kind ("homefeed", "feed"), one value per ad shown. */
    public Map<String, List<Integer>> adPacing = Collections.emptyMap();
    /** Rate-me prompt: where it leads, and when it may show (times in seconds). */
    public String appRatingURL;
    /** Magazine owners may pin an item to the top of their magazine. */
    public boolean enableVenetiaMagazineAdvancement;
    /** The API client watches responses for the server's "reset user" answer. */
    public boolean enableResetUserInterceptor;
    public long minTimeToDisplayRateMe;
    public long minTimeToDisplayRateMeAfterRateLater;
    public int minLaunchesToDisplayRateMe;
    public int maxTimesToDisplayRateMe;
    /** How long (seconds) the cached config and sections files stay fresh; 0 for the default hour. */
    public long refetchSectionsAndConfigJSONBackgroundDuration;
    /**
     * A percentage with no initializer, so it is 0 unless the server sends one.
     */
    public int adPlacementUsageEventPercentToLog;
    public int detailAdPacing;
    /**
     * Ten seconds unless the server says otherwise.
     */
    public int dfpMraidAdsTimeoutSeconds = 10;
    /**
     * Both feed fetch counts start at 20 items; the initial and load-more values are set
     * independently.
     */
    public int feedFetchInitialItemCount = 20;
    public int feedFetchLoadMoreItemCount = 20;
    public int flipboardTVMaxItemsToShow = 20;
    public int forYouSearchMagazineDisplayCount = 3;
    public int forYouSearchTopicDisplayCount = 5;
    /**
     * Upper bounds on stored lists: 100 history items, 20 favorites, 100 saved items by default.
     */
    public int historyMaxItemCount = 100;
    public int maxFavoritesCount = 20;
    public int maxSavedItemCount = 100;
    /**
     * 0 unless set.
     */
    public int notificationFetchLimitOverride;
    /**
     * Six characters by default.
     */
    public int passwordMinLength = 6;
    /**
     * Five seconds by default.
     */
    public int playerAutoPlayCountDownSeconds = 5;
    public int showPersistentVideoTimeoutSeconds;
    public int undoScrollToTopThreshold;
    /**
     * At most 100 addresses per request by default.
     */
    public int maxNumberEmailsPerLookupRequest = 100;
    public int happyUserMinimumDaysSinceLastCrash;
    public int happyUserMinimumDetailViewsSinceLastCrash;
    public int activeUserMinimumAppUsesLastPeriod;
    public int activeUserMinimumAppUsesPeriod;
    /**
     * A float ratio difference, 0.25 by default.
     */
    public float imageMaxFullBleedRatioDifference = 0.25f;
    /**
     * The disable flags below start false, as do all booleans here without an initializer.
     */
    public boolean disableAdReportAttachmentUpload;
    public boolean disableAdReportButton;
    public boolean disableAmazonTAM;
    public boolean disableAmazonTAMBriefing;
    public boolean disableConsentCCPA;
    public boolean disableConsentGDPR;
    public boolean disableUserCommsApi;
    public boolean disableWhitespaceTapsInDFPNativeAds;
    public boolean disableRenderRateFlipBeforeFirstAd;
    public boolean enableFlipboardIconInAppDrawerFromBriefing;
    public boolean installFlipboardShortcutFromBriefing;
    public boolean enablePersonalizeForYou;
    public boolean enableStorySearch;
    public boolean enableVenetiaNotes;
    public boolean enableMeldeTorFeatures;
    public boolean enableSamsungSso;
    /**
     * This and readerEnabled are the only booleans in the class that start true, so a missing key
     * leaves them on.
     */
    public boolean enableWebViewJavascript = true;
    public boolean enableWebViewReloadCache;
    public boolean allowSharingImageData;
    public boolean allowUsingPreloadedArticleContent;
    public boolean forceNglForTopicSpaces;
    public boolean readerEduEnabled;
    public boolean readerEnabled = true;
    public boolean happyUserHasOwnLocale;
    public boolean logUpdateFeedFailuresCausedByNetworkErrors;
    /**
     * Every list below starts as Collections.emptyList(), which is immutable: reading and
     * iterating work, but add or remove throws until the parser puts its own list here.
     */
    public List<String> debugUsers = Collections.emptyList();
    public List<String> muteImmuneDomainList = Collections.emptyList();
    public List<String> allowedVideoFileExtensions = Collections.emptyList();
    public List<String> allowedVideoMimeTypes = Collections.emptyList();
    public List<String> imageAttributionDomainBlacklist = Collections.emptyList();
    public List<String> photoSaveDomainBlacklist = Collections.emptyList();
    public List<String> domainsToAllowAutoPlayInWebView = Collections.emptyList();
    public List<String> webViewAppIntentBlacklist = Collections.emptyList();
    public List<String> readerLocaleBlacklist = Collections.emptyList();
    /**
     * Holds the content groups that populate the TV home, empty by default.
     */
    public List<FlipboardTvContentGroup> flipboardTvHomeContentsNoSub = Collections.emptyList();
    public List<NglFeedConfig> NGLFeedConfigs = Collections.emptyList();
    /**
     * The maps below start as immutable empty maps; a missing key gives null from get.
     */
    public Map<String,List<String>> adBrandSafetyUselessWords = Collections.emptyMap();
    public Map<String,String> adProductOverrides = Collections.emptyMap();
    public Map<String,String> adEngineeringOverrides = Collections.emptyMap();
    public Map<String,String> dfpMinAppVersionBanner = Collections.emptyMap();
    public Map<String,String> dfpMinAppVersionBannerBriefing = Collections.emptyMap();
    /**
     * Version strings with no default; this class only stores them and does no comparison against
     * the running app.
     */
    public String dfpMinAppVersionNative;
    public String dfpMinAppVersionNativeBriefing;
    public String dfpMinAppVersionNativeCustomTemplate;
    public String dfpMinAppVersionNativeCustomTemplateBriefing;
    public String dfpMinAppVersionLegacyVideoCustomTemplate;
    public String dfpMinAppVersionLegacyVideoCustomTemplateBriefing;
    public String dfpMinAppVersionPromotedStoryboardCustomTemplate;
    public String dfpMinAppVersionPromotedCollectionCustomTemplate;
    public String dfpMinAppVersionFSACustomTemplate;
    /**
     * No initializer, so this is null when the config has no grouping; callers must check before
     * asking it for groups.
     */
    public PushNotificationSettingsGrouped pushNotificationSettingsGrouped;
    /**
     * These brand-safety switches are plain booleans, false unless the server sets them.
     */
    public boolean useBrandSafetyWithNativeSystemTemplateAds;
    public boolean useBrandSafetyWithFullscreenBannerAds;
    public boolean useBrandSafetyWith300x250BannerAds;
    public boolean useBrandSafetyWith300x600BannerAds;
    public boolean useBrandSafetyWith360x470BannerAds;

    /**
     * Each getter from here on returns its field exactly as stored, with no fallback for null.
     */
    public String getAccountHelpURLString() {
        return accountHelpURLString;
    }

    public String getCommunityGuidelinesURLString() {
        return communityGuidelinesURLString;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }

    public String getTrademarkUrl() {
        return trademarkUrl;
    }

    public String getDefaultMagazineImageURLString() {
        return defaultMagazineImageURLString;
    }

    public String getPrivacyPolicyURLString() {
        return privacyPolicyURLString;
    }

    public String getTermsOfUseURLString() {
        return termsOfUseURLString;
    }

    public String getPrerollVideoAdTag() {
        return prerollVideoAdTag;
    }

    public String getAppDownloadUrlForShareItem() {
        return appDownloadUrlForShareItem;
    }

    public String getAppDownloadUrlForShareMagazine() {
        return appDownloadUrlForShareMagazine;
    }

    public String getAppDownloadUrlForSharePackage() {
        return appDownloadUrlForSharePackage;
    }

    /**
     * Gives the non-null starting value when the server sent nothing.
     */
    public String getFacebookSingleSignOnReadPermissions() {
        return facebookSingleSignOnReadPermissions;
    }

    public String getBetaUsageV2Host() {
        return betaUsageV2Host;
    }

    public String getUsageV2Host() {
        return usageV2Host;
    }

    public String getFlipboardTvLocalRemoteId() {
        return flipboardTvLocalRemoteId;
    }

    public String getAdBrandSafetyMinAppVersion() {
        return adBrandSafetyMinAppVersion;
    }

    public String getEnableBranchSdkMinAppVersion() {
        return enableBranchSdkMinAppVersion;
    }

    public String getDetailAdRefreshMinAppVersion() {
        return detailAdRefreshMinAppVersion;
    }

    public long getNoDynamicHomeMinimumUidV2() {
        return noDynamicHomeMinimumUidV2;
    }

    public long getPrivacyPolicyUpdatedTimestamp() {
        return privacyPolicyUpdatedTimestamp;
    }

    /**
     * Returns the stored value without unit conversion; callers decide how to read 1800000.
     */
    public long getUsageSessionRefreshInterval() {
        return usageSessionRefreshInterval;
    }

    public long getDetailAdRefreshInterval() {
        return detailAdRefreshInterval;
    }

    /**
     * Returns the value in milliseconds, 3600000 by default.
     */
    public long getItemStateRestoreMaximumAgeIntervalMillis() {
        return itemStateRestoreMaximumAgeIntervalMillis;
    }

    public long getWebViewClearCacheTimeout() {
        return webViewClearCacheTimeout;
    }

    public int getWebViewClearCacheProgressLimit() {
        return webViewClearCacheProgressLimit;
    }

    /**
     * Returns 1 unless the server configured a different range.
     */
    public int getAdInsertionRange() {
        return adInsertionRange;
    }

    public int getAdInsertionRangeNGL() {
        return adInsertionRangeNGL;
    }

    public int getAdPrep() {
        return adPrep;
    }

    public int getAdPrepNGL() {
        return adPrepNGL;
    }

    /**
     * Returns the map itself, not a copy, so the caller sees the same object this config holds.
     */
    public Map<String, List<Integer>> getAdPacingNGL() {
        return adPacingNGL;
    }

    /**
     * Same as above: the live map, empty and immutable by default.
     */
    public Map<String, List<Integer>> getAdPacing() {
        return adPacing;
    }

    public int getAdPlacementUsageEventPercentToLog() {
        return adPlacementUsageEventPercentToLog;
    }

    public int getDetailAdPacing() {
        return detailAdPacing;
    }

    /**
     * Seconds, 10 by default.
     */
    public int getDfpMraidAdsTimeoutSeconds() {
        return dfpMraidAdsTimeoutSeconds;
    }

    /**
     * 20 by default, the same starting value as the load-more count.
     */
    public int getFeedFetchInitialItemCount() {
        return feedFetchInitialItemCount;
    }

    public int getFeedFetchLoadMoreItemCount() {
        return feedFetchLoadMoreItemCount;
    }

    public int getFlipboardTVMaxItemsToShow() {
        return flipboardTVMaxItemsToShow;
    }

    public int getForYouSearchMagazineDisplayCount() {
        return forYouSearchMagazineDisplayCount;
    }

    public int getForYouSearchTopicDisplayCount() {
        return forYouSearchTopicDisplayCount;
    }

    /**
     * 100 by default.
     */
    public int getHistoryMaxItemCount() {
        return historyMaxItemCount;
    }

    public int getMaxFavoritesCount() {
        return maxFavoritesCount;
    }

    public int getMaxSavedItemCount() {
        return maxSavedItemCount;
    }

    public int getNotificationFetchLimitOverride() {
        return notificationFetchLimitOverride;
    }

    /**
     * 6 by default.
     */
    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    public int getPlayerAutoPlayCountDownSeconds() {
        return playerAutoPlayCountDownSeconds;
    }

    public int getShowPersistentVideoTimeoutSeconds() {
        return showPersistentVideoTimeoutSeconds;
    }

    public int getUndoScrollToTopThreshold() {
        return undoScrollToTopThreshold;
    }

    public int getMaxNumberEmailsPerLookupRequest() {
        return maxNumberEmailsPerLookupRequest;
    }

    public int getHappyUserMinimumDaysSinceLastCrash() {
        return happyUserMinimumDaysSinceLastCrash;
    }

    public int getHappyUserMinimumDetailViewsSinceLastCrash() {
        return happyUserMinimumDetailViewsSinceLastCrash;
    }

    public int getActiveUserMinimumAppUsesLastPeriod() {
        return activeUserMinimumAppUsesLastPeriod;
    }

    public int getActiveUserMinimumAppUsesPeriod() {
        return activeUserMinimumAppUsesPeriod;
    }

    /**
     * 0.25 by default.
     */
    public float getImageMaxFullBleedRatioDifference() {
        return imageMaxFullBleedRatioDifference;
    }

    /**
     * Boolean getters here are named with get rather than is, each returning its field unchanged.
     */
    public boolean getDisableAdReportAttachmentUpload() {
        return disableAdReportAttachmentUpload;
    }

    public boolean getDisableAdReportButton() {
        return disableAdReportButton;
    }

    public boolean getDisableAmazonTAM() {
        return disableAmazonTAM;
    }

    public boolean getDisableAmazonTAMBriefing() {
        return disableAmazonTAMBriefing;
    }

    public boolean getDisableConsentCCPA() {
        return disableConsentCCPA;
    }

    public boolean getDisableConsentGDPR() {
        return disableConsentGDPR;
    }

    public boolean getDisableUserCommsApi() {
        return disableUserCommsApi;
    }

    public boolean getDisableWhitespaceTapsInDFPNativeAds() {
        return disableWhitespaceTapsInDFPNativeAds;
    }

    public boolean getDisableRenderRateFlipBeforeFirstAd() {
        return disableRenderRateFlipBeforeFirstAd;
    }

    public boolean getEnableFlipboardIconInAppDrawerFromBriefing() {
        return enableFlipboardIconInAppDrawerFromBriefing;
    }

    public boolean getInstallFlipboardShortcutFromBriefing() {
        return installFlipboardShortcutFromBriefing;
    }

    public boolean getEnablePersonalizeForYou() {
        return enablePersonalizeForYou;
    }

    public boolean getEnableStorySearch() {
        return enableStorySearch;
    }

    /**
     * Reads the field declared among the rate-me settings above, not in the block of flags next to
     * it.
     */
    public boolean getEnableResetUserInterceptor() {
        return enableResetUserInterceptor;
    }

    public boolean getEnableVenetiaNotes() {
        return enableVenetiaNotes;
    }

    public boolean getEnableMeldeTorFeatures() {
        return enableMeldeTorFeatures;
    }

    public boolean getEnableSamsungSso() {
        return enableSamsungSso;
    }

    /**
     * True by default.
     */
    public boolean getEnableWebViewJavascript() {
        return enableWebViewJavascript;
    }

    public boolean getEnableWebViewReloadCache() {
        return enableWebViewReloadCache;
    }

    public boolean getAllowSharingImageData() {
        return allowSharingImageData;
    }

    public boolean getAllowUsingPreloadedArticleContent() {
        return allowUsingPreloadedArticleContent;
    }

    public boolean getForceNglForTopicSpaces() {
        return forceNglForTopicSpaces;
    }

    public boolean getReaderEduEnabled() {
        return readerEduEnabled;
    }

    /**
     * True by default.
     */
    public boolean getReaderEnabled() {
        return readerEnabled;
    }

    public boolean getHappyUserHasOwnLocale() {
        return happyUserHasOwnLocale;
    }

    public boolean getLogUpdateFeedFailuresCausedByNetworkErrors() {
        return logUpdateFeedFailuresCausedByNetworkErrors;
    }

    /**
     * Returns the list itself; with no server value it is the immutable empty list, so changes
     * through it throw.
     */
    public List<String> getDebugUsers() {
        return debugUsers;
    }

    public List<String> getMuteImmuneDomainList() {
        return muteImmuneDomainList;
    }

    public List<String> getAllowedVideoFileExtensions() {
        return allowedVideoFileExtensions;
    }

    public List<String> getAllowedVideoMimeTypes() {
        return allowedVideoMimeTypes;
    }

    public List<String> getImageAttributionDomainBlacklist() {
        return imageAttributionDomainBlacklist;
    }

    public List<String> getPhotoSaveDomainBlacklist() {
        return photoSaveDomainBlacklist;
    }

    public List<String> getDomainsToAllowAutoPlayInWebView() {
        return domainsToAllowAutoPlayInWebView;
    }

    public List<String> getWebViewAppIntentBlacklist() {
        return webViewAppIntentBlacklist;
    }

    /**
     * Empty immutable list unless the config supplies groups.
     */
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContentsNoSub() {
        return flipboardTvHomeContentsNoSub;
    }

    public List<NglFeedConfig> getNGLFeedConfigs() {
        return NGLFeedConfigs;
    }

    /**
     * Returns the live map, empty by default.
     */
    public Map<String,List<String>> getAdBrandSafetyUselessWords() {
        return adBrandSafetyUselessWords;
    }

    public Map<String,String> getAdProductOverrides() {
        return adProductOverrides;
    }

    public Map<String,String> getAdEngineeringOverrides() {
        return adEngineeringOverrides;
    }

    /**
     * The keys of this map are whatever the server sends; a missing key gives null.
     */
    public Map<String,String> getDfpMinAppVersionBanner() {
        return dfpMinAppVersionBanner;
    }

    public Map<String,String> getDfpMinAppVersionBannerBriefing() {
        return dfpMinAppVersionBannerBriefing;
    }

    /**
     * Null when the server sends no version.
     */
    public String getDfpMinAppVersionNative() {
        return dfpMinAppVersionNative;
    }

    public String getDfpMinAppVersionNativeBriefing() {
        return dfpMinAppVersionNativeBriefing;
    }

    public String getDfpMinAppVersionNativeCustomTemplate() {
        return dfpMinAppVersionNativeCustomTemplate;
    }

    public String getDfpMinAppVersionNativeCustomTemplateBriefing() {
        return dfpMinAppVersionNativeCustomTemplateBriefing;
    }

    public String getDfpMinAppVersionLegacyVideoCustomTemplate() {
        return dfpMinAppVersionLegacyVideoCustomTemplate;
    }

    public String getDfpMinAppVersionLegacyVideoCustomTemplateBriefing() {
        return dfpMinAppVersionLegacyVideoCustomTemplateBriefing;
    }

    public String getDfpMinAppVersionPromotedStoryboardCustomTemplate() {
        return dfpMinAppVersionPromotedStoryboardCustomTemplate;
    }

    public String getDfpMinAppVersionPromotedCollectionCustomTemplate() {
        return dfpMinAppVersionPromotedCollectionCustomTemplate;
    }

    public String getDfpMinAppVersionFSACustomTemplate() {
        return dfpMinAppVersionFSACustomTemplate;
    }

    /**
     * May return null, as the field has no initializer.
     */
    public PushNotificationSettingsGrouped getPushNotificationSettingsGrouped() {
        return pushNotificationSettingsGrouped;
    }

    /**
     * A second accessor for the same field as getEnableSamsungSso, so both always return the same
     * value.
     */
    public boolean enableSamsungSso() {
        return enableSamsungSso;
    }

    /**
     * Reads the same field as getPrivacyPolicyURLString, so the two always agree, null included.
     */
    public String privacyPolicyURLString() {
        return privacyPolicyURLString;
    }

    /** Push notification setting names grouped for the settings screen. */
    public static class PushNotificationSettingsGrouped extends BaseModel {
        /**
         * Starts as an immutable empty map; the parser may replace it with the server's own map.
         */
        public Map<String, List<String>> groups = Collections.emptyMap();

        /**
         * Returns null both when groups is null and when the key is missing, so callers must check
         * the result before using it.
         */
        public List<String> getSettingsForGroup(String groupTitleKey) {
            return groups != null ? groups.get(groupTitleKey) : null;
        }
    }
}
