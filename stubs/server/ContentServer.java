/*
 * A stand-in for the app's content API: a small working HTTP server on a loopback port that answers
 * the endpoints the app's three API clients call (Rx, suspend and hand-built URLs) from its own store
 * (ContentStore, seeded by seed.json). Sign-up stores the account, sign-in checks the stored password,
 * a flip adds the item to the magazine, search filters the store; nothing is a canned answer. It also
 * answers the ad server's ad request (v1/flint/query) as a plain stand-in of that ad service: no ad.
 * The pictures the seed names are served from its /img/ path, a plain one-colour placeholder each.
 *
 * Use: ContentServer server = ContentServer.start(0); then point the app at server.baseUrl() with the
 * settings preference "pref_key_flap_base_url_override"; server.stop() at the end.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import server.ContentStore.Board;
import server.ContentStore.Comment;
import server.ContentStore.Item;
import server.ContentStore.Magazine;
import server.ContentStore.Notice;
import server.ContentStore.Section;
import server.ContentStore.User;

/**
 * Answers the app's API calls on one loopback HTTP context. serve turns each exchange into a
 * Request, holds the store's monitor while route picks a handler, then writes the handler's Reply
 * with its status, content type and an optional Location header. route dispatches on path
 * segments: short links under s, pictures under img, every path outside v1 as a bare success, and
 * otherwise the two segments after v1 as a "group/name" key that maps each API call to one private
 * method. Handlers read and change the shared ContentStore and the invites map, and answer either
 * one JSON value or a newline-separated stream of values. All routed work runs under that single
 * lock, so the handlers take no locks of their own.
 */
public final class ContentServer {

    /** The header the app's static-file loader requires on every answer of its own server. */
    private static final String SERVER_HEADER = "X-Flipboard-Server";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Used only by staticFile. Static files are answered with indentation; every other JSON answer
     * is compact.
     */
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final ContentStore store;
    /**
     * Built from the port the socket actually bound. With start(0) it therefore names the free
     * port the system picked, not 0.
     */
    private final String baseUrl;
    /** Contributor invites: token -> magazine id. */
    private final Map<String, String> invites = new HashMap<>();
    /** The sections whose feeds asked the ad route for an ad, in order. */
    public final List<String> adQueries = Collections.synchronizedList(new ArrayList<>());

    /**
     * The constructor runs before http.start(), but the socket is already bound by
     * HttpServer.create, so getAddress() reports the real port here.
     */
    private ContentServer(HttpServer http, ExecutorService pool, ContentStore store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Starts a server on [port] of the loopback interface (0: any free port), seeded by the default seed.json. */
    public static ContentServer start(int port) {
        // The IOException from reading the seed becomes an unchecked IllegalStateException, so a
        // test can call start without handling checked exceptions.
        try {
            return start(port, ContentStore.fromSeed(ContentStore.readDefaultSeed()));
        } catch (IOException e) {
            throw new IllegalStateException("content server: can't read its seed", e);
        }
    }

    /** Starts a server seeded by the file [seed]. */
    public static ContentServer start(int port, Path seed) {
        // Same wrapping as the default-seed start, with the seed path named in the message.
        try {
            return start(port, ContentStore.fromSeed(ContentStore.readSeed(seed)));
        } catch (IOException e) {
            throw new IllegalStateException("content server: can't read " + seed, e);
        }
    }

    private static ContentServer start(int port, ContentStore store) {
        try {
            // Binding to the loopback address keeps the server off other interfaces. A backlog of
            // 0 lets HttpServer use the system default queue length.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            AtomicInteger threads = new AtomicInteger();
            // A cached pool grows with concurrent exchanges, but the store lock in serve lets only
            // one route run at a time. The threads are daemons, so a server that is never stopped
            // does not keep the JVM alive. The counter numbers them content-server-1,
            // content-server-2, and so on.
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "content-server-" + threads.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            ContentServer server = new ContentServer(http, pool, store);
            // A single context on "/" sends every path to serve; all dispatching happens in route,
            // not in HttpServer contexts.
            http.createContext("/", server::serve);
            // HttpServer takes its executor only before start(), so this line must stay ahead of
            // http.start().
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("content server: can't listen on port " + port, e);
        }
    }

    /** "http://127.0.0.1:PORT", the value for the app's base-URL setting. */
    public String baseUrl() {
        return baseUrl;
    }

    /**
     * This is the same port baseUrl was built from, read again from the bound address.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The server's store, for tests that look at what the app wrote. */
    public ContentStore store() {
        return store;
    }

    /**
     * stop(0) closes the listener without waiting for open exchanges. shutdownNow then interrupts
     * the pool threads that are still running. Stopping the HTTP side first means no new exchange
     * is handed to the pool as it shuts down.
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- HTTP ----

    /** An answer: a JSON value, a stream of JSON values (one per line), or raw bytes. */
    private static final class Reply {
        /**
         * Defaults used by json and stream are status 200 and a JSON content type. bytes left null
         * means an empty body. location is set only for the short-link redirect.
         */
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] bytes;
        String location;
    }

    /**
     * Serializes one value with the compact, non-escaping Gson and keeps the 200 and JSON
     * defaults.
     */
    private static Reply json(JsonElement value) {
        Reply r = new Reply();
        r.bytes = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Writes each value as compact JSON followed by '\n'. For example, two objects give
     * "{...}\n{...}\n", and an empty list gives an empty body, which serve sends with no content
     * length. The content type stays JSON.
     */
    private static Reply stream(List<? extends JsonElement> values) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement v : values) {
            sb.append(GSON.toJson(v)).append('\n');
        }
        Reply r = new Reply();
        r.bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /**
     * Used for answers that are not plain 200 JSON: redirects, 404s, pictures and HTML.
     */
    private static Reply page(int status, String contentType, byte[] bytes) {
        Reply r = new Reply();
        r.status = status;
        r.contentType = contentType;
        r.bytes = bytes;
        return r;
    }

