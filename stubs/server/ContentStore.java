/*
 * A stand-in for the app's content API: the in-memory store of the stand-in server. It is seeded
 * once from seed.json (users with their connected service accounts and lists, sections and items,
 * follows, magazines, flips, comments, likes, boards, fediverse instances and the static files) and
 * every write of the server changes it; nothing is written back.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in server's data: every answer is read from here and every write lands here. */
public final class ContentStore {

    /** The app's own service id, as the app's models name it in myServices, items and links. */
    static final String SERVICE = "flipboard";
    static final String COVER_STORIES = "auth/flipboard/coverstories";
    static final String NOTIFICATION_GROUP = "auth/flipboard/curator%2Fnotifications%2Fgroup";
    static final int MAX_FAVORITES = 20;
    static final int MAX_TITLE_CHARS = 140;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- records ----

    static final class User {
        long id;
        String email;
        String username;
        String name;
        String bio;
        String image;
        String salt;
        String passwordHash;
        long created;
        boolean anonymous;
        boolean privateProfile;
        boolean apEnabled;
        boolean confirmedEmail;
        /** The user's synced state (UserState.Data as the app uploads it) and its revision. */
        JsonObject stateData;
        int stateRevision;
        /** Users this user follows, with the time they were followed. */
        final LinkedHashMap<Long, Long> following = new LinkedHashMap<>();
        final Set<Long> blocked = new LinkedHashSet<>();
        /** Home carousel favourites (section ids) and the sections opted out of it. */
        final List<String> favorites = new ArrayList<>();
        final List<String> favoriteOptOuts = new ArrayList<>();
        int favoritesVersion = 1;
        /** Order of the user's own magazines (magazine ids). */
        final List<String> magazineOrder = new ArrayList<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        final Set<String> readItems = new LinkedHashSet<>();
        /** Items the user reported (social/flagItem). */
        final Set<String> flaggedItems = new LinkedHashSet<>();
        final Set<String> pushRegistrations = new LinkedHashSet<>();
        final Set<String> bellSections = new LinkedHashSet<>();
        /** The community groups (section keys) the user has joined. */
        final Set<String> communities = new LinkedHashSet<>();
        /** Accounts of other services the user connected: service, userid, screenname, name, image, lists. */
        final List<JsonObject> serviceAccounts = new ArrayList<>();
        long notificationsSeen;

        String profileId() {
            return "flipboard/user%2F" + id;
        }

        String displayName() {
            return name != null && !name.isEmpty() ? name : username != null ? username : "User " + id;
        }
    }

    static final class Section {
        String id;
        String feedType;
        String title;
        String description;
        String image;
        /** The members a community group marks as its experts. */
        final Set<Long> experts = new LinkedHashSet<>();
    }

    /** A story, or a flip of a story into a magazine (then [originalId], [magazineId], [flippedBy] are set). */
    static final class Item {
        String id;
        String sectionId;
        String title;
        String text;
        String url;
        String domain;
        String image;
        String author;
        long created;
        String originalId;
        String magazineId;
        long flippedBy;
        String caption;
        /** "video" or "audio" for media items (else a post), with the media file and its type. */
        String type;
        String media;
        String mimeType;

        boolean isFlip() {
            return magazineId != null;
        }
    }

    static final class Magazine {
        String id;
        long owner;
        String title;
        String description;
        String visibility = "public";
        String image;
        String coverItemId;
        String pinnedItemId;
        boolean contributorsCanInvite = true;
        long created;
        final Set<Long> contributors = new LinkedHashSet<>();
        /** Flip ids, newest first. */
        final List<String> flips = new ArrayList<>();

        String remoteId() {
            return "flipboard/magazine%2F" + id;
        }

        boolean isPublic() {
            return "public".equals(visibility);
        }

        boolean canPost(long uid) {
            return owner == uid || contributors.contains(uid);
        }

        long lastPosted(ContentStore store) {
            Item last = flips.isEmpty() ? null : store.items.get(flips.get(0));
            return last != null ? last.created : created;
        }
    }

