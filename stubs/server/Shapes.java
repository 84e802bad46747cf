/*
 * A stand-in for the app's content API: turns the stand-in server's store records into the JSON the
 * app decodes (UserInfo, UserService, FeedItem and FeedSection, Magazine, Commentary, search
 * results, boards, favourites), under the field names of the app's models.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

import server.ContentStore.Board;
import server.ContentStore.Comment;
import server.ContentStore.Item;
import server.ContentStore.Magazine;
import server.ContentStore.Notice;
import server.ContentStore.Section;
import server.ContentStore.User;

final class Shapes {
    private Shapes() {
    }

    private static final String SERVICE = ContentStore.SERVICE;

    // ---- building blocks ----

    /** An object of name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String name, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof JsonElement) {
            o.add(name, (JsonElement) value);
        } else if (value instanceof String) {
            o.addProperty(name, (String) value);
        } else if (value instanceof Number) {
            o.addProperty(name, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(name, (Boolean) value);
        } else if (value instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object v : (Iterable<?>) value) {
                a.add(v instanceof JsonElement ? (JsonElement) v : new JsonPrimitive(String.valueOf(v)));
            }
            o.add(name, a);
        } else {
            o.addProperty(name, String.valueOf(value));
        }
    }

    static JsonArray arr(List<? extends JsonElement> values) {
        JsonArray a = new JsonArray();
        for (JsonElement v : values) {
            a.add(v);
        }
        return a;
    }

    /** The success answer every endpoint starts from (the base response fields: success, code, time). */
    static JsonObject ok() {
        return obj("success", true, "code", 200, "time", ContentStore.now());
    }

    static JsonObject error(int errorcode, String message) {
        return obj("success", false, "code", 200, "time", ContentStore.now(),
                "errorcode", errorcode, "errormessage", message, "displaymessage", message);
    }

    /** An Image of the app's models for a picture URL. */
    static JsonObject image(String url, int width, int height) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        return obj("originalURL", url, "xlargeURL", url, "largeURL", url, "mediumURL", url, "smallURL", url,
                "original_width", width, "original_height", height);
    }

    static JsonObject avatar(User u) {
        return u == null ? null : image(u.image, 200, 200);
    }

    // ---- users ----

    /** A section link to a user's profile (FeedSectionLink / SectionLink). */
    static JsonObject userLink(User u) {
        return obj("type", "author", "linkType", "author", "remoteid", u.profileId(), "feedType", "profile",
                "service", SERVICE, "title", u.displayName(), "description", u.bio,
                "userID", String.valueOf(u.id), "userid", String.valueOf(u.id), "username", u.username,
                "authorDisplayName", u.displayName(), "authorUsername", u.username, "authorDescription", u.bio,
                "imageURL", u.image, "image", avatar(u), "authorImage", avatar(u), "private", u.privateProfile);
    }

    /** The user's account on the app's own service (UserService in myServices). */
    static JsonObject userService(User u) {
        return obj("service", SERVICE, "userid", String.valueOf(u.id), "email", u.email, "name", u.displayName(),
                "screenname", u.username, "profileImageUrl", u.image, "description", u.bio,
                "confirmedEmail", u.confirmedEmail, "dateCreated", u.created, "profileSection", userLink(u));
    }

    /** The user's accounts: the app's own one and those of the other services the user connected. */
    static JsonArray myServices(User u) {
        JsonArray services = new JsonArray();
        if (!u.anonymous) {
            services.add(userService(u));
            for (JsonObject a : u.serviceAccounts) {
                services.add(obj("service", a.get("service").getAsString(), "userid", a.get("userid").getAsString(),
                        "screenname", a.get("screenname").getAsString(), "name", a.get("name").getAsString(),
                        "profileImageUrl", a.get("image").getAsString()));
            }
        }
        return services;
    }

    /** Counts the app shows on a profile (UserInfo.userState). */
    static JsonObject statistics(ContentStore store, User u) {
        int flips = 0;
        for (Item it : store.items.values()) {
            if (it.isFlip() && it.flippedBy == u.id) {
                flips++;
            }
        }
        int magazines = 0;
        for (Magazine m : store.magazines.values()) {
            if (m.owner == u.id) {
                magazines++;
            }
        }
        return obj("followersCount", store.userFollowers(u.id), "followingCount", u.following.size(),
                "magazineCount", magazines, "flipCount", flips, "likeCount", store.likedItems(u).size());
    }

    /** The answer to sign-in, sign-up, profile and user-info calls (UserInfo). */
    static JsonObject userInfo(ContentStore store, User u, boolean withState) {
        JsonObject o = ok();
        put(o, "userid", String.valueOf(u.id));
        put(o, "privateProfile", u.privateProfile);
        put(o, "apEligible", false);
        put(o, "apEnabled", u.apEnabled);
        put(o, "hasToc", !store.followedSections(u).isEmpty());
        put(o, "myServices", myServices(u));
        put(o, "magazines", ownMagazines(store, u, u));
        put(o, "experiments", new JsonObject());
        put(o, "userState", statistics(store, u));
        if (withState && u.stateData != null) {
            put(o, "state", obj("revision", u.stateRevision, "data", u.stateData));
        }
        return o;
    }

    /** The UserMetadata item that starts a feed stream. */
    static JsonObject userMetadata(ContentStore store, User u) {
        JsonObject user = obj("userid", u.id, "apEligible", false, "apEnabled", u.apEnabled,
                "experiments", new JsonObject());
        put(user, "myServices", myServices(u));
        if (u.stateData != null) {
            put(user, "stateRevisions", obj("user", String.valueOf(u.stateRevision)));
        }
        return obj("type", "userMetadata", "user", user);
    }

    // ---- magazines ----

    static JsonObject magazine(ContentStore store, Magazine m) {
        User owner = store.user(m.owner);
        String cover = m.image;
        if (cover == null && m.coverItemId != null && store.items.containsKey(m.coverItemId)) {
            cover = store.items.get(m.coverItemId).image;
        }
        if (cover == null && !m.flips.isEmpty() && store.items.containsKey(m.flips.get(0))) {
            cover = store.items.get(m.flips.get(0)).image;
        }
        JsonObject o = obj("remoteid", m.remoteId(), "magazineTarget", m.remoteId(), "title", m.title,
                "description", m.description == null ? "" : m.description, "service", SERVICE, "feedType", "magazine",
                "magazineVisibility", m.visibility, "imageURL", cover, "image", image(cover, 1200, 800),
                "magazineDateCreated", m.created, "magazineDateLastPosted", m.lastPosted(store),
                "magazineIsDefault", false, "magazineContributorsCanInviteOthers", m.contributorsCanInvite,
                "magazineUserId", String.valueOf(m.owner), "exchange", false);
        if (owner != null) {
            put(o, "author", obj("userid", String.valueOf(owner.id), "authorDisplayName", owner.displayName(),
                    "authorUsername", owner.username, "authorDescription", owner.bio, "authorImage", avatar(owner)));
        }
        return o;
    }

    /** The cover item ("selreDex") that leads a magazine's feed: its title, description, image and owner (magazineContributors lists the others). */
    static JsonObject magazineCover(ContentStore store, Magazine m, String sectionId, User viewer) {
        User owner = store.user(m.owner);
        return obj("type", "selreDex", "id", "cover-" + m.id, "sectionID", sectionId, "service", SERVICE,
                "title", m.title, "description", m.description, "image", magazine(store, m).get("image"),
                "section", feedSection(store, sectionId, viewer), "socialActivityId", "cover-" + m.id, "canShareLink", true,
                "canLike", true, "canUnlike", true, "canReply", true, "canFetchCommentary", true,
                "authorDisplayName", owner == null ? null : owner.displayName(),
                "authorUsername", owner == null ? null : owner.username, "authorImage", avatar(owner));
    }

    static JsonObject magazineLink(ContentStore store, Magazine m) {
        User owner = store.user(m.owner);
        return obj("type", "magazine", "linkType", "magazine", "remoteid", m.remoteId(), "feedType", "magazine",
                "service", SERVICE, "title", m.title, "description", m.description,
                "userID", String.valueOf(m.owner), "userid", String.valueOf(m.owner),
                "authorDisplayName", owner == null ? null : owner.displayName(),
                "authorUsername", owner == null ? null : owner.username, "private", !m.isPublic());
    }

    /** The magazines of [owner] in the owner's order; private ones only for the owner and contributors. */
    static JsonArray ownMagazines(ContentStore store, User owner, User viewer) {
        JsonArray a = new JsonArray();
        for (String id : owner.magazineOrder) {
            Magazine m = store.magazines.get(id);
            if (m != null && (m.isPublic() || (viewer != null && m.canPost(viewer.id)))) {
                a.add(magazine(store, m));
            }
        }
        return a;
    }

    // ---- sections ----

    static JsonObject topicLink(Section s) {
        return obj("type", "topic", "linkType", "topic", "remoteid", s.id, "feedType", s.feedType, "service", SERVICE,
                "title", s.title, "description", s.description, "imageURL", s.image, "image", image(s.image, 1200, 800),
                "topicTag", s.title);
    }

    /** The sidebar of a community group's feed: its members count as the header's "contributors" metric. */
    static JsonObject communitySidebar(ContentStore store, Section group, String sectionId) {
        int members = 0;
        for (User u : store.users.values()) {
            if (u.communities.contains(ContentStore.key(group.id))) {
                members++;
            }
        }
        JsonArray metrics = new JsonArray();
        metrics.add(obj("type", "contributors", "displayName", "Members", "value", String.valueOf(members), "raw", members));
        JsonArray hints = new JsonArray();
        hints.add(obj("type", "sidebar"));
        JsonArray groups = new JsonArray();
        groups.add(obj("groupId", "magazines", "usageType", "magazines", "renderHints", hints, "items", new JsonArray(),
                "metrics", metrics));
        return obj("type", "sidebar", "sidebarType", "sidebar", "sectionID", sectionId, "groups", groups);
    }

    /** The sidebar of a user's profile feed: the user's magazines the viewer may see, and the profile's metrics. */
    static JsonObject profileSidebar(ContentStore store, User p, String sectionId, User viewer) {
        JsonArray hints = new JsonArray();
        hints.add(obj("type", "sidebar"));
        hints.add(obj("type", "pageboxProfile", "style", "profile"));
        JsonArray groups = new JsonArray();
        groups.add(obj("groupId", "magazines", "usageType", "magazines", "title", p.displayName(), "renderHints", hints,
                "items", ownMagazines(store, p, viewer), "metrics", profileMetrics(store, p, viewer)));
        return obj("type", "sidebar", "sidebarType", "sidebar", "sectionID", sectionId, "groups", groups,
                "profileSectionLink", userLink(p));
    }

    /** A profile's counts as the app's Metric reads them: followers, magazines, flips and likes. */
    static JsonArray profileMetrics(ContentStore store, User p, User viewer) {
        JsonObject counts = statistics(store, p);
        counts.addProperty("magazineCount", ownMagazines(store, p, viewer).size());
        String[][] kinds = {{"follower", "followersCount", "Followers"}, {"magazineCount", "magazineCount", "Magazines"},
                {"articles", "flipCount", "Articles"}, {"favorite", "likeCount", "Favorites"}};
        JsonArray metrics = new JsonArray();
        for (String[] kind : kinds) {
            int n = counts.get(kind[1]).getAsInt();
            metrics.add(obj("type", kind[0], "displayName", kind[2], "value", String.valueOf(n), "raw", n));
        }
        return metrics;
    }

    /** TopicInfo (sub-sections, recommendations). */
    static JsonObject topicInfo(Section s) {
        return obj("remoteid", s.id, "title", s.title, "service", SERVICE, "feedType", s.feedType,
                "tileImage", image(s.image, 600, 600), "isQuasiTopic", false);
    }

    /** The FeedSection of any section id the store knows, as the metadata item and favourites carry it. */
    static JsonObject feedSection(ContentStore store, String sectionId, User viewer) {
        String k = ContentStore.key(sectionId);
        JsonObject o = obj("remoteid", sectionId, "service", SERVICE, "canShare", true);
        if (sectionId.equals(ContentStore.COVER_STORIES) || k.equals("flipboard/coverstories")) {
            put(o, "title", "For You");
            put(o, "feedType", "coverstories");
            put(o, "dynamicFeed", true);
            return o;
        }
        if (k.startsWith("flipboard/curator/notifications")) {
            put(o, "title", "Notifications");
            put(o, "feedType", "notifications");
            return o;
        }
        if (k.startsWith("flipboard/curator/likes")) {
            put(o, "title", "Likes");
            put(o, "feedType", "likes");
            return o;
        }
        Magazine m = k.contains("magazine/") ? store.magazine(sectionId) : null;
        if (m != null) {
            User owner = store.user(m.owner);
            JsonObject mag = magazine(store, m);
            put(o, "title", m.title);
            put(o, "description", m.description);
            put(o, "feedType", "magazine");
            put(o, "image", mag.get("image"));
            put(o, "magazineTarget", m.remoteId());
            put(o, "magazineVisibility", m.visibility);
            put(o, "magazineContributorsCanInviteOthers", m.contributorsCanInvite);
            put(o, "userid", String.valueOf(m.owner));
            put(o, "private", !m.isPublic());
            put(o, "canAddToFlipboard", true);
            put(o, "followers", store.sectionFollowers(sectionId));
            put(o, "itemCount", m.flips.size());
            put(o, "isMember", viewer != null && m.canPost(viewer.id));
            if (owner != null) {
                put(o, "authorDisplayName", owner.displayName());
                put(o, "authorUsername", owner.username);
                put(o, "authorDescription", owner.bio);
                put(o, "authorImage", avatar(owner));
                put(o, "author", mag.get("author"));
            }
            return o;
        }
        User p = store.profileUser(sectionId);
        if (p != null) {
            put(o, "title", p.displayName());
            put(o, "description", p.bio);
            put(o, "feedType", "profile");
            put(o, "userid", String.valueOf(p.id));
            put(o, "image", avatar(p));
            put(o, "authorDisplayName", p.displayName());
            put(o, "authorUsername", p.username);
            put(o, "authorDescription", p.bio);
            put(o, "authorImage", avatar(p));
            put(o, "private", p.privateProfile);
            put(o, "followers", store.userFollowers(p.id));
            put(o, "isBlockingAuthor", viewer != null && viewer.blocked.contains(p.id));
            return o;
        }
        Board b = k.startsWith("flipboard/board/") ? store.board(sectionId) : null;
        if (b != null) {
            put(o, "title", b.title);
            put(o, "description", b.description);
            put(o, "feedType", "board");
            put(o, "boardId", b.id);
            JsonArray subs = new JsonArray();
            for (String id : b.sections) {
                Section s = store.section(id);
                if (s != null) {
                    subs.add(topicInfo(s));
                }
            }
            put(o, "subsections", subs);
            return o;
        }
        Section s = store.section(sectionId);
        if (s != null) {
            put(o, "title", s.title);
            put(o, "description", s.description);
            put(o, "feedType", s.feedType);
            put(o, "image", image(s.image, 1200, 800));
            put(o, "tileImage", image(s.image, 600, 600));
            put(o, "canAddToFlipboard", true);
            put(o, "followers", store.sectionFollowers(sectionId));
            if ("community".equals(s.feedType)) {
                put(o, "joinTarget", s.id);
                put(o, "isMember", viewer != null && viewer.communities.contains(k));
            }
            return o;
        }
        if (k.startsWith("flipboard/topic/s:")) {
            String domain = k.substring("flipboard/topic/s:".length());
            put(o, "title", domain);
            put(o, "feedType", "topic");
            put(o, "canAddToFlipboard", true);
            return o;
        }
        return o;
    }

    // ---- items ----

    /** A story or flip as a feed item ("post") of the section [sectionId]. */
    static JsonObject item(ContentStore store, Item it, String sectionId, User viewer) {
        JsonObject o = obj("type", it.type == null ? "post" : it.type, "id", it.id, "sectionID", sectionId, "title", it.title,
                "excerptText", it.text, "sourceURL", it.url, "webUrl", it.url, "sourceDomain", it.domain,
                "service", SERVICE, "socialActivityId", it.id, "flipboardSocialId", it.id,
                "dateCreated", it.created, "image", image(it.image, 1200, 800),
                "authorDisplayName", it.author, "contentQuality", "high",
                "canLike", true, "canUnlike", true, "canReply", true, "canShareLink", true, "canRead", true,
                "canFetchCommentary", true, "isRead", viewer != null && viewer.readItems.contains(it.id));
        if ("video".equals(it.type)) {
            put(o, "h264URL", it.media);
            put(o, "mimeType", it.mimeType);
            put(o, "posterImage", image(it.image, 1280, 720));
        } else if ("audio".equals(it.type)) {
            put(o, "audioURL", it.media);
            put(o, "mimeType", it.mimeType);
            put(o, "artist", it.author);
        }
        JsonArray links = new JsonArray();
        Section topic = it.sectionId == null ? null : store.section(it.sectionId);
        if (topic != null) {
            links.add(topicLink(topic));
        }
        if (it.isFlip()) {
            Magazine m = store.magazines.get(it.magazineId);
            User flipper = store.user(it.flippedBy);
            if (m != null) {
                links.add(magazineLink(store, m));
            }
            if (flipper != null) {
                links.add(userLink(flipper));
                if (it.caption != null && !it.caption.trim().isEmpty()) {
                    JsonArray statusLinks = new JsonArray();
                    if (m != null) {
                        statusLinks.add(magazineLink(store, m));
                    }
                    statusLinks.add(userLink(flipper));
                    JsonArray referred = new JsonArray();
                    referred.add(obj("type", "status", "id", it.id + "-caption", "text", it.caption,
                            "service", SERVICE, "userid", String.valueOf(flipper.id),
                            "authorDisplayName", flipper.displayName(), "authorUsername", flipper.username,
                            "authorImage", avatar(flipper), "dateCreated", it.created, "sectionLinks", statusLinks));
                    put(o, "referredByItems", referred);
                }
            }
            put(o, "pinned", m != null && it.id.equals(m.pinnedItemId));
        }
        put(o, "sectionLinks", links);
        return o;
    }

    /** A notification as the notification feeds carry it (a "status" with its notificationType). */
    static JsonObject notice(ContentStore store, Notice n, String sectionId, User viewer) {
        User actor = store.user(n.actor);
        String name = actor == null ? "Someone" : actor.displayName();
        String title = n.item == null ? null : n.item.title;
        String text;
        switch (n.kind) {
            case "like":
                text = name + " liked your flip \"" + title + "\"";
                break;
            case "comment":
            case "commentMention":
                text = name + " commented: " + (n.comment == null ? "" : n.comment.text);
                break;
            case "followYou":
                text = name + " started following you";
                break;
            default:
                text = name + " added \"" + title + "\"" + (n.magazine == null ? "" : " to " + n.magazine.title);
                break;
        }
        JsonArray links = new JsonArray();
        if (actor != null) {
            JsonObject link = userLink(actor);
            put(link, "isFollowingAuthor", viewer != null && viewer.following.containsKey(actor.id));
            links.add(link);
        }
        if (n.magazine != null) {
            links.add(magazineLink(store, n.magazine));
        }
        String id = "notice-" + n.kind + "-" + n.actor + "-" + n.time
                + (n.item == null ? "" : "-" + n.item.id) + (n.comment == null ? "" : "-" + n.comment.id);
        JsonObject o = obj("type", "status", "id", id, "socialActivityId", id,
                "sectionID", sectionId, "notificationType", n.kind, "text", text, "title", text,
                "dateCreated", n.time, "service", SERVICE, "userid", actor == null ? null : String.valueOf(actor.id),
                "authorDisplayName", name, "authorUsername", actor == null ? null : actor.username,
                "authorImage", avatar(actor), "sectionLinks", links);
        if (n.item != null) {
            JsonArray referred = new JsonArray();
            referred.add(item(store, n.item, sectionId, null));
            put(o, "referredByItems", referred);
        }
        return o;
    }

    // ---- commentary ----

    static JsonObject activity(String type, String id, User u, long time) {
        return obj("type", type, "id", id, "service", SERVICE, "userid", String.valueOf(u.id),
                "authorDisplayName", u.displayName(), "authorUsername", u.username, "authorDescription", u.bio,
                "authorImage", avatar(u), "dateCreated", time, "sectionLinks", arr(List.of(userLink(u))));
    }

    /** A comment with its replies nested in referredByItems. */
    static JsonObject comment(ContentStore store, Comment c, User viewer, boolean withReplies) {
        User author = store.user(c.user);
        if (author == null) {
            return null;
        }
        JsonObject o = activity("comment", c.id, author, c.created);
        put(o, "text", c.text);
        put(o, "parentCommentId", c.parentId);
        Item it = store.items.get(c.itemId);
        put(o, "canDelete", viewer != null && (viewer.id == c.user || (it != null && it.flippedBy == viewer.id)));
        List<Comment> replies = store.commentsOn(c.itemId, c.id, viewer);
        put(o, "commentCount", replies.size());
        if (withReplies && !replies.isEmpty()) {
            JsonArray nested = new JsonArray();
            for (Comment r : replies) {
                JsonObject shaped = comment(store, r, viewer, true);
                if (shaped != null) {
                    nested.add(shaped);
                }
            }
            put(o, "referredByItems", nested);
        }
        if (!c.mentionLinks.isEmpty()) {
            JsonArray mentions = new JsonArray();
            for (String link : c.mentionLinks) {
                try {
                    mentions.add(com.google.gson.JsonParser.parseString(link));
                } catch (RuntimeException ignored) {
                    // a mention the client sent in a form we can't read stays out
                }
            }
            put(o, "sectionLinks", mentions);
        }
        return o;
    }

    /**
     * The commentary of one item (CommentaryResult.Item): its counts and its likes, comments and shares
     * as asked ([withLikes], [withComments], [withShares]).
     */
    static JsonObject commentaryItem(ContentStore store, String oid, User viewer,
                                     boolean withLikes, boolean withComments, boolean withShares) {
        Map<Long, Long> likes = store.likesOf(oid);
        Map<Long, Long> shares = store.sharesOf(oid);
        int comments = store.commentCount(oid);
        JsonArray entries = new JsonArray();
        if (withLikes) {
            for (Map.Entry<Long, Long> e : likes.entrySet()) {
                User u = store.user(e.getKey());
                if (u != null) {
                    entries.add(activity("like", "like-" + oid + "-" + u.id, u, e.getValue()));
                }
            }
        }
        if (withShares) {
            for (Map.Entry<Long, Long> e : shares.entrySet()) {
                User u = store.user(e.getKey());
                if (u != null) {
                    entries.add(activity("share", "share-" + oid + "-" + u.id, u, e.getValue()));
                }
            }
        }
        // flips of the item into public magazines count as shares, each linking the flipper and the magazine
        int flips = 0;
        for (Item f : store.items.values()) {
            Magazine m = f.isFlip() && oid.equals(f.originalId) ? store.magazines.get(f.magazineId) : null;
            User u = m == null || !m.isPublic() ? null : store.user(f.flippedBy);
            if (u != null) {
                flips++;
                if (withShares) {
                    JsonObject flip = activity("share", "flip-" + f.id, u, f.created);
                    flip.getAsJsonArray("sectionLinks").add(magazineLink(store, m));
                    entries.add(flip);
                }
            }
        }
        if (withComments) {
            for (Comment c : store.commentsOn(oid, null, viewer)) {
                JsonObject shaped = comment(store, c, viewer, true);
                if (shaped != null) {
                    entries.add(shaped);
                }
            }
        }
        Item it = store.itemBySocialId(oid);
        int subscribers = 0;
        int authorFollowers = 0;
        if (it != null && it.isFlip()) {
            Magazine m = store.magazines.get(it.magazineId);
            subscribers = m == null ? 0 : store.sectionFollowers(m.remoteId());
            authorFollowers = store.userFollowers(it.flippedBy);
        }
        // a user's posts ("flipboard-_posts_:m:<uid>-0") carry the profile's metrics and all its followers
        User author = oid.startsWith(POSTS) && oid.endsWith("-0")
                ? store.profileUser("flipboard/user/" + oid.substring(POSTS.length(), oid.length() - 2)) : null;
        if (author != null) {
            authorFollowers = store.userFollowers(author.id);
            subscribers = authorFollowers;
            for (String id : author.magazineOrder) {
                Magazine m = store.magazines.get(id);
                subscribers += m != null && m.isPublic() ? store.sectionFollowers(m.remoteId()) : 0;
            }
        }
        return obj("id", oid, "likeCount", likes.size(), "commentCount", comments, "shareCount", shares.size() + flips,
                "subscribersCount", subscribers, "authorFollowerCount", authorFollowers, "ttl", 60,
                "commentary", entries, "profileMetrics", author == null ? null : profileMetrics(store, author, viewer),
                "global", obj("likeCount", likes.size(), "commentCount", comments, "shareCount", shares.size() + flips));
    }

    private static final String POSTS = "flipboard-_posts_:m:";

    // ---- search ----

    static JsonObject searchResult(String category, String categoryTitle, float weight, String remoteId, String feedType,
                                   String title, String description, String imageUrl, String metrics, String userid,
                                   String author) {
        return obj("category", category, "categoryTitle", categoryTitle, "categoryList", "flipboard",
                "categoryWeight", weight, "categoryListWeight", 1.0f, "remoteid", remoteId, "feedType", feedType,
                "service", SERVICE, "title", title, "description", description, "imageURL", imageUrl,
                "metricsDisplay", metrics, "userid", userid, "magazineAuthor", author, "verified", false,
                "isFavicon", false);
    }

    // ---- boards ----

    /** A board as BoardsResponse (TocSection) and BoardResponse (BoardInfoResponse) read it. */
    static JsonObject board(ContentStore store, Board b) {
        JsonArray subs = new JsonArray();
        for (String id : b.sections) {
            Section s = store.section(id);
            JsonObject sub = obj("remoteid", id, "feedType", s == null ? "topic" : s.feedType, "service", SERVICE,
                    "title", s == null ? id : s.title, "description", s == null ? null : s.description,
                    "linkType", "source");
            if (s != null) {
                put(sub, "image", image(s.image, 600, 600));
                put(sub, "tileImage", image(s.image, 600, 600));
            }
            subs.add(sub);
        }
        JsonArray mags = new JsonArray();
        for (String id : b.magazines) {
            Magazine m = store.magazine(id);
            if (m != null) {
                mags.add(obj("remoteid", m.remoteId(), "title", m.title, "service", SERVICE, "feedType", "magazine"));
            }
        }
        JsonObject o = obj("remoteid", b.remoteId(), "boardId", b.id, "feedType", "board", "service", SERVICE,
                "title", b.title, "description", b.description == null ? "" : b.description,
                "version", b.version, "ranking", b.ranking, "subsections", subs, "magazines", mags);
        Section root = b.rootTopic == null ? null : store.section(b.rootTopic);
        if (root != null) {
            put(o, "rootTopic", obj("remoteid", root.id, "title", root.title, "feedType", root.feedType, "service", SERVICE));
            put(o, "image", image(root.image, 1200, 800));
        }
        if (b.filter != null && !b.filter.isEmpty()) {
            // the filter spec as the app sent it (JSON)
            put(o, "filter", com.google.gson.JsonParser.parseString(b.filter));
        }
        return o;
    }
}