    /**
     * Order per exchange: parse, route under the lock, set headers, rewrite image URLs in JSON,
     * send the status and length, write the body, close.
     */
    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // Request is built inside the try so a failure while reading the request turns into a
            // 500 answer instead of escaping to HttpServer.
            Request request = new Request(exchange);
            // Every handler runs inside this monitor, so the store, the invites map and user
            // objects are changed by one exchange at a time even though the pool is
            // multi-threaded.
            synchronized (store) {
                reply = route(request);
            }
        } catch (RuntimeException | IOException e) {
            reply = json(Shapes.error(1100, "server error: " + e));
            reply.status = 500;
        }
        // This header is set on every answer, including 500s, redirects and pictures.
        exchange.getResponseHeaders().set(SERVER_HEADER, "stand-in");
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        // Only JSON answers are rewritten; pictures, HTML and plain text pass through unchanged.
        // The rewrite is a plain text replacement of the seed's image prefix wherever it appears,
        // including inside pretty-printed static files and error messages.
        if (reply.bytes != null && reply.contentType.startsWith("application/json")) {
            // the seed's pictures are served from this server's /img/ path
            reply.bytes = new String(reply.bytes, StandardCharsets.UTF_8)
                    .replace(ContentStore.SEED_IMAGES, baseUrl + "/img/").getBytes(StandardCharsets.UTF_8);
        }
        // A null body is sent as zero bytes.
        byte[] bytes = reply.bytes == null ? new byte[0] : reply.bytes;
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        // In HttpExchange a length of -1 means no body, while 0 would mean a chunked body of any
        // length. An empty reply therefore must use -1, and so must HEAD, which never gets a body.
        exchange.sendResponseHeaders(reply.status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        // Closing the exchange ends it even when no body stream was opened (HEAD or empty
        // answers).
        exchange.close();
    }

    private Reply route(Request r) {
        // segments is the request path split into parts; the checks below look only at the first
        // two or three of them.
        List<String> seg = r.segments;
        // /s/CODE is a short link made by shortenUrl or shortenSection. A known code answers 302
        // with the target in Location and also as the text body; an unknown code answers 404.
        if (seg.size() >= 2 && seg.get(0).equals("s")) {
            String target = store.shortLinks.get(seg.get(1));
            if (target == null) {
                return page(404, "text/plain; charset=utf-8", "no such link".getBytes(StandardCharsets.UTF_8));
            }
            Reply redirect = page(302, "text/plain; charset=utf-8", target.getBytes(StandardCharsets.UTF_8));
            redirect.location = target;
            return redirect;
        }
        // A picture is looked up first among uploaded or reserved bytes, then among the seed's
        // names, which get a generated PNG.
        if (seg.size() >= 2 && seg.get(0).equals("img")) {
            byte[] bytes = store.images.get(seg.get(1));
            // Uploaded bytes take precedence over the placeholder, so storing an image under a
            // seed name replaces its placeholder.
            if (bytes == null && store.seedImages.contains(seg.get(1))) {
                return page(200, "image/png", placeholderPng(seg.get(1)));
            }
            // Stored bytes are always labelled image/jpeg, whatever format was uploaded. A
            // reserved id with no upload yet holds zero bytes and answers 200 with an empty body.
            return bytes == null ? page(404, "text/plain; charset=utf-8", new byte[0]) : page(200, "image/jpeg", bytes);
        }
        // The root path and any path not under v1 answer a bare success object rather than a 404.
        if (seg.isEmpty() || !seg.get(0).equals("v1")) {
            return json(Shapes.ok());
        }
        // Missing segments become "", so /v1 alone routes as "/" and lands on the default success.
        String group = seg.size() > 1 ? seg.get(1) : "";
        String name = seg.size() > 2 ? seg.get(2) : "";
        // /v1/static/NAME serves store.staticFiles[NAME]. The premium parameter changes only
        // contentGuide.json, which is served as contentGuidePremium.json.
        if (group.equals("static")) {
            // the premium guide (video hub) is its own file
            return staticFile(r.has("premium") && name.equals("contentGuide.json") ? "contentGuidePremium.json" : name);
        }
        // Only segments 1 and 2 form the key, so any further path segments are ignored;
        // /v1/social/like/x routes as social/like.
        switch (group + "/" + name) {
            // account
            case "flipboard/login": return login(r);
            case "flipboard/connect": return connect(r);
            case "flipboard/logout": return json(Shapes.ok());
            case "flipboard/userInfo": return userInfo(r);
            case "flipboard/checkEmail": return checkEmail(r);
            case "flipboard/checkUsername": return checkUsername(r);
            case "flipboard/updateAccountProfile": return updateProfile(r);
            case "flipboard/updateAccount": return updateAccount(r);
            case "flipboard/updateEmail": return updateEmail(r);
            case "flipboard/changePassword": return changePassword(r);
            case "flipboard/requestMagicLink": return requestMagicLink(r);
            case "flipboard/loginWithMagicLink": return loginWithMagicLink(r);
            // The sign-in routes that go through other services all answer the same 1107 login
            // error, with userid "0".
            case "flipboard/loginWithToken":
            case "flipboard/loginWithSSOWithToken":
            case "flipboard/connectWithSSOWithToken":
            case "users/xauthLogin":
                return json(loginError(1107, "Signing in with another service isn't available on this server"));
            case "flipboard/uploadImage": return uploadImage(r);
            // This only checks that the user is signed in; no email is recorded or sent.
            case "flipboard/resendLastEmailConfirmation": return json(account(r) == null ? notSignedIn() : Shapes.ok());
            case "flipboard/removeService": return removeService(r);
            // boards and recommendations
            case "flipboard/boards": return boards(r);
            case "flipboard/createBoard": return createBoard(r);
            case "flipboard/updateBoard": return updateBoard(r);
            case "flipboard/deleteBoards": return deleteBoards(r);
            case "flipboard/customizeBoard": return customizeBoard(r);
            case "flipboard/recommendBoards": return recommendBoards(r);
            case "flipboard/sectionContentGuide": return sectionContentGuide(r);
            case "flipboard/negativePreferences": return json(Shapes.ok());
            case "flipboard/findOrAddRssFeed": return findOrAddRssFeed(r);
            case "users/boardFilter": return boardFilter(r);
            // feeds and state
            case "users/updateFeed": return updateFeed(r);
            // Always an empty results list.
            case "users/edu": return json(Shapes.obj("results", new JsonArray()));
            // This one answer is HTML, not JSON, so serve does not rewrite image URLs in it.
            case "users/services":
                return page(200, "text/html; charset=utf-8",
                        "<html><body><p>Signing in to other services isn't available on this server.</p></body></html>"
                                .getBytes(StandardCharsets.UTF_8));
            case "social/getState": return getState(r);
            case "social/putState": return putState(r);
            // search
            case "social/sectionSearch": return search(r);
            // likes, comments, shares
            case "social/like": return like(r, true);
            case "social/unlike": return like(r, false);
            case "social/commentary":
            case "social/activity":
                return commentary(r, true, true, true);
            case "social/likes": return commentary(r, true, false, false);
            case "social/shares": return commentary(r, false, false, true);
            case "social/comments": return comments(r);
            case "social/comment": return commentById(r);
            case "social/reply": return reply(r);
            case "social/replyRemove": return replyRemove(r);
            case "social/share": return share(r);
            // A share with a comment is handled as a flip into a magazine, the same as flipping a
            // story.
            case "social/shareWithComment": return flip(r);
            // destroy removes a flip from its magazine and deletes the flip item (see removeFlip).
            case "social/destroy": return removeFlip(r);
            case "social/vote":
                return json(account(r) == null ? notSignedIn() : Shapes.ok());
            case "social/flagItem": return flagItem(r);
            case "social/flagAd": return json(Shapes.ok());
            case "social/bookmark": return bookmark(r);
            case "social/read": return markRead(r, true);
            case "social/unread": return markRead(r, false);
            // people
            case "social/follow": return followUsers(r, true);
            case "social/unfollow": return followUsers(r, false);
            case "social/followers": return followers(r);
            case "social/suggestedFollows": return suggestedFollows(r, null);
            // The email parameters are passed as hashes for suggestedFollows to compare with SHA-1
            // values of stored emails.
            case "social/suggestedFollowsFromEmail": return suggestedFollows(r, r.all("email", false));
            case "social/block": return block(r, true);
            case "social/unblock": return block(r, false);
            case "social/blocks": return blocks(r);
            // links, images, notifications
            case "social/shortenURL": return shortenUrl(r);
            case "social/shortenSection": return shortenSection(r);
            case "social/lengthenURL": return lengthenUrl(r);
            case "social/registerNotification": return registerPush(r, true);
            case "social/unregisterNotification": return registerPush(r, false);
            case "social/unreadCount": return unreadCount(r);
            case "social/reserveURL": return reserveUrl();
            case "social/imageURL": return storeImage(r);
            case "social/getMyFlipboardLists":
                // Always an empty result list with defaultLocations true.
                return json(withFields(Shapes.ok(), "results", new JsonArray(), "defaultLocations", true));
            case "social/getMyThanksLists": return thanksLists(r);
            case "social/verifyMastodonHost": return verifyHost(r, "mastodon");
            case "social/verifyPixelfedHost": return verifyHost(r, "pixelfed");
            case "social/sectionList": return serviceLists(r);
            // magazines
            case "curator/createMagazine": return createMagazine(r);
            case "curator/editMagazine": return editMagazine(r);
            case "curator/destroyMagazine": return destroyMagazine(r);
            case "curator/magazines": return magazines(r);
            case "curator/contributorMagazines": return contributorMagazines(r);
            case "curator/magazineContributors": return contributors(r);
            case "curator/removeContributor": return removeContributor(r);
            case "curator/acceptContributorInvite": return acceptInvite(r);
            case "curator/moveMagazineAfterMagazine": return moveMagazine(r);
            // home carousel favourites
            case "userstate/getCarouselFavorites": return favorites(r);
            case "userstate/addCarouselFavorites": return addFavorites(r);
            case "userstate/removeCarouselFavorites": return removeFavorites(r);
            case "userstate/moveCarouselFavorite": return moveFavorite(r);
            case "userstate/optoutCarouselFavorite": return optOutFavorites(r);
            // communities, bells, packages, link previews
            case "community/member": return communities(r, null);
            case "community/join": return communities(r, true);
            case "community/unjoin": return communities(r, false);
            case "community/members": return communityMembers(r);
            case "bellnotifications/subscriptions": return bellSubscriptions(r);
            case "bellnotifications/status": return bellStatus(r);
            // No storyboards are ever listed.
            case "packages/listPackages": return json(withFields(Shapes.ok(), "storyboards", new JsonArray()));
            case "content/flipus": return flipus(r);
            // the ad server (an ad service, not rebuilt): a plain stand-in that serves no ad
            case "flint/query":
                // Records the section_id parameter, which is null when absent, in adQueries for
                // tests to inspect. The answer always has an empty ads array.
                adQueries.add(r.text("section_id"));
                return json(withFields(Shapes.ok(), "ads", new JsonArray()));
            default:
                // Any v1 route not listed above succeeds with a bare ok object, so new calls from
                // the app do not fail here.
                return json(Shapes.ok());
        }
    }

    private static JsonObject withFields(JsonObject o, Object... pairs) {
        // The pairs are key then value. An odd trailing element is skipped by the i + 1 bound; for
        // example, three arguments give one field. A non-String key throws ClassCastException,
        // which serve answers as a 500.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Shapes.put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    // ---- users of a request ----

    /** The user the request is made for (the app's userid parameter), or null for a signed-out app. */
    private User viewer(Request r) {
        // A uid of 0 or less means a signed-out app and returns null without asking the store.
        long uid = r.uid();
        return uid > 0 ? store.user(uid) : null;
    }

    /** The signed-in user of the request, or null. */
    private User account(Request r) {
        User u = viewer(r);
        // An anonymous user counts as signed out here, so handlers built on account refuse
        // first-launch users that viewer would accept.
        return u != null && !u.anonymous ? u : null;
    }

    /** The request's user, made anew (signed out) when the app has none yet, as for a first launch. */
    private User viewerOrNew(Request r) {
        User u = viewer(r);
        // Calls createAnonymous each time the request names no known user, so putState and
        // updateFeed can answer a first launch with a user id.
        return u != null ? u : store.createAnonymous();
    }

    private static JsonObject notSignedIn() {
        // Code 1101 is the answer every signed-in-only handler gives when account returns null.
        return Shapes.error(1101, "Sign in first");
    }

    private static JsonObject loginError(int code, String message) {
        // Every login failure carries userid "0" next to its error code and message.
        return withFields(Shapes.error(code, message), "userid", "0");
    }

    private int passwordMinLength() {
        // Reads passwordMinLength from the stored config.json when that file is an object with the
        // field; otherwise the minimum is 6. For example, {"passwordMinLength": 8} makes 8. A
        // value that is not a number throws, and serve answers 500.
        JsonElement config = store.staticFiles.get("config.json");
        if (config != null && config.isJsonObject() && config.getAsJsonObject().has("passwordMinLength")) {
            return config.getAsJsonObject().get("passwordMinLength").getAsInt();
        }
        return 6;
    }

    // ---- account ----

    private Reply login(Request r) {
        // The checks run in order: a missing field gives 1102, an unknown account gives 1107, a
        // wrong password gives 1102. Only when all pass is the full user info returned.
        String name = r.text("username");
        String password = r.p("password");
        if (name == null || password == null) {
            return json(loginError(1102, "Enter your email and password"));
        }
        User u = store.findAccount(name);
        if (u == null) {
            return json(loginError(1107, "There is no account for " + name));
        }
        if (!store.checkPassword(u, password)) {
            return json(loginError(1102, "The password is not right"));
        }
        return json(Shapes.userInfo(store, u, false));
    }

    private Reply connect(Request r) {
        // Sign-up. The checks run in order: email form (3108), an existing account for the email
        // (3109), then password length (3110). Nothing is created unless all three pass.
        String email = r.text("email");
        String password = r.p("password");
        if (!ContentStore.isEmail(email)) {
            return json(loginError(3108, "Enter a valid email address"));
        }
        if (store.findAccount(email) != null) {
            return json(loginError(3109, "There is already an account for " + email));
        }
        if (password == null || password.length() < passwordMinLength()) {
            return json(loginError(3110, "The password needs at least " + passwordMinLength() + " characters"));
        }
        // An anonymous requester is handed to createAccount. A signed-in or unknown requester
        // passes null.
        User current = viewer(r);
        User u = store.createAccount(current != null && current.anonymous ? current : null, email, password,
                r.text("realName"), r.text("image"));
        return json(Shapes.userInfo(store, u, false));
    }

    private Reply userInfo(Request r) {
        // With no user for the uid, the answer is a success with userid "0" and an empty
        // myServices list. Any known user, anonymous ones included, gets the full info (the true
        // flag).
        User u = viewer(r);
        if (u == null) {
            return json(withFields(Shapes.ok(), "userid", "0", "myServices", new JsonArray()));
        }
        return json(Shapes.userInfo(store, u, true));
    }

    private Reply checkEmail(Request r) {
        // Answers whether an email can be used for sign-up. An invalid or taken email is an error
        // with valid false, and the email is echoed, possibly null.
        String email = r.text("email");
        if (!ContentStore.isEmail(email)) {
            return json(withFields(Shapes.error(3108, "Enter a valid email address"), "email", email, "valid", false));
        }
        if (store.findAccount(email) != null) {
            return json(withFields(Shapes.error(3109, "There is already an account for " + email), "email", email, "valid", false));
        }
        return json(withFields(Shapes.ok(), "email", email, "valid", true));
    }

    private Reply checkUsername(Request r) {
        String username = r.text("username");
        // A username is available when it is 2 to 30 letters, digits, underscores or dots and not
        // taken. For example, "ab" passes, while "a" and "jane doe" do not. This call passes -1
        // where updateProfile passes the user's own id.
        boolean available = username != null && username.matches("[A-Za-z0-9_.]{2,30}") && !store.usernameTaken(username, -1);
        return json(withFields(Shapes.ok(), "username", username, "available", available));
    }

    private Reply updateProfile(Request r) {
        // Changes only the profile fields the request names. The username is validated before any
        // field is written, so a rejected username leaves the whole profile unchanged.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String username = r.text("username");
        if (username != null) {
            if (!username.matches("[A-Za-z0-9_.]{2,30}")) {
                return json(Shapes.error(3112, "A username has 2 to 30 letters, digits, dots or underscores"));
            }
            if (store.usernameTaken(username, u.id)) {
                return json(Shapes.error(3112, "The username " + username + " is taken"));
            }
        }
        if (r.has("realName") && r.text("realName") != null) {
            u.name = r.text("realName");
        }
        if (r.has("image") && r.text("image") != null) {
            u.image = r.text("image");
        }
        // description is applied whenever the parameter is present, even when r.p gives null,
        // while realName and image need a non-null value.
        if (r.has("description")) {
            u.bio = r.p("description");
        }
        // An explicit username wins over generateUsername. Generation needs the user to have a
        // name.
        if (username != null) {
            u.username = username;
        } else if (r.flag("generateUsername") && u.name != null) {
            // Lowercases the name and drops everything outside a-z, 0-9 and _, so "Ann-Marie O."
            // becomes "annmarieo". A name with no such characters falls back to "reader" before
            // uniqueUsername is asked for a free variant.
            String base = u.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            u.username = store.uniqueUsername(base.isEmpty() ? "reader" : base, u.id);
        }
        // privateProfile and apEnabled change only when their parameter is present, so a request
        // without them keeps the stored values.
        if (r.has("privateProfile")) {
            u.privateProfile = r.flag("privateProfile");
        }
        if (r.has("apEnabled")) {
            u.apEnabled = r.flag("apEnabled");
        }
        return json(Shapes.userInfo(store, u, false));
    }

    private Reply updateAccount(Request r) {
        // Both email and password are validated before either is written, so a too-short password
        // leaves the email unchanged too.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String email = r.text("email");
        String password = r.p("password");
        if (email != null) {
            User other = store.findAccount(email);
            if (!ContentStore.isEmail(email)) {
                return json(Shapes.error(3108, "Enter a valid email address"));
            }
            // Finding the user's own account for the email is allowed, so resubmitting the current
            // email passes.
            if (other != null && other != u) {
                return json(Shapes.error(3109, "There is already an account for " + email));
            }
        }
        if (password != null && password.length() < passwordMinLength()) {
            return json(Shapes.error(3110, "The password needs at least " + passwordMinLength() + " characters"));
        }
        if (email != null) {
            u.email = email;
        }
        if (password != null) {
            store.setPassword(u, password);
        }
        return json(Shapes.userInfo(store, u, false));
    }

    private Reply updateEmail(Request r) {
        // Sets a new email and marks it unconfirmed. The same checks as sign-up apply, except that
        // the user's own current email is accepted.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String email = r.text("email");
        if (!ContentStore.isEmail(email)) {
            return json(Shapes.error(3108, "Enter a valid email address"));
        }
        User other = store.findAccount(email);
        if (other != null && other != u) {
            return json(Shapes.error(3109, "There is already an account for " + email));
        }
        u.email = email;
        // This is cleared even when the new email equals the old one.
        u.confirmedEmail = false;
        return json(withFields(Shapes.ok(), "result", email));
    }

    private Reply changePassword(Request r) {
        // The current password must match (1102) before the new one's length is checked (3110).
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        if (!store.checkPassword(u, r.p("password"))) {
            return json(Shapes.error(1102, "The current password is not right"));
        }
        String next = r.p("newPassword");
        if (next == null || next.length() < passwordMinLength()) {
            return json(Shapes.error(3110, "The password needs at least " + passwordMinLength() + " characters"));
        }
        store.setPassword(u, next);
        return json(Shapes.ok());
    }

    private Reply requestMagicLink(Request r) {
        // An unknown email, or an account without an email, gives 1107.
        User u = store.findAccount(r.text("email"));
        if (u == null || u.email == null) {
            return json(Shapes.error(1107, "There is no account for that email"));
        }
        // loginWithMagicLink later reads the token from store.magicLinks under the lowercased
        // email.
        store.newMagicLink(u);
        return json(Shapes.ok());
    }

    private Reply loginWithMagicLink(Request r) {
        String email = r.text("email");
        String token = r.text("token");
        User u = store.findAccount(email);
        String expected = email == null ? null : store.magicLinks.get(email.toLowerCase(Locale.ROOT));
        // The account must exist, a link must be stored and the token must equal it. Otherwise the
        // answer is a 1102 login error.
        if (u == null || expected == null || !expected.equals(token)) {
            return json(loginError(1102, "This sign-in link is not valid any more"));
        }
        // The link is removed after a successful sign-in, so each token signs in once.
        store.magicLinks.remove(email.toLowerCase(Locale.ROOT));
        return json(Shapes.userInfo(store, u, false));
    }

    private Reply uploadImage(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // The raw request body is the image, and an empty body is refused. The bytes are stored
        // under a fresh id and served back through the img route of route.
        if (r.body.length == 0) {
            return json(Shapes.error(1100, "No image"));
        }
        String id = store.newId("image");
        store.images.put(id, r.body);
        return json(withFields(Shapes.ok(), "result", baseUrl + "/img/" + id));
    }

    // ---- user state ----

    private Reply getState(Request r) {
        // Returns the user's synced state. With no user or no stored state, userid is 0 or the
        // user's id, revision is 0, and no state field is present.
        User u = viewer(r);
        JsonObject o = Shapes.ok();
        Shapes.put(o, "userid", u == null ? 0L : u.id);
        if (u == null || u.stateData == null) {
            Shapes.put(o, "revision", 0);
            return json(o);
        }
        Shapes.put(o, "revision", u.stateRevision);
        // The state is returned twice over: the revision at top level, and inside state next to
        // data.
        Shapes.put(o, "state", Shapes.obj("revision", u.stateRevision, "data", u.stateData));
        return json(o);
    }

    private Reply putState(Request r) {
        String data = r.p("data");
        JsonElement parsed;
        // Malformed JSON is caught and treated like missing data. Both, and any value that is not
        // an object, answer 1100 with the request's uid.
        try {
            parsed = data == null ? null : JsonParser.parseString(data);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            return json(withFields(Shapes.error(1100, "No state data"), "userid", r.uid()));
        }
        // A put without a known user creates one, so the answer's userid tells a first-launch app
        // which user now holds its state.
        User u = viewerOrNew(r);
        String revision = r.p("revision");
        // An optimistic check that runs only when the server already holds state and the client
        // sent a revision. A client revision below the server's is refused. For example, with the
        // server at 3, sending 2 is refused, while sending 3 is stored and becomes 4.
        if (u.stateData != null && revision != null) {
            try {
                if (Integer.parseInt(revision.trim()) < u.stateRevision) {
                    return json(withFields(Shapes.error(1100, "The state changed on the server; sync first"),
                            "userid", u.id, "revision", u.stateRevision));
                }
            } catch (NumberFormatException ignored) {
                // no usable revision: take the state as it is
            }
        }
        u.stateData = parsed.getAsJsonObject();
        // Each accepted put raises the revision by one, and the new value is returned for the
        // client's next put.
        u.stateRevision++;
        return json(withFields(Shapes.ok(), "userid", u.id, "revision", u.stateRevision));
    }

    // ---- feeds ----

    private Reply updateFeed(Request r) {
        // The stream starts with the user's metadata, then each named section's part in request
        // order.
        User u = viewerOrNew(r);
        List<JsonElement> values = new ArrayList<>();
        values.add(Shapes.userMetadata(store, u));
        // limit defaults to 20. pageKey is the previous page's end index as a decimal string,
        // possibly percent-encoded.
        int limit = r.integer("limit", 20);
        String pageKey = r.text("pageKey");
        int offset = 0;
        if (pageKey != null) {
            try {
                // A negative key is clamped to 0 and an unparsable one restarts at 0; for example,
                // "40" resumes at entry 40.
                offset = Math.max(0, Integer.parseInt(ContentStore.percentDecode(pageKey)));
            } catch (NumberFormatException ignored) {
                offset = 0;
            }
        }
        // The same offset and limit apply to every section in the request. Section headers and
        // sidebars are sent only when no pageKey was given.
        for (String sectionId : r.all("sections", true)) {
            values.addAll(feed(sectionId, u, offset, limit, pageKey == null));
        }
        // With nostream the parts are wrapped in one object's stream array. Otherwise they are
        // sent as newline-separated values.
        if (r.flag("nostream")) {
            return json(withFields(Shapes.ok(), "stream", Shapes.arr(values)));
        }
        return stream(values);
    }

    /** One section's part of a feed stream: its metadata, a page of items, and the end-of-stream marker. */
    private List<JsonObject> feed(String sectionId, User viewer, int offset, int limit, boolean firstPage) {
        // Builds all of a section's entries, then cuts out one page. The first page also carries
        // the section metadata and any community or profile sidebar.
        List<JsonObject> out = new ArrayList<>();
        // k is the store's normalised key of the id. Every path test below uses k, while the
        // answer echoes the id as the app sent it.
        String k = ContentStore.key(sectionId);
        if (firstPage) {
            out.add(Shapes.obj("type", "metadata", "sectionID", sectionId,
                    "section", Shapes.feedSection(store, sectionId, viewer)));
            Section group = store.section(sectionId);
            if (group != null && "community".equals(group.feedType)) {
                out.add(Shapes.communitySidebar(store, group, sectionId));
            }
            User profile = store.profileUser(sectionId);
            if (profile != null) {
                out.add(Shapes.profileSidebar(store, profile, sectionId, viewer));
            }
        }
        List<JsonObject> entries = new ArrayList<>();
        // Notification sections list the viewer's notices. An id ending in /tab/NAME takes NAME as
        // the tab; for example, ".../tab/mentions" gives "mentions". Anonymous and signed-out
        // viewers get no entries.
        if (k.startsWith("flipboard/curator/notifications")) {
            String tab = k.contains("/tab/") ? k.substring(k.lastIndexOf('/') + 1) : null;
            if (viewer != null && !viewer.anonymous) {
                for (Notice n : store.notices(viewer, tab)) {
                    entries.add(Shapes.notice(store, n, sectionId, viewer));
                    // notificationsSeen moves up to the newest notice time over the whole tab,
                    // including notices past this page, and unreadCount reads it.
                    viewer.notificationsSeen = Math.max(viewer.notificationsSeen, n.time);
                }
            }
        } else {
            // A magazine section starts with its cover entry, but only for a viewer who may see it
            // (public, or allowed to post). The cover counts toward paging like any item.
            Magazine m = k.contains("magazine/") ? store.magazine(sectionId) : null;
            if (m != null && (m.isPublic() || (viewer != null && m.canPost(viewer.id)))) {
                entries.add(Shapes.magazineCover(store, m, sectionId, viewer));
            }
            // The coverstories section is built per viewer. Every other section comes from
            // sectionItems, and hidden items are dropped before paging.
            List<Item> items = k.equals("flipboard/coverstories") ? store.coverStoriesFor(viewer) : store.sectionItems(sectionId, viewer);
            for (Item it : items) {
                if (!hiddenFor(viewer, it)) {
                    entries.add(Shapes.item(store, it, sectionId, viewer));
                }
            }
        }
        // For example, with 25 entries, offset 0 and limit 20, end is 20 and more is true. With
        // offset 20, end is 25 and more is false. An offset at or past the end gives an empty
        // page. A negative limit counts as 0.
        int end = Math.min(entries.size(), offset + Math.max(0, limit));
        List<JsonObject> pageItems = offset < end ? entries.subList(offset, end) : Collections.emptyList();
        boolean more = end < entries.size();
        for (int i = 0; i < pageItems.size(); i++) {
            JsonObject item = pageItems.get(i);
            // a hash of what the item shows: the app places again only an item whose id or hashCode changed
            item.addProperty("hashCode", Integer.toHexString(item.toString().hashCode()));
            // Only the last item of a page that has more entries carries nextPageKey, set to the
            // end index, which updateFeed reads back as the offset.
            if (more && i == pageItems.size() - 1) {
                item.addProperty("nextPageKey", String.valueOf(end));
            }
            out.add(item);
        }
        // The end-of-stream marker is always the section's last value. neverLoadMore is set when
        // nothing follows this page. noItemsText appears only when the section has no entries at
        // all, not when just this page is empty.
        JsonObject eos = Shapes.obj("type", "metadata", "sectionID", sectionId, "eos", true);
        if (!more) {
            eos.addProperty("neverLoadMore", true);
        }
        if (entries.isEmpty()) {
            eos.addProperty("noItemsText", "Nothing here yet");
        }
        out.add(eos);
        return out;
    }

    /** An item the viewer reported or hid, or whose source the viewer muted (in the synced state). */
    private static boolean hiddenFor(User viewer, Item it) {
        // An item the viewer reported is hidden whether or not the viewer has synced state. The
        // checks after this one read the synced state or the viewer's blocks.
        if (viewer != null && viewer.flaggedItems.contains(it.id)) {
            return true;
        }
        if (viewer == null || viewer.stateData == null) {
            return false;
        }
        JsonObject data = viewer.stateData;
        // The URL and domain lists are matched case-insensitively by contains.
        if (it.url != null && contains(data.get("hiddenURLs"), it.url)) {
            return true;
        }
        if (it.domain != null && contains(data.get("mutedSourceDomains"), it.domain)) {
            return true;
        }
        if (viewer.blocked.contains(it.flippedBy)) {
            return true;
        }
        JsonElement muted = data.get("mutedAuthors");
        // mutedAuthors is a list of objects. An object whose authorID, read as a string, equals
        // the flipper's id hides that flip; original stories are not affected.
        if (it.isFlip() && muted != null && muted.isJsonArray()) {
            for (JsonElement e : muted.getAsJsonArray()) {
                if (e.isJsonObject() && e.getAsJsonObject().has("authorID")
                        && String.valueOf(it.flippedBy).equals(e.getAsJsonObject().get("authorID").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(JsonElement array, String value) {
        // A missing or non-array value holds nothing. Object elements are skipped, and primitive
        // elements are compared ignoring case.
        if (array == null || !array.isJsonArray()) {
            return false;
        }
        for (JsonElement e : array.getAsJsonArray()) {
            if (e.isJsonPrimitive() && value.equalsIgnoreCase(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    // ---- search ----

    private static final String[] CATEGORIES = {"topic", "magazine", "profile", "story"};
    /**
     * The four store categories and their titles; these are the only keys searchCategory answers
     * for. The order of the array above is the order of the flat and grouped results.
     */
    private static final Map<String, String> CATEGORY_TITLES = Map.of(
            "topic", "Topics", "magazine", "Magazines", "profile", "Profiles", "story", "Stories");

    private Reply search(Request r) {
        // The query is trimmed. An empty query makes searchCategory return nothing, so every form
        // of the answer is empty.
        String q = r.p("q") == null ? "" : r.p("q").trim();
        User viewer = viewer(r);
        String seeMore = r.text("see_more");
        List<String> categories = r.all("categories", true);
        boolean nostream = r.flag("nostream");
        // aggregate stays null unless the request names aggregate_result_count. When set, it caps
        // the flat list or each group.
        Integer aggregate = r.has("aggregate_result_count") ? r.integer("aggregate_result_count", 5) : null;

        // Flat mode: with no see_more and no categories, all four categories are searched in order
        // and concatenated. For example, 12 matches with aggregate 5 keep the first 5, so topics
        // come first.
        if (seeMore == null && categories.isEmpty()) {
            // a flat list of matching results
            List<JsonObject> flat = new ArrayList<>();
            for (String c : CATEGORIES) {
                flat.addAll(searchCategory(c, q, viewer));
            }
            if (aggregate != null && flat.size() > aggregate) {
                flat = flat.subList(0, aggregate);
            }
            return nostream ? json(withFields(Shapes.ok(), "stream", Shapes.arr(flat))) : stream(flat);
        }
        // Streamed autosuggest gives one object with up to 4 topics, 4 magazines and 4 profiles.
        // With nostream the same name goes through the grouped path below, where categoriesFor
        // expands it to those three categories.
        if (!nostream && categories.contains("autosuggest")) {
            List<JsonObject> suggestions = new ArrayList<>();
            for (String c : new String[]{"topic", "magazine", "profile"}) {
                List<JsonObject> found = searchCategory(c, q, viewer);
                suggestions.addAll(found.subList(0, Math.min(4, found.size())));
            }
            return stream(List.of(withFields(Shapes.ok(), "searchResultItems", Shapes.arr(suggestions))));
        }
        List<String> wanted = new ArrayList<>();
        // see_more takes precedence over categories and names a single category or group to show
        // in full.
        if (seeMore != null) {
            wanted.addAll(categoriesFor(seeMore));
        } else {
            for (String c : categories) {
                wanted.addAll(categoriesFor(c));
            }
        }
        // see_more shows every match. Otherwise each group holds aggregate results, or 5 when
        // aggregate is absent.
        int perCategory = seeMore != null ? Integer.MAX_VALUE : aggregate != null ? aggregate : 5;
        List<JsonObject> groups = new ArrayList<>();
        // The LinkedHashSet drops repeats but keeps first-seen order. For example, categories
        // "medium2" and "topics" give topic, magazine, profile and story, with topic once.
        for (String c : new LinkedHashSet<>(wanted)) {
            List<JsonObject> found = searchCategory(c, q, viewer);
            JsonObject group = Shapes.obj("category", c, "categoryTitle", CATEGORY_TITLES.get(c));
            // A truncated group carries moreResult, set to the category's title.
            if (found.size() > perCategory) {
                found = found.subList(0, perCategory);
                Shapes.put(group, "moreResult", CATEGORY_TITLES.get(c));
            }
            Shapes.put(group, "searchResultItems", Shapes.arr(found));
            groups.add(group);
        }
        if (nostream) {
            return json(withFields(Shapes.ok(), "stream", Shapes.arr(groups)));
        }
        // In streamed mode each group becomes its own ok object, with the group's fields copied in
        // beside the ok fields.
        List<JsonObject> responses = new ArrayList<>();
        for (JsonObject g : groups) {
            JsonObject response = Shapes.ok();
            for (Map.Entry<String, JsonElement> e : g.entrySet()) {
                response.add(e.getKey(), e.getValue());
            }
            responses.add(response);
        }
        return stream(responses);
    }

    /** The store's categories a category name, title or group ("medium2", "vertical", "autosuggest") stands for. */
    private static List<String> categoriesFor(String name) {
        // Names are trimmed and lowercased first. Group names expand to several categories; any
        // other name matches a category key or title ignoring case, so "Magazine" gives magazine.
        // An unknown name gives all four.
        String n = name.trim().toLowerCase(Locale.ROOT);
        switch (n) {
            case "medium2":
            case "medium":
            case "all":
                return List.of(CATEGORIES);
            case "autosuggest":
                return List.of("topic", "magazine", "profile");
            case "vertical":
            case "topics":
                return List.of("topic");
            case "magazines":
                return List.of("magazine");
            case "profiles":
            case "people":
                return List.of("profile");
            case "stories":
            case "items":
                return List.of("story");
            default:
                for (String c : CATEGORIES) {
                    if (c.equals(n) || CATEGORY_TITLES.get(c).equalsIgnoreCase(n)) {
                        return List.of(c);
                    }
                }
                return List.of(CATEGORIES);
        }
    }

    /**
     * Each category has a fixed score: topics 1.0, magazines 0.8, profiles 0.6 and stories 0.4.
     * Results keep the store's iteration order.
     */
    private List<JsonObject> searchCategory(String category, String q, User viewer) {
        List<JsonObject> out = new ArrayList<>();
        if (q.isEmpty()) {
            return out;
        }
        String title = CATEGORY_TITLES.get(category);
        switch (category) {
            case "topic":
                for (Section s : store.sections.values()) {
                    if (ContentStore.matches(q, s.title, s.description)) {
                        // The follower label is singular only for exactly one: 1 gives "1
                        // follower", and 0 or 2 give "0 followers" or "2 followers".
                        int followers = store.sectionFollowers(s.id);
                        out.add(Shapes.searchResult(category, title, 1.0f, s.id, s.feedType, s.title, s.description,
                                s.image, followers + (followers == 1 ? " follower" : " followers"), null, null));
                    }
                }
                break;
            case "magazine":
                for (Magazine m : store.magazines.values()) {
                    User owner = store.user(m.owner);
                    // A magazine is found only if the viewer may see it (public, or the viewer may
                    // post to it). Its title, description and owner's display name are all
                    // searched.
                    boolean visible = m.isPublic() || (viewer != null && m.canPost(viewer.id));
                    if (visible && ContentStore.matches(q, m.title, m.description, owner == null ? null : owner.displayName())) {
                        // The shaped magazine is used only for its imageURL.
                        JsonObject shaped = Shapes.magazine(store, m);
                        out.add(Shapes.searchResult(category, title, 0.8f, m.remoteId(), "magazine", m.title, m.description,
                                shaped.has("imageURL") ? shaped.get("imageURL").getAsString() : null,
                                m.flips.size() + " stories", String.valueOf(m.owner), owner == null ? null : owner.displayName()));
                    }
                }
                break;
            case "profile":
                // Anonymous users and users the viewer blocked are never returned. Both the name
                // and the username are searched.
                for (User u : store.users.values()) {
                    if (!u.anonymous && (viewer == null || !viewer.blocked.contains(u.id))
                            && ContentStore.matches(q, u.name, u.username)) {
                        int followers = store.userFollowers(u.id);
                        out.add(Shapes.searchResult(category, title, 0.6f, u.profileId(), "profile", u.displayName(), u.bio,
                                u.image, followers + (followers == 1 ? " follower" : " followers"), String.valueOf(u.id), null));
                    }
                }
                break;
            default:
                // The default branch serves the story category and searches only original items,
                // never flips, by title and text.
                for (Item it : store.items.values()) {
                    if (!it.isFlip() && ContentStore.matches(q, it.title, it.text)) {
                        out.add(Shapes.searchResult("story", CATEGORY_TITLES.get("story"), 0.4f, it.id, "story", it.title, it.text,
                                it.image, it.domain, null, it.author));
                    }
                }
                break;
        }
        return out;
    }

    // ---- likes, comments, shares, flips ----

    private Reply like(Request r, boolean liked) {
        // Needs a signed-in user and an oid, and records or removes the like through store.like.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String oid = r.text("oid");
        if (oid == null) {
            return json(Shapes.error(1100, "No item"));
        }
        store.like(oid, u.id, liked);
        return json(Shapes.ok());
    }

    private Reply commentary(Request r, boolean likes, boolean comments, boolean shares) {
        // One entry per oid parameter. The three flags choose whether likes, comments and shares
        // are filled in for each.
        User viewer = viewer(r);
        JsonArray items = new JsonArray();
        for (String oid : r.all("oid", false)) {
            items.add(Shapes.commentaryItem(store, oid, viewer, likes, comments, shares));
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply comments(Request r) {
        User viewer = viewer(r);
        // limit defaults to 50, and pageKey is the index to resume from. The same offset applies
        // to every oid in the request.
        int limit = r.integer("limit", 50);
        String parent = r.text("parent");
        int offset = 0;
        if (r.text("pageKey") != null) {
            try {
                offset = Integer.parseInt(r.text("pageKey"));
            } catch (NumberFormatException ignored) {
                offset = 0;
            }
        }
        JsonArray items = new JsonArray();
        for (String oid : r.all("oid", false)) {
            List<Comment> all = store.commentsOn(oid, parent, viewer);
            // Math.max(1, limit) means a limit of 0 or below still returns one comment. For
            // example, with 120 comments and no pageKey, the first 50 are returned with
            // commentsPageKey "50".
            int end = Math.min(all.size(), offset + Math.max(1, limit));
            JsonArray commentary = new JsonArray();
            for (Comment c : all.subList(Math.min(offset, end), end)) {
                JsonObject shaped = Shapes.comment(store, c, viewer, true);
                // Shapes.comment can return null for a comment, which is then skipped; the page
                // may hold fewer than limit entries while the page key still advances by the full
                // count.
                if (shaped != null) {
                    commentary.add(shaped);
                }
            }
            JsonObject item = Shapes.obj("id", oid, "commentCount", store.commentCount(oid), "commentary", commentary);
            if (end < all.size()) {
                item.addProperty("commentsPageKey", String.valueOf(end));
            }
            items.add(item);
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply commentById(Request r) {
        User viewer = viewer(r);
        JsonArray items = new JsonArray();
        // Unknown comment ids are skipped. Each entry is keyed by the comment's item id, not by
        // the comment id.
        for (String id : r.all("oid", false)) {
            Comment c = store.comments.get(id);
            if (c == null) {
                continue;
            }
            JsonObject shaped = Shapes.comment(store, c, viewer, true);
            JsonArray commentary = new JsonArray();
            if (shaped != null) {
                commentary.add(shaped);
            }
            items.add(Shapes.obj("id", c.itemId, "commentCount", store.commentCount(c.itemId), "commentary", commentary));
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply reply(Request r) {
        // Posts a comment, or a reply when parent is given. The parent must exist and belong to
        // the same item, or the request is refused.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String oid = r.text("oid");
        String text = r.text("text");
        if (oid == null || text == null) {
            return json(Shapes.error(1100, "A comment needs an item and some text"));
        }
        String parent = r.text("parent");
        if (parent != null) {
            Comment p = store.comments.get(parent);
            if (p == null || !p.itemId.equals(oid)) {
                return json(Shapes.error(1100, "The comment you reply to is gone"));
            }
        }
        Comment c = store.addComment(oid, u.id, text, parent);
        // The link parameters are attached to the comment after it is created.
        c.mentionLinks.addAll(r.all("link", false));
        // The new comment's id and action appear both at top level and inside result.
        JsonObject result = Shapes.obj("id", c.id, "text", c.text, "parentCommentId", c.parentId, "action", "posted");
        return json(withFields(Shapes.ok(), "id", c.id, "action", "posted", "result", result));
    }

    private Reply replyRemove(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // removeComment decides who may remove which comment. Its false becomes a 1100 error.
        if (!store.removeComment(r.text("oid"), r.text("target"), u.id)) {
            return json(Shapes.error(1100, "That comment can't be removed"));
        }
        return json(withFields(Shapes.ok(), "result", new JsonObject()));
    }

    private Reply share(Request r) {
        // A request with a service parameter and an oid records a share, which needs sign-in.
        // Without service, the call only reports the item's share count.
        String oid = r.text("oid");
        User u = account(r);
        if (r.has("service") && oid != null) {
            // the hand-built share call: the user shared the item
            if (u == null) {
                return json(notSignedIn());
            }
            store.share(oid, u.id);
        }
        if (oid == null) {
            return json(Shapes.error(1100, "No item"));
        }
        return json(withFields(Shapes.ok(), "result",
                Shapes.obj("oid", oid, "shareCount", store.sharesOf(oid).size())));
    }

    private Reply flip(Request r) {
        // The checks run in order: signed in, target magazine exists, user may post to it,
        // something to flip. The source is either a stored item found by its social id or a bare
        // url; only when both are missing is the request refused.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        if (m == null) {
            return json(Shapes.error(1100, "Choose a magazine to flip into"));
        }
        if (!m.canPost(u.id)) {
            return json(Shapes.error(1100, "You can't add stories to " + m.title));
        }
        Item original = store.itemBySocialId(r.text("oid"));
        String url = r.text("url");
        if (original == null && url == null) {
            return json(Shapes.error(1100, "Nothing to flip"));
        }
        Item flip = store.flip(m, original, url, u.id, r.p("text"), ContentStore.now());
        return json(withFields(Shapes.ok(), "result", flip.id));
    }

    private Reply removeFlip(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        // oid is tried first. Failing that, the first flip in the magazine whose url equals the
        // url parameter is used.
        Item it = store.items.get(r.text("oid"));
        if (it == null && r.text("url") != null && m != null) {
            for (String id : m.flips) {
                Item candidate = store.items.get(id);
                if (candidate != null && r.text("url").equals(candidate.url)) {
                    it = candidate;
                    break;
                }
            }
        }
        // The item must be one of this magazine's flips. The magazine's owner, or the user who
        // flipped the item, may remove it.
        if (m == null || it == null || !m.flips.contains(it.id)) {
            return json(Shapes.error(1100, "That story is not in the magazine"));
        }
        if (m.owner != u.id && it.flippedBy != u.id) {
            return json(Shapes.error(1100, "You can't remove that story"));
        }
        m.flips.remove(it.id);
        // The flip item itself is deleted from the store, not just unlinked. A pin on it is
        // cleared so the magazine does not point at a missing item.
        store.items.remove(it.id);
        if (it.id.equals(m.pinnedItemId)) {
            m.pinnedItemId = null;
        }
        return json(Shapes.ok());
    }

    private Reply bookmark(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String oid = r.text("oid");
        if (oid == null) {
            return json(Shapes.error(1100, "No item"));
        }
        // DELETE removes the bookmark, and any other method adds it.
        if (r.method.equals("DELETE")) {
            u.bookmarks.remove(oid);
        } else {
            u.bookmarks.add(oid);
        }
        return json(Shapes.ok());
    }

    /** A report of an item (not of a comment or a user): the reporter is no longer shown the item. */
    private Reply flagItem(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // A report that names a comment changes nothing but is still answered ok. An item report
        // adds the item to flaggedItems, which hiddenFor reads.
        if (r.text("oid") != null && r.text("commentid") == null) {
            u.flaggedItems.add(r.text("oid"));
        }
        return json(Shapes.ok());
    }

    private Reply markRead(Request r, boolean read) {
        // Uses viewer rather than account, so an anonymous user can mark items read; only a
        // request with no known user is refused.
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        for (String oid : r.all("oid", false)) {
            if (read) {
                u.readItems.add(oid);
            } else {
                u.readItems.remove(oid);
            }
        }
        return json(Shapes.ok());
    }

    // ---- people ----

    private List<User> usersOf(List<String> ids) {
        // Ids are parsed as user ids. Non-numeric ids, unknown users and anonymous users are
        // skipped; for example, ["7", "abc"] gives user 7 alone, if user 7 exists and is not
        // anonymous.
        List<User> out = new ArrayList<>();
        for (String id : ids) {
            try {
                User u = store.user(Long.parseLong(id));
                if (u != null && !u.anonymous) {
                    out.add(u);
                }
            } catch (NumberFormatException ignored) {
                // not one of this server's users
            }
        }
        return out;
    }

    private Reply followUsers(Request r, boolean follow) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // A user's own id is skipped. putIfAbsent keeps the first follow time when the same user
        // is followed again.
        for (User other : usersOf(r.all("serviceUserid", true))) {
            if (other.id == u.id) {
                continue;
            }
            if (follow) {
                u.following.putIfAbsent(other.id, ContentStore.now());
            } else {
                u.following.remove(other.id);
            }
        }
        return json(Shapes.ok());
    }

    private Reply followers(Request r) {
        // Only the first listed user's followers are returned. Anonymous followers are left out.
        List<User> target = usersOf(r.all("serviceUserid", true));
        JsonArray items = new JsonArray();
        if (!target.isEmpty()) {
            long id = target.get(0).id;
            for (User u : store.users.values()) {
                if (u.following.containsKey(id) && !u.anonymous) {
                    items.add(Shapes.userLink(u));
                }
            }
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply suggestedFollows(Request r, List<String> emailHashes) {
        // Lists every non-anonymous user who is not the viewer, not followed and not blocked. With
        // email hashes, only users whose stored email matches one of them are kept.
        User u = viewer(r);
        JsonArray items = new JsonArray();
        for (User other : store.users.values()) {
            if (other.anonymous || (u != null && (other.id == u.id || u.following.containsKey(other.id) || u.blocked.contains(other.id)))) {
                continue;
            }
            if (emailHashes != null && (other.email == null
                    || !emailHashes.contains(sha1(other.email.toLowerCase(Locale.ROOT) + "friend")))) {
                continue;
            }
            items.add(Shapes.userLink(other));
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private static String sha1(String s) {
        try {
            // Gives 40 lowercase hex characters, two per digest byte. Every Java platform must
            // provide SHA-1, so the catch below does not run in practice.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply block(Request r, boolean block) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // Blocking someone also ends following them. Unblocking leaves following unchanged. The
        // answer's items list is always empty.
        for (User other : usersOf(r.all("serviceUserid", true))) {
            if (other.id == u.id) {
                continue;
            }
            if (block) {
                u.blocked.add(other.id);
                u.following.remove(other.id);
            } else {
                u.blocked.remove(other.id);
            }
        }
        return json(withFields(Shapes.ok(), "items", new JsonArray()));
    }

    private Reply blocks(Request r) {
        // A signed-out request, or one naming a service other than the app's own, gets an empty
        // list.
        User u = account(r);
        JsonArray items = new JsonArray();
        String service = r.text("service");
        // only the app's own service's blocks are kept here (none from other services)
        if (u != null && (service == null || ContentStore.SERVICE.equals(service))) {
            for (Long id : u.blocked) {
                User other = store.user(id);
                if (other != null) {
                    items.add(Shapes.userLink(other));
                }
            }
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    /** Joins ([join] true) or leaves the community group named by "target", then lists the user's communities. */
    private Reply communities(Request r, Boolean join) {
        // A join of null only lists the user's communities. Joining or leaving needs target to
        // name a section of feed type community. Membership is kept by the store's normalised key.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String target = r.text("target");
        if (join != null) {
            Section group = target == null ? null : store.section(target);
            if (group == null || !"community".equals(group.feedType)) {
                return json(Shapes.error(1100, "No such group"));
            }
            if (join) {
                u.communities.add(ContentStore.key(target));
            } else {
                u.communities.remove(ContentStore.key(target));
            }
        }
        JsonArray groups = new JsonArray();
        // The list is built by walking the store's sections, so a joined key with no matching
        // section is not shown.
        for (Section s : store.sections.values()) {
            if (u.communities.contains(ContentStore.key(s.id))) {
                groups.add(Shapes.obj("remoteid", s.id, "magazineTarget", s.id, "title", s.title,
                        "feedType", s.feedType, "service", ContentStore.SERVICE));
            }
        }
        return json(withFields(Shapes.ok(), "communities", groups));
    }

    /** The members of the community group "target"; with filter "experts", those the group marks as experts. */
    private Reply communityMembers(Request r) {
        // Without a target the key is "", which no membership matches. The experts filter needs
        // the group to exist; otherwise it matches nobody.
        String k = r.text("target") == null ? "" : ContentStore.key(r.text("target"));
        Section group = store.section(r.text("target"));
        boolean experts = "experts".equals(r.text("filter"));
        JsonArray members = new JsonArray();
        for (User u : store.users.values()) {
            if (u.communities.contains(k) && (!experts || (group != null && group.experts.contains(u.id)))) {
                members.add(Shapes.userLink(u));
            }
        }
        return json(withFields(Shapes.ok(), "contributors", members));
    }

    /** The lists of the "my lists" page; pageKey "local" gives the local TV stations, the nearest (rank 1) first. */
    private Reply thanksLists(Request r) {
        // Only pageKey "local" gives items: every localtv section, ranked 1, 2, 3 in the sections
        // map's iteration order. Any other key gives an empty list.
        JsonArray items = new JsonArray();
        if ("local".equals(r.text("pageKey"))) {
            int rank = 1;
            for (Section s : store.sections.values()) {
                if ("localtv".equals(s.feedType)) {
                    items.add(withFields(Shapes.topicLink(s), "proximityRank", rank++));
                }
            }
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    // ---- links, images, notifications ----

    private Reply shortenUrl(Request r) {
        String url = r.text("url");
        if (url == null) {
            return json(Shapes.error(1100, "No link"));
        }
        // result and link both carry the short URL, which route answers under /s/.
        String shortUrl = store.shorten(baseUrl, url);
        return json(withFields(Shapes.ok(), "result", shortUrl, "link", shortUrl));
    }

    private Reply shortenSection(Request r) {
        String sectionId = r.text("sectionid");
        if (sectionId == null) {
            return json(Shapes.error(1100, "No section"));
        }
        // The long target is this server's /section/ path with the id URL-encoded; lengthenUrl
        // recognises the prefix.
        String target = baseUrl + "/section/" + URLEncoder.encode(sectionId, StandardCharsets.UTF_8);
        if ("inviteToContribute".equals(r.text("createAction"))) {
            User u = account(r);
            Magazine m = store.magazine(sectionId);
            // An invite link may be made by the owner, or by a contributor who may post when the
            // magazine lets contributors invite.
            if (u == null || m == null || !(m.owner == u.id || (m.contributorsCanInvite && m.canPost(u.id)))) {
                return json(Shapes.error(1100, "You can't invite people to this magazine"));
            }
            // The token joins a store id with the hex bits of a random double. invites maps it to
            // the magazine, and acceptInvite checks it there.
            String token = store.newId("invite") + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            invites.put(token, m.id);
            target = target + "?inviteToken=" + token;
        }
        String shortUrl = store.shorten(baseUrl, target);
        // Here result is the short URL while link is the long target, which carries the invite
        // token when one was made.
        return json(withFields(Shapes.ok(), "result", shortUrl, "link", target));
    }

    private Reply lengthenUrl(Request r) {
        String url = r.text("url");
        // The url must be one this server shortened. The type is section for this server's
        // /section/ targets, item when it equals a stored item's url, and otherwise url.
        String target = store.lengthen(url);
        if (target == null) {
            return json(Shapes.error(1100, "Unknown link"));
        }
        String type = "url";
        if (target.startsWith(baseUrl + "/section/")) {
            type = "section";
        } else {
            for (Item it : store.items.values()) {
                if (target.equals(it.url)) {
                    type = "item";
                    break;
                }
            }
        }
        return json(withFields(Shapes.ok(), "result", Shapes.obj("url", target, "link", target, "type", type)));
    }

    // ---- other services' accounts ----

    private Reply removeService(Request r) {
        String service = r.p("service");
        // The app's own service cannot be removed. For other services, a signed-out request still
        // succeeds but changes nothing.
        if ("flipboard".equals(service)) {
            return json(Shapes.error(1100, "The app's own account can't be removed"));
        }
        User u = account(r);
        if (u != null) {
            // Each stored service account is expected to have a service field; one without it
            // throws, and serve answers 500.
            u.serviceAccounts.removeIf(a -> a.get("service").getAsString().equals(service));
        }
        return json(Shapes.ok());
    }

    /** A fediverse host is known when the store has an instance of [service] by that name. */
    private Reply verifyHost(Request r, String service) {
        // The host is trimmed and lowercased before lookup, so " Mastodon.Social " checks
        // "mastodon.social" among the store's instances of that service.
        String host = r.p("host") == null ? "" : r.p("host").trim().toLowerCase(Locale.ROOT);
        if (store.instances.getOrDefault(service, Collections.emptySet()).contains(host)) {
            return json(Shapes.ok());
        }
        // a refusal as the app's client reads it: an unsuccessful result whose code is 404
        return json(withFields(Shapes.error(1100, "No " + service + " instance at " + host), "code", 404));
    }

    /** A plain placeholder picture for a seed image: one solid colour, told apart by [name]. */
    private static byte[] placeholderPng(String name) {
        // Always 320 by 200. The hue is the low 8 bits of the name's hash over 256; for example, a
        // low byte of 128 gives hue 0.5. The same name therefore always gets the same colour, at
        // saturation and brightness 0.45.
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.45f, 0.45f));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to a memory stream does not do I/O, so the IOException is turned into an
            // unchecked one instead of being declared.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The lists of the user's connected account on the service that the page key names ("getMyLists?service=ID"). */
    private Reply serviceLists(Request r) {
        User u = account(r);
        String pageKey = r.p("pageKey") == null ? "" : r.p("pageKey");
        // The service is everything after "service=" in the page key; "getMyLists?service=42"
        // gives "42". A key without it gives "", which matches no account.
        String service = pageKey.contains("service=") ? pageKey.substring(pageKey.indexOf("service=") + 8) : "";
        JsonArray items = new JsonArray();
        // Only the signed-in user's connected accounts for that service are read. Each list
        // becomes one feed entry of feed type list.
        for (JsonObject a : u == null ? Collections.<JsonObject>emptyList() : u.serviceAccounts) {
            if (a.get("service").getAsString().equals(service)) {
                for (JsonElement e : a.getAsJsonArray("lists")) {
                    JsonObject list = e.getAsJsonObject();
                    items.add(Shapes.obj("type", "feed", "title", list.get("title").getAsString(),
                            "remoteid", list.get("remoteid").getAsString(), "service", service, "feedType", "list"));
                }
            }
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply registerPush(Request r, boolean register) {
        // Uses viewer, so an anonymous user can register. Registering the same id again, or
        // unregistering an unknown one, still answers ok.
        User u = viewer(r);
        String id = r.text("registrationId");
        if (u == null || id == null) {
            return json(Shapes.error(1100, "No user or registration id"));
        }
        if (register) {
            u.pushRegistrations.add(id);
        } else {
            u.pushRegistrations.remove(id);
        }
        return json(Shapes.ok());
    }

    private Reply unreadCount(Request r) {
        User u = account(r);
        JsonObject results = new JsonObject();
        // The single count is filed under the store's notification group name. A signed-out
        // request gets 0.
        results.addProperty(ContentStore.NOTIFICATION_GROUP, u == null ? 0 : store.unreadNotices(u));
        return json(withFields(Shapes.ok(), "results", results));
    }

    private Reply reserveUrl() {
        // Reserves an image id by storing zero bytes, which storeImage requires. Until something
        // is stored, /img/ID answers 200 with an empty body.
        String id = store.newId("image");
        store.images.put(id, new byte[0]);
        return json(withFields(Shapes.ok(), "result", baseUrl + "/img/" + id));
    }

    private Reply storeImage(Request r) {
        String reserved = r.text("reserved");
        // The id is the last path segment of the reserved URL, so ".../img/ID" gives ID. The id
        // must already be in images, and the body must not be empty.
        String id = reserved == null ? null : reserved.substring(reserved.lastIndexOf('/') + 1);
        if (id == null || !store.images.containsKey(id)) {
            return json(Shapes.error(1100, "Reserve an image URL first"));
        }
        if (r.body.length == 0) {
            return json(Shapes.error(1100, "No image"));
        }
        store.images.put(id, r.body);
        return json(withFields(Shapes.ok(), "result", baseUrl + "/img/" + id));
    }

    private Reply flipus(Request r) {
        // Previews a link from stored original stories with exactly that url. flus.ok says whether
        // one was found; an unknown url gets a flip carrying only the url.
        String url = r.text("url");
        if (url == null) {
            return json(Shapes.error(1100, "No link"));
        }
        Item known = null;
        for (Item it : store.items.values()) {
            if (!it.isFlip() && url.equals(it.url)) {
                known = it;
                break;
            }
        }
        JsonObject flip = Shapes.obj("url", url);
        if (known != null) {
            Shapes.put(flip, "title", known.title);
            Shapes.put(flip, "description", known.text);
            Shapes.put(flip, "author", known.author);
            Shapes.put(flip, "publisherName", known.domain);
            Shapes.put(flip, "image", known.image);
        }
        return json(Shapes.obj("flus", Shapes.obj("url", url, "ok", known != null), "flip", flip));
    }

    // ---- magazines ----

    private Reply createMagazine(Request r) {
        // The title is required and limited to MAX_TITLE_CHARS. The description is trimmed. Only
        // "private", ignoring case, makes a private magazine; any other value is public.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String title = r.text("title");
        if (title == null || title.length() > ContentStore.MAX_TITLE_CHARS) {
            return json(Shapes.error(1100, "A magazine needs a title of at most " + ContentStore.MAX_TITLE_CHARS + " characters"));
        }
        Magazine m = new Magazine();
        m.id = store.newId("mag");
        m.owner = u.id;
        m.title = title;
        m.description = r.p("description") == null ? "" : r.p("description").trim();
        m.visibility = "private".equalsIgnoreCase(r.text("magazineVisibility")) ? "private" : "public";
        m.created = ContentStore.now();
        store.magazines.put(m.id, m);
        // A new magazine goes to the end of the owner's order, which moveMagazine reorders.
        u.magazineOrder.add(m.id);
        return json(withFields(Shapes.ok(), "magazine", Shapes.magazine(store, m)));
    }

    private Reply editMagazine(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        if (m == null) {
            return json(Shapes.error(1100, "No such magazine"));
        }
        if (m.owner != u.id) {
            return json(Shapes.error(1100, "Only the owner can edit " + m.title));
        }
        // Edits come as parallel key and value lists paired by position, and a missing value
        // counts as "". For example, keys [title, description] with values [News] set the title to
        // "News" and clear the description. Unknown keys are ignored, and edits before a rejected
        // title have already been applied.
        List<String> keys = r.params.getOrDefault("key", Collections.emptyList());
        List<String> values = r.params.getOrDefault("value", Collections.emptyList());
        for (int i = 0; i < keys.size(); i++) {
            String value = i < values.size() ? values.get(i) : "";
            switch (keys.get(i)) {
                case "title":
                    if (value.trim().isEmpty() || value.length() > ContentStore.MAX_TITLE_CHARS) {
                        return json(Shapes.error(1100, "A magazine needs a title of at most " + ContentStore.MAX_TITLE_CHARS + " characters"));
                    }
                    m.title = value.trim();
                    break;
                case "description":
                    m.description = value;
                    break;
                case "magazineVisibility":
                    m.visibility = "private".equalsIgnoreCase(value) ? "private" : "public";
                    break;
                case "magazineContributorsCanInviteOthers":
                    m.contributorsCanInvite = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "magazinePinnedItem":
                    // A pinned item must be one of the magazine's flips; any other value, or "",
                    // clears the pin.
                    m.pinnedItemId = value.isEmpty() || !m.flips.contains(value) ? null : value;
                    break;
                case "coverItemId":
                    m.coverItemId = value.isEmpty() ? null : value;
                    // Clearing the cover item also clears the magazine's image.
                    if (value.isEmpty()) {
                        m.image = null;
                    }
                    break;
                case "imageURL":
                    m.image = value.isEmpty() ? null : value;
                    break;
                default:
                    break;
            }
        }
        return json(Shapes.ok());
    }

    private Reply destroyMagazine(Request r) {
        // Only the owner may delete. The magazine's flip items are deleted with it, it leaves the
        // owner's order, and every user's carousel favourites drop it by normalised key.
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        if (m == null || m.owner != u.id) {
            return json(Shapes.error(1100, "You can't delete that magazine"));
        }
        for (String id : m.flips) {
            store.items.remove(id);
        }
        store.magazines.remove(m.id);
        u.magazineOrder.remove(m.id);
        for (User other : store.users.values()) {
            other.favorites.removeIf(f -> ContentStore.key(f).equals(ContentStore.key(m.remoteId())));
        }
        return json(Shapes.ok());
    }

    private Reply magazines(Request r) {
        User viewer = viewer(r);
        String ownerId = r.text("ownerid");
        // Without ownerid the viewer's own magazines are listed. ownerid must name a non-anonymous
        // user; otherwise the list is empty.
        User owner = ownerId == null ? viewer : usersOf(List.of(ownerId)).stream().findFirst().orElse(null);
        JsonArray list = owner == null ? new JsonArray() : Shapes.ownMagazines(store, owner, viewer);
        return json(withFields(Shapes.ok(), "magazines", list));
    }

    private Reply contributorMagazines(Request r) {
        User viewer = viewer(r);
        // The contributor defaults to the viewer, or 0 without one; an unparsable contributorid
        // also gives 0. Only magazines the viewer may see are listed.
        String id = r.text("contributorid");
        long contributor = viewer == null ? 0 : viewer.id;
        if (id != null) {
            try {
                contributor = Long.parseLong(id);
            } catch (NumberFormatException ignored) {
                contributor = 0;
            }
        }
        JsonArray list = new JsonArray();
        for (Magazine m : store.magazines.values()) {
            if (m.contributors.contains(contributor) && (m.isPublic() || (viewer != null && m.canPost(viewer.id)))) {
                list.add(Shapes.magazine(store, m));
            }
        }
        return json(withFields(Shapes.ok(), "magazines", list));
    }

    private Reply contributors(Request r) {
        User viewer = viewer(r);
        // sectionid takes precedence over target.
        Magazine m = store.magazine(r.text("sectionid") != null ? r.text("sectionid") : r.text("target"));
        if (m == null) {
            return json(Shapes.error(1100, "No such magazine"));
        }
        // the owner is not listed: the magazine's cover item names the owner
        JsonArray list = new JsonArray();
        for (Long id : m.contributors) {
            User u = store.user(id);
            if (u == null) {
                continue;
            }
            JsonObject c = Shapes.activity("contributor", "contributor-" + m.id + "-" + u.id, u, m.created);
            // canDelete is true only for a viewer who owns the magazine, and never for the owner's
            // own entry.
            Shapes.put(c, "canDelete", viewer != null && viewer.id == m.owner && u.id != m.owner);
            list.add(c);
        }
        return json(withFields(Shapes.ok(), "contributors", list));
    }

    private Reply removeContributor(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        long contributor;
        // A missing or non-numeric contributorid throws and is answered 1100, because
        // Long.parseLong(null) also throws NumberFormatException.
        try {
            contributor = Long.parseLong(r.text("contributorid"));
        } catch (RuntimeException e) {
            return json(Shapes.error(1100, "No contributor"));
        }
        // The owner may remove any contributor, and a contributor may remove themselves. Nobody
        // else may remove anyone.
        if (m == null || !m.contributors.contains(contributor) || (m.owner != u.id && contributor != u.id)) {
            return json(Shapes.error(1100, "You can't remove that contributor"));
        }
        m.contributors.remove(contributor);
        return json(Shapes.ok());
    }

    private Reply acceptInvite(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine m = store.magazine(r.text("target"));
        String token = r.text("inviteToken");
        // The token must map to this magazine in invites. It is not removed on use, so the same
        // link can be accepted by several users.
        if (m == null || token == null || !m.id.equals(invites.get(token))) {
            return json(Shapes.error(1100, "This invitation is not valid"));
        }
        // An owner accepting their own invite changes nothing but still succeeds.
        if (m.owner != u.id) {
            m.contributors.add(u.id);
        }
        return json(Shapes.ok());
    }

    private Reply moveMagazine(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Magazine moved = store.magazine(r.text("moveId"));
        Magazine anchor = store.magazine(r.text("anchorId"));
        if (moved == null || !u.magazineOrder.contains(moved.id)) {
            return json(Shapes.error(1100, "Not one of your magazines"));
        }
        // Removing first matters because the anchor's index is read from the shortened list. With
        // [a, b, c], moving c after a gives [a, b], then index 0, then [a, c, b]. A missing anchor
        // gives -1, so the magazine moves to the front.
        u.magazineOrder.remove(moved.id);
        int at = anchor == null ? -1 : u.magazineOrder.indexOf(anchor.id);
        u.magazineOrder.add(at + 1, moved.id);
        return json(Shapes.ok());
    }

    // ---- favourites ----

    private JsonObject favoritesOf(User u) {
        // Both lists are shaped as feed sections. The answer carries favoritesVersion, which each
        // change below raises.
        JsonArray results = new JsonArray();
        for (String id : u.favorites) {
            results.add(Shapes.feedSection(store, id, u));
        }
        JsonArray optOuts = new JsonArray();
        for (String id : u.favoriteOptOuts) {
            optOuts.add(Shapes.feedSection(store, id, u));
        }
        return withFields(Shapes.ok(), "version", u.favoritesVersion, "results", results,
                "optOut", Shapes.obj("feedSections", optOuts));
    }

    private Reply favorites(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        return json(favoritesOf(u));
    }

    private static int indexOf(List<String> ids, String id) {
        // Ids are compared by normalised key, so two spellings of the same section count as one.
        String k = ContentStore.key(id);
        for (int i = 0; i < ids.size(); i++) {
            if (ContentStore.key(ids.get(i)).equals(k)) {
                return i;
            }
        }
        return -1;
    }

    private Reply addFavorites(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // Ids come from the sections list plus an optional single sectionId. Ids already in the
        // carousel are skipped.
        List<String> add = new ArrayList<>(r.all("sections", false));
        if (r.text("sectionId") != null) {
            add.add(r.text("sectionId"));
        }
        boolean changed = false;
        for (String id : add) {
            if (indexOf(u.favorites, id) >= 0) {
                continue;
            }
            // When the carousel is full the call stops with maxReached, but favourites added
            // earlier in the same call are kept and the version is raised for them.
            if (u.favorites.size() >= ContentStore.MAX_FAVORITES) {
                if (changed) {
                    u.favoritesVersion++;
                }
                return json(withFields(Shapes.error(1100, "The home carousel is full"), "maxReached", true,
                        "favorites", favoritesOf(u)));
            }
            u.favorites.add(id);
            // Adding a section removes any opt-out of it.
            int opted = indexOf(u.favoriteOptOuts, id);
            if (opted >= 0) {
                u.favoriteOptOuts.remove(opted);
            }
            changed = true;
        }
        // The version rises once per call that changed something, not once per added section.
        if (changed) {
            u.favoritesVersion++;
        }
        return json(withFields(Shapes.ok(), "maxReached", false, "favorites", favoritesOf(u)));
    }

    private Reply removeFavorites(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        boolean changed = false;
        // Unknown ids are ignored. The version rises only when at least one favourite was removed.
        for (String id : r.all("sections", false)) {
            int at = indexOf(u.favorites, id);
            if (at >= 0) {
                u.favorites.remove(at);
                changed = true;
            }
        }
        if (changed) {
            u.favoritesVersion++;
        }
        return json(withFields(Shapes.ok(), "version", u.favoritesVersion));
    }

    private Reply moveFavorite(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        int from = r.integer("fromIndex", -1);
        int to = r.integer("toIndex", -1);
        // Both indexes must lie within the current list. toIndex refers to the list after removal:
        // [a, b, c, d] with from 0 and to 2 gives [b, c, a, d].
        if (from < 0 || from >= u.favorites.size() || to < 0 || to >= u.favorites.size()) {
            return json(Shapes.error(1100, "No favourite at that place"));
        }
        u.favorites.add(to, u.favorites.remove(from));
        u.favoritesVersion++;
        return json(withFields(Shapes.ok(), "version", u.favoritesVersion));
    }

    private Reply optOutFavorites(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // Opting out adds the section to optOuts and drops it from favourites. removeSections only
        // lifts the opt-out and does not re-add the favourite.
        for (String id : r.all("addSections", false)) {
            if (indexOf(u.favoriteOptOuts, id) < 0) {
                u.favoriteOptOuts.add(id);
            }
            int at = indexOf(u.favorites, id);
            if (at >= 0) {
                u.favorites.remove(at);
            }
        }
        for (String id : r.all("removeSections", false)) {
            int at = indexOf(u.favoriteOptOuts, id);
            if (at >= 0) {
                u.favoriteOptOuts.remove(at);
            }
        }
        // The version rises on every call, even when nothing changed.
        u.favoritesVersion++;
        return json(favoritesOf(u));
    }

    // ---- boards ----

    private JsonObject boardsReply(List<Board> boards) {
        JsonArray results = new JsonArray();
        for (Board b : boards) {
            results.add(Shapes.board(store, b));
        }
        return withFields(Shapes.ok(), "results", results);
    }

    private Reply boards(Request r) {
        User u = viewer(r);
        // Without boardIds the viewer's own boards are listed, and none for a signed-out request.
        // Named ids are returned whoever owns them, and unknown ones are skipped.
        List<String> ids = r.all("boardIds", true);
        List<Board> found = new ArrayList<>();
        if (ids.isEmpty()) {
            for (Board b : store.boards.values()) {
                if (u != null && b.owner == u.id) {
                    found.add(b);
                }
            }
        } else {
            for (String id : ids) {
                Board b = store.board(id);
                if (b != null) {
                    found.add(b);
                }
            }
        }
        return json(boardsReply(found));
    }

    private Reply createBoard(Request r) {
        // Uses viewer, so anonymous users may create boards. A title is required.
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        String title = r.text("title");
        if (title == null) {
            return json(Shapes.error(1100, "A board needs a title"));
        }
        Board b = new Board();
        b.id = store.newId("board");
        b.owner = u.id;
        b.title = title;
        b.description = r.p("description");
        if (r.text("ranking") != null) {
            b.ranking = r.text("ranking");
        }
        b.filter = r.p("filter");
        b.rootTopic = r.text("rootTopic");
        // The root topic, when given, becomes the board's first section. Added sections after it
        // are deduplicated by normalised key.
        if (b.rootTopic != null) {
            b.sections.add(b.rootTopic);
        }
        for (String id : r.all("addSection", false)) {
            if (indexOf(b.sections, id) < 0) {
                b.sections.add(id);
            }
        }
        store.boards.put(b.id, b);
        return json(boardsReply(List.of(b)));
    }

    private Reply updateBoard(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        Board b = store.board(r.text("boardId"));
        // Only the owner's boards can be updated. Fields are changed only when their parameters
        // are present.
        if (b == null || b.owner != u.id) {
            return json(Shapes.error(1100, "No such board"));
        }
        if (r.text("title") != null) {
            b.title = r.text("title");
        }
        if (r.has("description")) {
            b.description = r.p("description");
        }
        if (r.text("ranking") != null) {
            b.ranking = r.text("ranking");
        }
        if (r.has("filter")) {
            b.filter = r.p("filter");
        }
        // Adding a section also lifts any exclusion of it. The lists run in fixed order (add,
        // remove, add exclusion, remove exclusion, add magazines), so an id both added and removed
        // ends up removed.
        for (String id : r.all("addSection", false)) {
            if (indexOf(b.sections, id) < 0) {
                b.sections.add(id);
            }
            int x = indexOf(b.exclusions, id);
            if (x >= 0) {
                b.exclusions.remove(x);
            }
        }
        for (String id : r.all("removeSection", false)) {
            int at = indexOf(b.sections, id);
            if (at >= 0) {
                b.sections.remove(at);
            }
        }
        for (String id : r.all("addExclusion", false)) {
            if (indexOf(b.exclusions, id) < 0) {
                b.exclusions.add(id);
            }
        }
        for (String id : r.all("removeExclusion", false)) {
            int at = indexOf(b.exclusions, id);
            if (at >= 0) {
                b.exclusions.remove(at);
            }
        }
        for (String id : r.all("addMagazines", false)) {
            if (indexOf(b.magazines, id) < 0) {
                b.magazines.add(id);
            }
        }
        // The board's version rises on every update that passes the owner check, whatever changed.
        b.version++;
        return json(boardsReply(List.of(b)));
    }

    private Reply deleteBoards(Request r) {
        User u = viewer(r);
        if (u == null) {
            return json(notSignedIn());
        }
        // Boards that are unknown or owned by someone else are skipped silently. The call always
        // answers ok to a known user.
        for (String id : r.all("boardId", true)) {
            Board b = store.board(id);
            if (b != null && b.owner == u.id) {
                store.boards.remove(b.id);
            }
        }
        return json(Shapes.ok());
    }

    /** Topics other than [exclude], most followed first. */
    private List<Section> otherTopics(Set<String> exclude) {
        // Keeps only sections of feed type topic whose normalised key is not excluded. List.sort
        // is stable, so topics with equal follower counts keep the sections map's order.
        List<Section> out = new ArrayList<>();
        for (Section s : store.sections.values()) {
            if ("topic".equals(s.feedType) && !exclude.contains(ContentStore.key(s.id))) {
                out.add(s);
            }
        }
        out.sort((a, b) -> Integer.compare(store.sectionFollowers(b.id), store.sectionFollowers(a.id)));
        return out;
    }

    private Reply customizeBoard(Request r) {
        Board board = r.text("topicId") == null ? null : store.board(r.text("topicId"));
        // a board the app knows no root topic of is asked for by its own id: answer for its root topic
        Section topic = store.section(board != null && board.rootTopic != null ? board.rootTopic : r.text("topicId"));
        if (topic == null) {
            return json(Shapes.error(1100, "No such topic"));
        }
        JsonArray subs = new JsonArray();
        // The asked topic comes first with preselect true, followed by at most 5 other topics,
        // most followed first, with preselect false.
        JsonObject self = Shapes.topicInfo(topic);
        self.addProperty("preselect", true);
        subs.add(self);
        for (Section s : otherTopics(Set.of(ContentStore.key(topic.id)))) {
            if (subs.size() >= 6) {
                break;
            }
            JsonObject t = Shapes.topicInfo(s);
            t.addProperty("preselect", false);
            subs.add(t);
        }
        JsonArray groups = new JsonArray();
        groups.add(Shapes.obj("title", topic.title, "subsections", subs));
        return json(withFields(Shapes.ok(), "groups", groups));
    }

    private Reply recommendBoards(Request r) {
        // recommendedResults holds the 6 most followed topics the viewer does not follow.
        // editorialResults holds the first 6 topics in map order, whether followed or not.
        User u = viewer(r);
        Set<String> followed = new java.util.HashSet<>();
        for (String id : store.followedSections(u)) {
            followed.add(ContentStore.key(id));
        }
        JsonArray recommended = new JsonArray();
        for (Section s : otherTopics(followed)) {
            if (recommended.size() < 6) {
                recommended.add(Shapes.topicInfo(s));
            }
        }
        JsonArray editorial = new JsonArray();
        for (Section s : store.sections.values()) {
            if (editorial.size() < 6 && "topic".equals(s.feedType)) {
                editorial.add(Shapes.topicInfo(s));
            }
        }
        return json(withFields(Shapes.ok(), "recommendedResults", recommended, "editorialResults", editorial));
    }

    private Reply sectionContentGuide(Request r) {
        String sectionId = r.text("section");
        JsonArray items = new JsonArray();
        // Lists up to 5 topics other than the given section, most followed first, each with a 600
        // by 600 image.
        for (Section s : otherTopics(Set.of(ContentStore.key(sectionId)))) {
            if (items.size() < 5) {
                items.add(Shapes.obj("remoteid", s.id, "feedType", s.feedType, "title", s.title,
                        "service", ContentStore.SERVICE, "image", Shapes.image(s.image, 600, 600)));
            }
        }
        return json(withFields(Shapes.ok(), "items", items));
    }

    private Reply boardFilter(Request r) {
        Set<String> asked = new java.util.HashSet<>();
        for (String id : r.all("sections", true)) {
            asked.add(ContentStore.key(id));
        }
        JsonArray results = new JsonArray();
        // Scores start at 1.0 and drop by 0.1 for each of at most 5 topics. Being doubles, later
        // scores may carry rounding digits, such as 0.7000000000000001.
        double score = 1.0;
        for (Section s : otherTopics(asked)) {
            if (results.size() >= 5) {
                break;
            }
            results.add(Shapes.obj("score", score, "section", s.id, "title", s.title));
            score -= 0.1;
        }
        return json(withFields(Shapes.ok(), "results", results));
    }

    private Reply findOrAddRssFeed(Request r) {
        String url = r.text("url");
        if (url == null || !url.matches("(?i)https?://.+")) {
            return json(Shapes.error(1100, "Enter the address of a feed"));
        }
        // The id embeds the URL-encoded url, so the same url always yields the same section, and a
        // repeat request finds the one already stored.
        String id = "flipboard/rss%2F" + URLEncoder.encode(url, StandardCharsets.UTF_8);
        Section s = store.section(id);
        if (s == null) {
            s = new Section();
            s.id = id;
            s.feedType = "rss";
            String host = url.replaceFirst("(?i)^https?://", "");
            s.title = host.contains("/") ? host.substring(0, host.indexOf('/')) : host;
            s.description = "Feed at " + url;
            store.sections.put(ContentStore.key(id), s);
        }
        JsonArray items = new JsonArray();
        items.add(Shapes.obj("remoteid", s.id, "feedType", s.feedType, "service", ContentStore.SERVICE,
                "title", s.title, "description", s.description));
        return json(withFields(Shapes.ok(), "items", items));
    }

    // ---- bells ----

    private Reply bellSubscriptions(Request r) {
        // Only ids that still name a magazine are listed. A signed-out request gets an empty list.
        User u = account(r);
        JsonArray list = new JsonArray();
        if (u != null) {
            for (String id : u.bellSections) {
                Magazine m = store.magazine(id);
                if (m != null) {
                    list.add(Shapes.magazine(store, m));
                }
            }
        }
        return json(withFields(Shapes.ok(), "result", Shapes.obj("results", list)));
    }

    private Reply bellStatus(Request r) {
        User u = account(r);
        if (u == null) {
            return json(notSignedIn());
        }
        for (String id : r.all("rawSections", true)) {
            // DELETE removes the sections by normalised key. Any other method adds only ids that
            // name an existing magazine, and drops others silently.
            if (r.method.equals("DELETE")) {
                u.bellSections.removeIf(s -> ContentStore.key(s).equals(ContentStore.key(id)));
            } else if (store.magazine(id) != null) {
                u.bellSections.add(id);
            }
        }
        return json(Shapes.ok());
    }

    // ---- static files ----

    private Reply staticFile(String name) {
        // A missing file is a 404 JSON error. A found file is sent pretty-printed with the default
        // 200, and serve still replaces the seed image prefix in it.
        JsonElement file = store.staticFiles.get(name);
        if (file == null) {
            return page(404, "application/json; charset=utf-8",
                    GSON.toJson(Shapes.error(1100, "No static file " + name)).getBytes(StandardCharsets.UTF_8));
        }
        Reply r = new Reply();
        r.bytes = PRETTY.toJson(file).getBytes(StandardCharsets.UTF_8);
        return r;
    }
}