    static final class Comment {
        String id;
        String itemId;
        long user;
        String text;
        long created;
        String parentId;
        final List<String> mentionLinks = new ArrayList<>();
    }

    static final class Board {
        String id;
        long owner;
        String title;
        String description;
        String ranking = "personalized";
        String rootTopic;
        int version = 1;
        final List<String> sections = new ArrayList<>();
        final List<String> exclusions = new ArrayList<>();
        final List<String> magazines = new ArrayList<>();
        String filter;

        String remoteId() {
            return "auth/flipboard/board%2F" + id;
        }
    }

    /** A notification for a user, made from the store's likes, comments, follows and flips. */
    static final class Notice {
        final String kind;
        final String tab;
        final long actor;
        final long time;
        final Item item;
        final Comment comment;
        final Magazine magazine;

        Notice(String kind, String tab, long actor, long time, Item item, Comment comment, Magazine magazine) {
            this.kind = kind;
            this.tab = tab;
            this.actor = actor;
            this.time = time;
            this.item = item;
            this.comment = comment;
            this.magazine = magazine;
        }
    }

    // ---- the store ----

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Section> sections = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, Magazine> magazines = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Board> boards = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<Long, Long>> likes = new HashMap<>();
    final Map<String, LinkedHashMap<Long, Long>> shares = new HashMap<>();
    final List<String> coverStories = new ArrayList<>();
    final Map<String, JsonElement> staticFiles = new LinkedHashMap<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    final Map<String, String> magicLinks = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    /** The seed names its pictures SEED_IMAGES + name; the server serves a placeholder for each name. */
    static final String SEED_IMAGES = "https://img.example.invalid/";
    final Set<String> seedImages = new HashSet<>();
    /** Fediverse instances the stand-in knows, by service (mastodon, pixelfed): host names. */
    final Map<String, Set<String>> instances = new HashMap<>();
    private long nextUserId = 5001;
    private long nextId = 1;

    // ---- seed ----

