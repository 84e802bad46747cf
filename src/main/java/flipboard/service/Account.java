/*
 * Account pairs a UserService, which holds identity, profile and cookies, with a Meta holding
 * selected share targets, and presents them both as a content drawer item and as a record in the
 * "accounts" table. An account is built either from a UserService or from a database row, where
 * the descriptor blob decides both how the UserService is rebuilt and which metadata format is
 * read. Setters delegate to the UserService, and saveAsync hands the account to its UserSession
 * store on a scheduled runnable. Equality and hashing use only the UserService and the Meta.
 */
package flipboard.service;

import flipboard.model.ContentDrawerListItem;
import flipboard.model.Cookie;
import flipboard.model.UserService;

import base.BaseModel;
import serialization.BinaryDecoder;

import java.util.List;
import java.util.Map;

import app.util.StringFormatter;
import app.util.StringUtils;

public class Account implements RecordRef, ContentDrawerListItem {
    Meta meta;
    private final UserSession accountStore;
    private UserService userService;
    private int sortOrder;

    public static class Meta extends BaseModel {
        transient boolean modified;
        public Map<String, Object> selectedShareTargets;

        @Override
        public boolean equals(Object o) {
            // Only selectedShareTargets is compared, so the transient modified flag never affects
            // equality.
            return o instanceof Meta && StringUtils.safeEquals(((Meta) o).selectedShareTargets, this.selectedShareTargets);
        }

        public int hashCode() {
            // A null map hashes to 553, which keeps hashCode consistent with the null-tolerant
            // safeEquals above.
            return (this.selectedShareTargets != null ? this.selectedShareTargets.hashCode() : 0) + 553;
        }
    }

    static UserSession getAccountStore(Account account) {
        return account.accountStore;
    }

    @Override
    public String getTable() {
        return "accounts";
    }

    @Override
    public int getId2() {
        // This is the row's "id" column when the account was loaded from the database.
        return this.sortOrder;
    }

    public boolean canEdit() {
        return true;
    }

    public List<Cookie> getCookies() {
        return this.userService.getCookies();
    }

    public String getEmail() {
        return this.userService.getEmail();
    }

    public Account(UserSession store, UserService userService) {
        this.meta = new Meta();
        this.accountStore = store;
        this.userService = userService;
    }

    /**
     * The delegating call first sets a fresh empty Meta and a null UserService, which the steps
     * below replace.
     */
    public Account(UserSession store, DatabaseHandler dh) {
        this(store, (UserService) null);
        boolean parsed = false;
        this.sortOrder = dh.getInt("id");
        byte[] serializedDescriptor = dh.getBlob("descriptor");
        if (serializedDescriptor != null) {
            parsed = true;
        }
        // parsed is true only when a descriptor blob exists, and it also selects the metadata
        // format read further down.
        if (parsed) {
            this.userService = BinaryDecoder.decode(serializedDescriptor, UserService.class);
        }
        // This runs when no descriptor was present or decoding left the service null; it rebuilds
        // the service from the separate columns with the remaining fields empty, false or zero.
        if (this.userService == null) {
            this.userService = new UserService(dh.getString("email"), dh.getString("name"), dh.getString("profile"), null, dh.getString("screenName"), dh.getString("service"), dh.getString("serviceId"), false, 0L, null, null, null, null);
        }
        byte[] metaSerialized = dh.getBlob("metaData");
        if (parsed) {
            // With a descriptor but no metaData blob, meta stays the empty Meta from the
            // delegating constructor.
            if (metaSerialized != null) {
                this.meta = BinaryDecoder.decode(metaSerialized, Meta.class);
            }
        } else {
            // Older rows store metadata in the legacy format; convert and persist it in the new one
            RecordMetadata md = new RecordMetadata(this);
            md.parseMetadata(metaSerialized);
            this.meta.selectedShareTargets = md.filterMetadata("selectedShareTargets");
            // The legacy conversion is not persisted on its own, so a save is scheduled right
            // after loading.
            saveAsync();
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        // sortOrder is not compared, so two rows with equal service and meta are equal. This
        // throws if this account's UserService is null.
        if (this.userService.equals(other.userService) && StringUtils.safeEquals(this.meta, other.meta)) {
            return true;
        }
        return false;
    }

    public int getIndex() {
        return this.sortOrder;
    }

    public String getProfileImageUrl() {
        return this.userService.getProfileImageUrl();
    }

    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

    public String getDescription() {
        return this.userService.getScreenname();
    }

    public String getIcon() {
        return this.userService.getProfileImageUrl();
    }

    public int getItemType() {
        return 2;
    }

    public String getName() {
        return this.userService.getName();
    }

    public String getService() {
        return this.userService.getService();
    }

    public String getTitle() {
        return this.userService.getName();
    }

    public String getTitleSuffix() {
        return null;
    }

    public int getUnreadCount() {
        return 0;
    }

    public Meta getMeta() {
        return this.meta;
    }

    public int hashCode() {
        // With a null service and null meta this gives (0 + 205) * 41 + 0 = 8405.
        return (((this.userService != null ? this.userService.hashCode() : 0) + 205) * 41) + (this.meta != null ? this.meta.hashCode() : 0);
    }

    public boolean hideImageURL() {
        return false;
    }

    public String getScreenname() {
        return this.userService.getScreenname();
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean isFolder() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isVerified() {
        return false;
    }

    public String getUserid() {
        return this.userService.getUserid();
    }

    public UserService getUserService() {
        return this.userService;
    }

    public String getAccountId() {
        // For example, service "twitter" and user id "42" give "twitter:42".
        return this.userService.getService() + ":" + this.userService.getUserid();
    }

    public void saveAsync() {
        // The flag is raised before scheduling and cleared only after saveAccount returns, so it
        // stays true while a write is pending.
        this.meta.modified = true;
        FlipboardManager.getFlipboardManager().scheduleRunnable(new Runnable() {
            @Override
            public void run() {
                Account.getAccountStore(Account.this).saveAccount(Account.this);
                Account.this.meta.modified = false;
            }
        });
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setIsInvisible(boolean isInvisible) {
    }

    public void setProfileImageUrl(String newImageUrl) {
        this.userService.setProfileImageUrl(newImageUrl);
    }

    public void setMeta(Meta newMeta) {
        this.meta = newMeta;
    }

    public void setName(String newName) {
        this.userService.setName(newName);
    }

    public void setScreenname(String newScreenname) {
        this.userService.setScreenname(newScreenname);
    }

    public void setTitle(String title) {
        // The title always comes from the UserService name, so any caller that sets it gets an
        // exception.
        throw new RuntimeException("Cannot set title on an account!");
    }

    public String toString() {
        return StringFormatter.format("Account[%s:%s: %s: meta=%s]", this.userService.getService(), this.userService.getUserid(), this.userService.getScreenname(), this.meta);
    }
}
