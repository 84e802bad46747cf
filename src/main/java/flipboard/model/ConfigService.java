/*
 * Describes one configurable service as a content-drawer entry. Its deserialized fields carry
 * icons, authentication settings, share and like options, and string keys. Display text comes
 * either from a literal field or from a key passed to the FlipboardManager singleton's
 * resolveCustomString, so the manager must exist before those accessors run. getIcon and getName
 * walk fixed fallback chains, and copy returns a clone for callers that want their own object.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;

import java.util.List;

import app.util.StringUtils;

public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    public static final String AUTHENTICATION_MODE_NATIVE = "native";
    public static final String AUTHENTICATION_USERNAME_KEY_DEFAULT = "username";
    /**
     * Starting value for each of the four tablet login-page width and height fields.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public boolean canRead = true;
    public boolean defaultShareTextEnabled;
    public boolean newestCommentsFirst;
    public boolean hideLikesInSocialCard;
    public boolean showSignIn = true;
    public boolean supportsMultipleSelectedShareTargets;
    public boolean supportsLike = true;
    public boolean supportsShareTargets;
    public boolean supportsUnlike = true;
    public boolean supportsUnreadCounts;
    public List<String> contentDomainURLs;
    public String authenticationEndPoint;
    public String authenticationMode;
    public String authenticationUserNameKey;
    public String displayName;
    public String displayNameKey;
    public String icon128URL;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64OpaqueURL;
    public String icon64URL;
    public String icon96URL;
    public String iconAttributionGrayURL;
    public String id;
    public String likeActionType;
    public String likeIconStyle;
    public String minAndroidVersion;
    public String pastTenseLikeAlertTitleKey;
    public String pastTenseShareAlertTitleKey;
    public String pluralShareItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public String primaryShareButtonTitleKey;
    public String shareActionType;
    public String shareIconStyle;
    public String shareItemPlaceholderStringKey;
    public String singularShareItemStringKey;
    public String subsectionMethodName;
    public String tocServiceTileColor;
    public String tocSignInTextKey;
    public String verifiedImageURL;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    /**
     * Returns clone()'s result cast to ConfigService; if clone throws CloneNotSupportedException
     * the method returns null, so callers have to handle null.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Prefers the literal displayName field; displayNameKey is resolved through the manager only
     * when that field is null.
     */
    public String displayName() {
        if (displayName != null) {
            return displayName;
        }

        return FlipboardManager.getFlipboardManager().resolveCustomString(displayNameKey);
    }

    /**
     * Returns the first non-null icon: the inherited icon field, then the size-specific URLs from
     * 128 down to 16. For example, with only icon48URL and icon16URL set it returns icon48URL.
     * icon64OpaqueURL and iconAttributionGrayURL are not in this chain, and null comes back when
     * nothing is set.
     */
    @Override
    public String getIcon() {
        if (icon != null) {
            return icon;
        }
        if (icon128URL != null) {
            return icon128URL;
        }
        if (icon96URL != null) {
            return icon96URL;
        }
        if (icon64URL != null) {
            return icon64URL;
        }
        if (icon48URL != null) {
            return icon48URL;
        }
        if (icon32URL != null) {
            return icon32URL;
        }
        if (icon24URL != null) {
            return icon24URL;
        }
        if (icon16URL != null) {
            return icon16URL;
        }
        return null;
    }

    /**
     * Fixed type code for service entries; ConfigServices uses 6 and GuideSwitch uses 10.
     */
    @Override
    public int getItemType() {
        return 5;
    }

    /**
     * Falls back in three steps: the inherited title, then displayName() (the field or the
     * resolved key), then the id passed through StringUtils.formatName when both are null.
     */
    @Override
    public String getName() {
        if (title != null) {
            return title;
        }

        String displayName = displayName();
        if (displayName == null) {
            return StringUtils.formatName(this.id);
        }

        return displayName;
    }

    /**
     * Get the verified image Url or the default Url for verified Image
     * @return  The Verified Image Url
     */
    public String getVerifiedImageURLOrDefault() {
        // The built-in default applies only when verifiedImageURL is null; an empty string is
        // returned as is.
        return verifiedImageURL != null ? verifiedImageURL : "https://cdn.news.example/serviceIcons/twitter-verified-small.png";
    }

    /**
     * Always a folder, unlike the base rule that depends on getChildren returning non-null, even
     * though the inherited getChildren still returns null here.
     */
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Each accessor from here on passes its own key field to the manager's resolveCustomString and
     * returns that result unchanged; unlike displayName(), there is no literal field to prefer.
     */
    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(pastTenseLikeAlertTitleKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(pastTenseShareAlertTitleKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(pluralShareItemStringKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(pluralShareTargetDisplayNameKey);
    }

    public String primaryShareButtonTitle() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(primaryShareButtonTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(shareItemPlaceholderStringKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(singularShareItemStringKey);
    }

    public String tocSignInText() {
        return FlipboardManager.getFlipboardManager().resolveCustomString(tocSignInTextKey);
    }
}
