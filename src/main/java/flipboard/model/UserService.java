/*
 * Holds one service account of the user, mostly in private fields read through getters. Only name,
 * profile image, screen name, the confirmed-email flag and description can change after
 * construction, and profileSection is public. Two accounts are equal when their identity and
 * display fields match, and hashCode is built from the same fields, so the class can serve as a
 * key in hash sets and maps.
 */
package flipboard.model;

import java.util.List;

import base.BaseModel;

/** A service account of the user (the app's own account or a connected social network) as the server lists it. */
public class UserService extends BaseModel {
    private String email;
    private String name;
    private String profileImageUrl;
    private List<Cookie> cookies;
    private String screenname;
    private String service;
    private String userid;
    private boolean confirmedEmail;
    private long dateCreated;
    public FeedSectionLink profileSection;
    private String description;
    private String federatedName;
    private String verifiedType;

    /**
     * Leaves all fields at their defaults, while the thirteen-argument constructor sets every
     * field at once.
     */
    public UserService() {
    }

    public UserService(String email, String name, String profileImageUrl, List<Cookie> cookies, String screenname,
                       String service, String userid, boolean confirmedEmail, long dateCreated,
                       FeedSectionLink profileSection, String description, String federatedName, String verifiedType) {
        this.email = email;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
        // The list is stored as passed, so later changes to the caller's list show here.
        this.cookies = cookies;
        this.screenname = screenname;
        this.service = service;
        this.userid = userid;
        this.confirmedEmail = confirmedEmail;
        this.dateCreated = dateCreated;
        this.profileSection = profileSection;
        this.description = description;
        this.federatedName = federatedName;
        this.verifiedType = verifiedType;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters change fields that equals and hashCode read, so renaming an account held in a
     * HashSet leaves it filed under its old hash.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }

    public String getScreenname() {
        return screenname;
    }

    public void setScreenname(String screenname) {
        this.screenname = screenname;
    }

    public String getService() {
        return service;
    }

    public String getUserid() {
        return userid;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }

    public void setConfirmedEmail(boolean confirmedEmail) {
        this.confirmedEmail = confirmedEmail;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public FeedSectionLink getProfileSection() {
        return profileSection;
    }

    public String getDescription() {
        return description;
    }

    /** The profile's bio, as edited on the edit-profile screen. */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getFederatedName() {
        return federatedName;
    }

    public String getVerifiedType() {
        return verifiedType;
    }

    /**
     * Compares service, userid, email, name, screenname, profileImageUrl and confirmedEmail.
     * Cookies, dateCreated, profileSection, description, federatedName and verifiedType play no
     * part, so accounts that differ only there are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also admits subclasses and is false for null.
        if (!(o instanceof UserService)) return false;
        UserService other = (UserService) o;
        return java.util.Objects.equals(service, other.service)
                && java.util.Objects.equals(userid, other.userid)
                && java.util.Objects.equals(email, other.email)
                && java.util.Objects.equals(name, other.name)
                && java.util.Objects.equals(screenname, other.screenname)
                && java.util.Objects.equals(profileImageUrl, other.profileImageUrl)
                && confirmedEmail == other.confirmedEmail;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, so a field added to one must be
        // added to the other, or equal accounts could hash apart.
        return java.util.Objects.hash(service, userid, email, name, screenname, profileImageUrl, confirmedEmail);
    }
}
