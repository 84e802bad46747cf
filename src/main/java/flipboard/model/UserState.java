/*
 * Models the user's server-side state and the get/put answers around it. An outer envelope holds
 * success, userid and revision. Inside it, a State holds its own revision and a Data holds
 * sections, mutes, hidden URLs and push settings. Readers treat a missing State or Data as empty
 * and build nothing, while writers go through data(), which creates both on demand. To send a new
 * state, the two-argument constructor copies the earlier settings without sections, and the caller
 * then adds each section.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import base.BaseModel;

/**
 * The user's synced state as the server keeps it (revisioned): the table of contents, muted
 * authors and domains, hidden stories, push settings. Also the server's answer to get/put state.
 */
public class UserState extends BaseModel {
    public boolean success;
    public String errormessage;
    public long userid;
    /**
     * The envelope's revision. getRevision prefers the State's revision and falls back to this one
     * only when there is no State.
     */
    public int revision;
    public State state;
    public Map<String, Object> statistics;

    public UserState() {
    }

    /** The state a user-info answer carries. */
    public UserState(UserInfo userInfo) {
        this.success = userInfo.success;
        this.state = userInfo.state;
        this.statistics = userInfo.userState;
        // A userid that does not parse, such as "abc", becomes 0, and a null userid leaves the
        // default 0.
        if (userInfo.userid != null) {
            try {
                this.userid = Long.parseLong(userInfo.userid);
            } catch (NumberFormatException e) {
                this.userid = 0;
            }
        }
        // With no state the revision is 0.
        this.revision = state != null ? state.revision : 0;
    }

    /**
     * A new state to send for [userid], starting from [previous]: same revision and settings, with
     * an empty table of contents that the caller fills with addSection.
     */
    public UserState(long userid, UserState previous) {
        this.userid = userid;
        this.state = new State();
        if (previous != null) {
            this.statistics = previous.statistics;
            this.revision = previous.getRevision();
            if (previous.state != null) {
                this.state.revision = previous.state.revision;
                if (previous.state.data != null) {
                    // The copy gets fresh lists, so changing this state's mutes or hidden URLs
                    // leaves previous untouched, and it starts with no sections.
                    this.state.data = previous.state.data.copyWithoutSections();
                }
            }
        }
        // Reached when previous is null or has no data, so that data and its empty lists are never
        // null here.
        if (this.state.data == null) {
            this.state.data = new Data();
        }
    }

    /**
     * With state.revision 7 and revision 3 this gives 7, and with state null it gives 3.
     */
    public int getRevision() {
        return state != null ? state.revision : revision;
    }

    /** True when the answer carries no state. */
    public boolean empty() {
        return state == null || state.data == null;
    }

    public void addSection(TocSection section) {
        // data() creates State and Data if they are missing, so this also works on an empty
        // answer.
        data().tocSections.add(section);
    }

    public boolean isHiddenURL(String url) {
        return url != null && state != null && state.data != null && state.data.hiddenURLs != null
                && state.data.hiddenURLs.contains(url);
    }

    /** Hides the story at [url]; false when it was hidden already. */
    public boolean addHiddenURL(String url) {
        Data data = data();
        if (data.hiddenURLs == null) {
            data.hiddenURLs = new ArrayList<>();
        }
        // A null URL is refused only after the list is made, so the list may be created while
        // nothing is added.
        if (url == null || data.hiddenURLs.contains(url)) {
            return false;
        }
        data.hiddenURLs.add(url);
        return true;
    }

    public boolean isAuthorMuted(TargetAuthor author) {
        if (state == null || state.data == null || state.data.mutedAuthors == null) {
            return false;
        }
        for (MutedAuthor muted : state.data.mutedAuthors) {
            if (muted.matches(author)) {
                return true;
            }
        }
        return false;
    }

    /** Mutes [authors]; false when all of them were muted already. */
    public boolean muteAuthors(List<MutedAuthor> authors) {
        Data data = data();
        if (data.mutedAuthors == null) {
            data.mutedAuthors = new ArrayList<>();
        }
        boolean changed = false;
        for (MutedAuthor author : authors) {
            // isAuthorMuted sees the entries added earlier in this loop, so an author listed twice
            // in authors is added once when matches holds for it.
            if (!isAuthorMuted(author)) {
                data.mutedAuthors.add(author);
                changed = true;
            }
        }
        return changed;
    }