    /** The seed file: -Dserver.seed=PATH, else server/seed.json on the class path, else stubs/server/seed.json above the working directory. */
    static JsonObject readDefaultSeed() throws IOException {
        String property = System.getProperty("server.seed");
        if (property != null && !property.isEmpty()) {
            return readSeed(Paths.get(property));
        }
        InputStream resource = ContentStore.class.getResourceAsStream("/server/seed.json");
        if (resource != null) {
            try (Reader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs/server/seed.json");
            if (Files.isRegularFile(candidate)) {
                return readSeed(candidate);
            }
            dir = dir.getParent();
        }
        throw new IOException("seed.json not found (set -Dserver.seed=PATH)");
    }

    static JsonObject readSeed(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static ContentStore fromSeed(JsonObject seed) {
        ContentStore store = new ContentStore();
        for (JsonElement e : array(seed, "sections")) {
            JsonObject o = e.getAsJsonObject();
            Section s = new Section();
            s.id = str(o, "id");
            s.feedType = str(o, "feedType", "topic");
            s.title = str(o, "title");
            s.description = str(o, "description");
            s.image = str(o, "image");
            for (JsonElement x : array(o, "experts")) {
                s.experts.add(x.getAsLong());
            }
            store.sections.put(key(s.id), s);
        }
        for (JsonElement e : array(seed, "items")) {
            JsonObject o = e.getAsJsonObject();
            Item it = new Item();
            it.id = str(o, "id");
            it.sectionId = str(o, "section");
            it.title = str(o, "title");
            it.text = str(o, "text");
            it.url = str(o, "url");
            it.domain = str(o, "domain");
            it.image = str(o, "image");
            it.author = str(o, "author");
            it.created = num(o, "created");
            it.type = str(o, "type");
            it.media = str(o, "media");
            it.mimeType = str(o, "mimeType");
            store.items.put(it.id, it);
        }
        for (JsonElement e : array(seed, "coverStories")) {
            store.coverStories.add(e.getAsString());
        }
        for (JsonElement e : array(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = num(o, "id");
            u.email = str(o, "email");
            u.username = str(o, "username");
            u.name = str(o, "name");
            u.bio = str(o, "bio");
            u.image = str(o, "image");
            u.created = num(o, "created");
            u.confirmedEmail = true;
            store.setPassword(u, str(o, "password"));
            store.users.put(u.id, u);
            store.nextUserId = Math.max(store.nextUserId, u.id + 1);
        }
        // follows and favourites need every user and section in place
        for (JsonElement e : array(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = store.users.get(num(o, "id"));
            JsonArray toc = new JsonArray();
            for (JsonElement f : array(o, "follows")) {
                toc.add(store.tocSection(f.getAsString()));
            }
            JsonObject data = new JsonObject();
            data.add("tocSections", toc);
            data.add("mutedAuthors", new JsonArray());
            data.add("mutedSourceDomains", new JsonArray());
            data.add("hiddenURLs", new JsonArray());
            data.add("pushNotificationSettings", new JsonObject());
            u.stateData = data;
            u.stateRevision = 1;
            for (JsonElement f : array(o, "followsUsers")) {
                u.following.put(f.getAsLong(), u.created + 60);
                toc.add(store.tocSection(store.users.get(f.getAsLong()).profileId()));
            }
            for (JsonElement f : array(o, "favorites")) {
                u.favorites.add(f.getAsString());
            }
            for (JsonElement f : array(o, "communities")) {
                u.communities.add(key(f.getAsString()));
            }
            for (JsonElement a : array(o, "accounts")) {
                u.serviceAccounts.add(a.getAsJsonObject());
            }
        }
        JsonObject hosts = seed.has("instances") ? seed.getAsJsonObject("instances") : new JsonObject();
        for (Map.Entry<String, JsonElement> service : hosts.entrySet()) {
            Set<String> names = new LinkedHashSet<>();
            for (JsonElement h : service.getValue().getAsJsonArray()) {
                names.add(h.getAsString().toLowerCase(Locale.ROOT));
            }
            store.instances.put(service.getKey(), names);
        }
        for (JsonElement e : array(seed, "magazines")) {
            JsonObject o = e.getAsJsonObject();
            Magazine m = new Magazine();
            m.id = str(o, "id");
            m.owner = num(o, "owner");
            m.title = str(o, "title");
            m.description = str(o, "description");
            m.visibility = str(o, "visibility", "public");
            m.image = str(o, "image");
            m.created = num(o, "created");
            for (JsonElement c : array(o, "contributors")) {
                m.contributors.add(c.getAsLong());
            }
            store.magazines.put(m.id, m);
            User owner = store.users.get(m.owner);
            if (owner != null) {
                owner.magazineOrder.add(m.id);
            }
            List<JsonObject> flips = new ArrayList<>();
            for (JsonElement f : array(o, "flips")) {
                flips.add(f.getAsJsonObject());
            }
            flips.sort(Comparator.comparingLong(f -> num(f, "created")));
            for (JsonObject f : flips) {
                store.flip(m, store.items.get(str(f, "item")), null, num(f, "by"), str(f, "text"), num(f, "created"));
            }
        }
        for (JsonElement e : array(seed, "likes")) {
            JsonObject o = e.getAsJsonObject();
            store.likes.computeIfAbsent(str(o, "item"), k -> new LinkedHashMap<>()).put(num(o, "user"), num(o, "created"));
        }
        for (JsonElement e : array(seed, "comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.id = str(o, "id");
            c.itemId = str(o, "item");
            c.user = num(o, "user");
            c.text = str(o, "text");
            c.created = num(o, "created");
            c.parentId = str(o, "parent");
            store.comments.put(c.id, c);
        }
        for (JsonElement e : array(seed, "boards")) {
            JsonObject o = e.getAsJsonObject();
            Board b = new Board();
            b.id = str(o, "id");
            b.owner = num(o, "owner");
            b.title = str(o, "title");
            b.description = str(o, "description");
            b.rootTopic = str(o, "rootTopic");
            b.ranking = str(o, "ranking", "personalized");
            for (JsonElement s : array(o, "sections")) {
                b.sections.add(s.getAsString());
            }
            store.boards.put(b.id, b);
        }
        JsonObject statics = seed.has("static") ? seed.getAsJsonObject("static") : new JsonObject();
        for (Map.Entry<String, JsonElement> file : statics.entrySet()) {
            store.staticFiles.put(file.getKey(), file.getValue());
        }
        Matcher pictures = Pattern.compile(Pattern.quote(SEED_IMAGES) + "([^\"/]+)").matcher(seed.toString());
        while (pictures.find()) {
            store.seedImages.add(pictures.group(1));
        }
        return store;
    }

    // ---- ids ----

    /** The comparable form of a section id: without "auth/", percent-decoded once. */
    static String key(String id) {
        if (id == null) {
            return "";
        }
        String s = id.trim();
        if (s.startsWith("auth/")) {
            s = s.substring(5);
        }
        return percentDecode(s);
    }

    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    synchronized String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    // ---- users and passwords ----

    void setPassword(User u, String password) {
        byte[] saltBytes = new byte[8];
        RANDOM.nextBytes(saltBytes);
        u.salt = hex(saltBytes);
        u.passwordHash = hash(u.salt, password == null ? "" : password);
    }

    boolean checkPassword(User u, String password) {
        return u.passwordHash != null && password != null && u.passwordHash.equals(hash(u.salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    User user(long id) {
        return users.get(id);
    }

    /** A registered (not anonymous) user by email or username, ignoring case. */
    User findAccount(String emailOrUsername) {
        if (emailOrUsername == null) {
            return null;
        }
        String q = emailOrUsername.trim();
        for (User u : users.values()) {
            if (u.anonymous) {
                continue;
            }
            if ((u.email != null && u.email.equalsIgnoreCase(q)) || (u.username != null && u.username.equalsIgnoreCase(q))) {
                return u;
            }
        }
        return null;
    }

    boolean usernameTaken(String username, long exceptUser) {
        for (User u : users.values()) {
            if (u.id != exceptUser && u.username != null && u.username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /** A new user without an account, as the server hands out to a signed-out app. */
    User createAnonymous() {
        User u = new User();
        u.id = nextUserId++;
        u.anonymous = true;
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    /**
     * Makes an account: the signed-out user [current] becomes it when there is one, else a new user.
     * The caller has checked the email and password.
     */
    User createAccount(User current, String email, String password, String realName, String image) {
        User u = current != null && current.anonymous ? current : null;
        if (u == null) {
            u = new User();
            u.id = nextUserId++;
            u.created = now();
            users.put(u.id, u);
        }
        u.anonymous = false;
        u.email = email.trim();
        u.name = realName;
        u.image = image;
        setPassword(u, password);
        String base = u.email.substring(0, u.email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "");
        u.username = uniqueUsername(base.isEmpty() ? "reader" : base, u.id);
        return u;
    }

    String uniqueUsername(String base, long exceptUser) {
        String candidate = base;
        int n = 1;
        while (usernameTaken(candidate, exceptUser)) {
            candidate = base + (++n);
        }
        return candidate;
    }

    String newMagicLink(User u) {
        byte[] token = new byte[12];
        RANDOM.nextBytes(token);
        String value = hex(token);
        magicLinks.put(u.email.toLowerCase(Locale.ROOT), value);
        return value;
    }

    // ---- sections ----

    Section section(String id) {
        return sections.get(key(id));
    }

    Magazine magazine(String target) {
        if (target == null || target.isEmpty()) {
            return null;
        }
        String k = key(target);
        int at = k.lastIndexOf("magazine/");
        String id = at >= 0 ? k.substring(at + "magazine/".length()) : k;
        return magazines.get(id);
    }

    Board board(String id) {
        if (id == null) {
            return null;
        }
        String k = key(id);
        int at = k.lastIndexOf("board/");
        return boards.get(at >= 0 ? k.substring(at + "board/".length()) : k);
    }

    /** The user of a profile section id ("flipboard/user%2F1001"), or null. */
    User profileUser(String sectionId) {
        String k = key(sectionId);
        if (!k.startsWith("flipboard/user/")) {
            return null;
        }
        try {
            return users.get(Long.parseLong(k.substring("flipboard/user/".length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The state entry (TocSection) the app keeps for a followed section. */
    JsonObject tocSection(String sectionId) {
        JsonObject o = new JsonObject();
        o.addProperty("remoteid", sectionId);
        o.addProperty("service", SERVICE);
        Section s = section(sectionId);
        Magazine m = magazine(sectionId);
        User p = profileUser(sectionId);
        if (s != null) {
            o.addProperty("title", s.title);
            o.addProperty("feedType", s.feedType);
            o.addProperty("description", s.description);
            o.addProperty("imageUrl", s.image);
        } else if (m != null && key(sectionId).contains("magazine/")) {
            o.addProperty("title", m.title);
            o.addProperty("feedType", "magazine");
            o.addProperty("description", m.description);
            o.addProperty("userid", String.valueOf(m.owner));
        } else if (p != null) {
            o.addProperty("title", p.displayName());
            o.addProperty("feedType", "profile");
            o.addProperty("userid", String.valueOf(p.id));
        }
        return o;
    }

    /** The section ids the user follows (the tocSections of the synced state). */
    List<String> followedSections(User u) {
        List<String> ids = new ArrayList<>();
        if (u != null && u.stateData != null && u.stateData.has("tocSections") && u.stateData.get("tocSections").isJsonArray()) {
            for (JsonElement e : u.stateData.getAsJsonArray("tocSections")) {
                if (e.isJsonObject() && e.getAsJsonObject().has("remoteid") && !e.getAsJsonObject().get("remoteid").isJsonNull()) {
                    ids.add(e.getAsJsonObject().get("remoteid").getAsString());
                }
            }
        }
        return ids;
    }

    boolean follows(User u, String sectionId) {
        String k = key(sectionId);
        for (String id : followedSections(u)) {
            if (key(id).equals(k)) {
                return true;
            }
        }
        return false;
    }

    int sectionFollowers(String sectionId) {
        int n = 0;
        for (User u : users.values()) {
            if (follows(u, sectionId)) {
                n++;
            }
        }
        return n;
    }

    int userFollowers(long uid) {
        int n = 0;
        for (User u : users.values()) {
            if (u.following.containsKey(uid)) {
                n++;
            }
        }
        return n;
    }

    // ---- feeds ----

    /** Stories of a topic section, newest first; "flipboard/topic%2Fs:domain" gives a source's stories. */
    List<Item> topicItems(String sectionId) {
        String k = key(sectionId);
        List<Item> out = new ArrayList<>();
        if (k.startsWith("flipboard/topic/s:")) {
            String domain = k.substring("flipboard/topic/s:".length());
            for (Item it : items.values()) {
                if (!it.isFlip() && domain.equalsIgnoreCase(it.domain)) {
                    out.add(it);
                }
            }
        } else {
            for (Item it : items.values()) {
                if (!it.isFlip() && it.sectionId != null && key(it.sectionId).equals(k)) {
                    out.add(it);
                }
            }
        }
        out.sort(Comparator.comparingLong((Item it) -> it.created).reversed());
        return out;
    }

    List<Item> magazineItems(Magazine m) {
        List<Item> out = new ArrayList<>();
        if (m.pinnedItemId != null && items.containsKey(m.pinnedItemId)) {
            out.add(items.get(m.pinnedItemId));
        }
        for (String id : m.flips) {
            Item it = items.get(id);
            if (it != null && !out.contains(it)) {
                out.add(it);
            }
        }
        return out;
    }

    /** What a user flipped, newest first (private magazines only for the user themself). */
    List<Item> profileItems(User owner, User viewer) {
        List<Item> out = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.isFlip() && it.flippedBy == owner.id) {
                Magazine m = magazines.get(it.magazineId);
                if (m != null && (m.isPublic() || (viewer != null && m.canPost(viewer.id)))) {
                    out.add(it);
                }
            }
        }
        out.sort(Comparator.comparingLong((Item it) -> it.created).reversed());
        return out;
    }

    List<Item> likedItems(User u) {
        List<Item> out = new ArrayList<>();
        List<Map.Entry<String, Long>> liked = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<Long, Long>> e : likes.entrySet()) {
            Long t = e.getValue().get(u.id);
            if (t != null) {
                liked.add(Map.entry(e.getKey(), t));
            }
        }
        liked.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        for (Map.Entry<String, Long> e : liked) {
            Item it = items.get(e.getKey());
            if (it != null) {
                out.add(it);
            }
        }
        return out;
    }

    /** The home feed: what the user follows, newest first; the editors' picks for a user who follows nothing. */
    List<Item> coverStoriesFor(User u) {
        LinkedHashMap<String, Item> byStory = new LinkedHashMap<>();
        List<Item> all = new ArrayList<>();
        for (String id : followedSections(u)) {
            all.addAll(sectionItems(id, u));
        }
        if (u != null) {
            for (Long followed : u.following.keySet()) {
                User f = users.get(followed);
                if (f != null) {
                    all.addAll(profileItems(f, u));
                }
            }
        }
        all.sort(Comparator.comparingLong((Item it) -> it.created).reversed());
        for (Item it : all) {
            byStory.putIfAbsent(it.originalId != null ? it.originalId : it.id, it);
        }
        if (byStory.isEmpty()) {
            for (String id : coverStories) {
                Item it = items.get(id);
                if (it != null) {
                    byStory.put(id, it);
                }
            }
        }
        return new ArrayList<>(byStory.values());
    }

    List<Item> boardItems(Board b) {
        List<Item> all = new ArrayList<>();
        Set<String> excluded = new LinkedHashSet<>();
        for (String x : b.exclusions) {
            excluded.add(key(x));
        }
        for (String id : b.sections) {
            if (!excluded.contains(key(id))) {
                all.addAll(sectionItems(id, null));
            }
        }
        for (String id : b.magazines) {
            Magazine m = magazine(id);
            if (m != null && m.isPublic()) {
                all.addAll(magazineItems(m));
            }
        }
        all.removeIf(it -> excluded.contains(key(it.sectionId)));
        if ("age".equals(b.ranking) || "personalized".equals(b.ranking)) {
            all.sort(Comparator.comparingLong((Item it) -> it.created).reversed());
        }
        LinkedHashMap<String, Item> unique = new LinkedHashMap<>();
        for (Item it : all) {
            unique.putIfAbsent(it.id, it);
        }
        return new ArrayList<>(unique.values());
    }

    /** The items of any content section the viewer may see (not the home or notification feeds). */
    List<Item> sectionItems(String sectionId, User viewer) {
        String k = key(sectionId);
        if (k.contains("magazine/")) {
            Magazine m = magazine(sectionId);
            if (m != null && (m.isPublic() || (viewer != null && m.canPost(viewer.id)))) {
                return magazineItems(m);
            }
            return new ArrayList<>();
        }
        if (k.startsWith("flipboard/user/")) {
            User p = profileUser(sectionId);
            return p == null ? new ArrayList<>() : profileItems(p, viewer);
        }
        if (k.startsWith("flipboard/board/")) {
            Board b = board(sectionId);
            return b == null ? new ArrayList<>() : boardItems(b);
        }
        if (k.startsWith("flipboard/curator/likes")) {
            User who = viewer;
            if (k.startsWith("flipboard/curator/likes/")) {
                try {
                    who = users.get(Long.parseLong(k.substring("flipboard/curator/likes/".length())));
                } catch (NumberFormatException e) {
                    who = null;
                }
            }
            return who == null ? new ArrayList<>() : likedItems(who);
        }
        return topicItems(sectionId);
    }

    // ---- flips, likes, comments ----

    /** Flips [original] (or a new story for [url]) into [m] for [user]; returns the new flip. */
    Item flip(Magazine m, Item original, String url, long user, String caption, long time) {
        if (original == null) {
            if (url == null || url.isEmpty()) {
                return null;
            }
            original = storyForUrl(url, time);
        }
        Item source = original.isFlip() && original.originalId != null && items.containsKey(original.originalId)
                ? items.get(original.originalId) : original;
        Item f = new Item();
        f.id = newId("flip");
        f.originalId = source.id;
        f.sectionId = source.sectionId;
        f.title = source.title;
        f.text = source.text;
        f.url = source.url;
        f.domain = source.domain;
        f.image = source.image;
        f.author = source.author;
        f.type = source.type;
        f.media = source.media;
        f.mimeType = source.mimeType;
        f.created = time;
        f.magazineId = m.id;
        f.flippedBy = user;
        f.caption = caption == null ? "" : caption;
        items.put(f.id, f);
        m.flips.add(0, f.id);
        return f;
    }

    /** The story of a link nobody has flipped before. */
    Item storyForUrl(String url, long time) {
        for (Item it : items.values()) {
            if (!it.isFlip() && url.equals(it.url)) {
                return it;
            }
        }
        Item it = new Item();
        it.id = newId("story");
        it.url = url;
        String host = url.replaceFirst("^[a-zA-Z]+://", "");
        int slash = host.indexOf('/');
        it.domain = slash >= 0 ? host.substring(0, slash) : host;
        String path = slash >= 0 ? host.substring(slash + 1) : "";
        String last = path.replaceAll("/+$", "");
        last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[-_]+", " ").replaceAll("\\.[a-zA-Z0-9]+$", "").trim();
        it.title = last.isEmpty() ? it.domain : Character.toUpperCase(last.charAt(0)) + last.substring(1);
        it.author = it.domain;
        it.created = time;
        items.put(it.id, it);
        return it;
    }

    /** The item a social id names (items carry their id as their social ids). */
    Item itemBySocialId(String oid) {
        if (oid == null) {
            return null;
        }
        Item it = items.get(oid);
        if (it == null && oid.contains("%")) {
            it = items.get(percentDecode(oid));
        }
        return it;
    }

    boolean like(String oid, long user, boolean liked) {
        if (liked) {
            LinkedHashMap<Long, Long> who = likes.computeIfAbsent(oid, k -> new LinkedHashMap<>());
            return who.putIfAbsent(user, now()) == null;
        }
        LinkedHashMap<Long, Long> who = likes.get(oid);
        return who != null && who.remove(user) != null;
    }

    void share(String oid, long user) {
        shares.computeIfAbsent(oid, k -> new LinkedHashMap<>()).put(user, now());
    }

    Map<Long, Long> likesOf(String oid) {
        LinkedHashMap<Long, Long> who = likes.get(oid);
        return who == null ? Collections.emptyMap() : who;
    }

    Map<Long, Long> sharesOf(String oid) {
        LinkedHashMap<Long, Long> who = shares.get(oid);
        return who == null ? Collections.emptyMap() : who;
    }

    /** Comments on [oid] under [parentId] (top level when null), oldest first, without blocked authors' for [viewer]. */
    List<Comment> commentsOn(String oid, String parentId, User viewer) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.itemId.equals(oid) && (parentId == null ? c.parentId == null : parentId.equals(c.parentId))
                    && (viewer == null || !viewer.blocked.contains(c.user))) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparingLong(c -> c.created));
        return out;
    }

    int commentCount(String oid) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.itemId.equals(oid)) {
                n++;
            }
        }
        return n;
    }

    Comment addComment(String oid, long user, String text, String parentId) {
        Comment c = new Comment();
        c.id = newId("c");
        c.itemId = oid;
        c.user = user;
        c.text = text;
        c.created = now();
        c.parentId = parentId;
        comments.put(c.id, c);
        return c;
    }

    /** Removes a comment and its replies; only its author or the flipper of the item may. */
    boolean removeComment(String oid, String commentId, long user) {
        Comment c = comments.get(commentId);
        if (c == null || !c.itemId.equals(oid)) {
            return false;
        }
        Item it = items.get(oid);
        if (c.user != user && (it == null || it.flippedBy != user)) {
            return false;
        }
        List<String> doomed = new ArrayList<>();
        doomed.add(c.id);
        for (int i = 0; i < doomed.size(); i++) {
            for (Comment r : comments.values()) {
                if (doomed.get(i).equals(r.parentId)) {
                    doomed.add(r.id);
                }
            }
        }
        for (String id : doomed) {
            comments.remove(id);
        }
        return true;
    }

    // ---- notifications ----

    /** The user's notifications of one tab ("activity2", "conversations", "content"; null for all), newest first. */
    List<Notice> notices(User u, String tab) {
        List<Notice> out = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.isFlip() && it.flippedBy == u.id) {
                for (Map.Entry<Long, Long> like : likesOf(it.id).entrySet()) {
                    if (like.getKey() != u.id) {
                        out.add(new Notice("like", "activity2", like.getKey(), like.getValue(), it, null, magazines.get(it.magazineId)));
                    }
                }
            }
        }
        for (Comment c : comments.values()) {
            if (c.user == u.id) {
                continue;
            }
            Item it = items.get(c.itemId);
            Comment parent = c.parentId == null ? null : comments.get(c.parentId);
            boolean onMine = it != null && it.isFlip() && it.flippedBy == u.id;
            boolean replyToMe = parent != null && parent.user == u.id;
            boolean mentionsMe = c.text != null && u.username != null && c.text.contains("@" + u.username);
            if (onMine || replyToMe || mentionsMe) {
                out.add(new Notice(mentionsMe && !onMine && !replyToMe ? "commentMention" : "comment", "conversations",
                        c.user, c.created, it, c, it == null ? null : magazines.get(it.magazineId)));
            }
        }
        for (User other : users.values()) {
            Long when = other.following.get(u.id);
            if (when != null && other.id != u.id) {
                out.add(new Notice("followYou", "activity2", other.id, when, null, null, null));
            }
        }
        for (Magazine m : magazines.values()) {
            boolean mine = m.owner == u.id || m.contributors.contains(u.id);
            boolean followed = follows(u, m.remoteId());
            if (!mine && !followed) {
                continue;
            }
            for (String id : m.flips) {
                Item it = items.get(id);
                if (it != null && it.flippedBy != u.id) {
                    out.add(new Notice("addedPost", mine ? "activity2" : "content", it.flippedBy, it.created, it, null, m));
                }
            }
        }
        if (tab != null) {
            out.removeIf(n -> !n.tab.equals(tab));
        }
        out.removeIf(n -> u.blocked.contains(n.actor));
        out.sort(Comparator.comparingLong((Notice n) -> n.time).reversed());
        return out;
    }

    int unreadNotices(User u) {
        int n = 0;
        for (Notice notice : notices(u, null)) {
            if (notice.time > u.notificationsSeen) {
                n++;
            }
        }
        return n;
    }

    // ---- search ----

    /** Whether every word of [query] occurs in one of [texts], ignoring case. */
    static boolean matches(String query, String... texts) {
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) {
            return false;
        }
        StringBuilder all = new StringBuilder();
        for (String t : texts) {
            if (t != null) {
                all.append(t.toLowerCase(Locale.ROOT)).append('\n');
            }
        }
        for (String word : q.split("\\s+")) {
            if (all.indexOf(word) < 0) {
                return false;
            }
        }
        return true;
    }

    // ---- misc ----

    String shorten(String baseUrl, String url) {
        for (Map.Entry<String, String> e : shortLinks.entrySet()) {
            if (e.getValue().equals(url)) {
                return baseUrl + "/s/" + e.getKey();
            }
        }
        String code = Long.toString(1000 + shortLinks.size(), 36);
        shortLinks.put(code, url);
        return baseUrl + "/s/" + code;
    }

    /** The long URL of a short link made by [shorten], or null. */
    String lengthen(String shortUrl) {
        if (shortUrl == null) {
            return null;
        }
        int at = shortUrl.lastIndexOf("/s/");
        return at < 0 ? null : shortLinks.get(shortUrl.substring(at + 3));
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- seed helpers ----

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String name) {
        return str(o, name, null);
    }

    private static String str(JsonObject o, String name, String fallback) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0L : e.getAsLong();
    }
}