    /** Unmutes [authors]; false when none of them was muted. */
    public boolean unmuteAuthors(List<MutedAuthor> authors) {
        if (state == null || state.data == null || state.data.mutedAuthors == null) {
            return false;
        }
        boolean changed = false;
        // Every entry matching an author is removed, not just the first, so two muted entries with
        // the same service and id both go.
        for (TargetAuthor author : authors) {
            Iterator<MutedAuthor> it = state.data.mutedAuthors.iterator();
            while (it.hasNext()) {
                if (it.next().matches(author)) {
                    it.remove();
                    changed = true;
                }
            }
        }
        return changed;
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return state != null && state.data != null ? state.data.pushNotificationSettings : null;
    }

    public void setPushNotificationSettings(Map<String, Boolean> settings) {
        data().pushNotificationSettings = settings;
    }

    /**
     * Creates the missing State and Data so that writers always get a non-null Data. Readers avoid
     * it so that reading never changes the state.
     */
    private Data data() {
        if (state == null) {
            state = new State();
        }
        if (state.data == null) {
            state.data = new Data();
        }
        return state.data;
    }

    /** The revisioned state. */
    public static class State extends BaseModel {
        public int revision;
        public boolean unmodified;
        public Data data;

        /** How many authors and domains the user muted. */
        public int getMuteCount() {
            if (data == null) {
                return 0;
            }
            // Two muted authors and one muted domain give 3, and a null list counts as 0.
            return (data.mutedAuthors != null ? data.mutedAuthors.size() : 0)
                    + (data.mutedSourceDomains != null ? data.mutedSourceDomains.size() : 0);
        }
    }

    /** The content of the state. */
    public static class Data extends BaseModel {
        /**
         * Lists start empty, but JSON may still set them to null, which is why callers check each
         * one for null.
         */
        public List<TocSection> tocSections = new ArrayList<>();
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> hiddenURLs = new ArrayList<>();
        public Map<String, Boolean> pushNotificationSettings = new HashMap<>();
        public String prominenceOverrideType;
        public String rateMeReply;

        public List<MutedAuthor> getMutedAuthors() {
            // For a null list this returns a new list that is not stored, so adding to it changes
            // nothing.
            return mutedAuthors != null ? mutedAuthors : new ArrayList<MutedAuthor>();
        }

        Data copyWithoutSections() {
            Data copy = new Data();
            copy.mutedAuthors = mutedAuthors != null ? new ArrayList<>(mutedAuthors) : new ArrayList<MutedAuthor>();
            copy.mutedSourceDomains = mutedSourceDomains != null ? new ArrayList<>(mutedSourceDomains) : new ArrayList<String>();
            copy.hiddenURLs = hiddenURLs != null ? new ArrayList<>(hiddenURLs) : new ArrayList<String>();
            copy.pushNotificationSettings = pushNotificationSettings != null ? new HashMap<>(pushNotificationSettings) : new HashMap<String, Boolean>();
            copy.prominenceOverrideType = prominenceOverrideType;
            copy.rateMeReply = rateMeReply;
            return copy;
        }
    }

    /** An author as the mute list names them. */
    public static class TargetAuthor extends BaseModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;

        /** Same service and the same id (or, lacking ids, the same username). */
        public boolean matches(TargetAuthor other) {
            // A null serviceName on this side, or services "a" and "b", give false.
            if (other == null || serviceName == null || !serviceName.equals(other.serviceName)) {
                return false;
            }
            // When both ids exist they alone decide, so ids 42 and 42 match even if the usernames
            // differ.
            if (authorID != null && other.authorID != null) {
                return authorID.equals(other.authorID);
            }
            // If either id is missing, equal non-null usernames decide, and two null usernames do
            // not match.
            return authorUsername != null && authorUsername.equals(other.authorUsername);
        }
    }

    /** A muted author. */
    public static class MutedAuthor extends TargetAuthor {
    }
}
