/*
 * A stand-in for the app's content API: one HTTP request to the stand-in server, with its path
 * segments and its parameters (query string and form body merged, a deflated body inflated).
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class Request {
    final String method;
    final String rawPath;
    /** Path segments, percent-decoded ("v1", "social", "like", "1001"). */
    final List<String> segments = new ArrayList<>();
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final byte[] body;
    final String contentType;
    final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        this.rawPath = exchange.getRequestURI().getRawPath();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segments.add(ContentStore.percentDecode(s));
            }
        }
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        this.body = decode(raw, encoding);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        this.contentType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (body.length > 0 && (contentType.startsWith("application/x-www-form-urlencoded")
                || (contentType.isEmpty() && looksLikeForm(body)))) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static byte[] decode(byte[] raw, String encoding) throws IOException {
        if (raw.length == 0 || encoding == null) {
            return raw;
        }
        String e = encoding.trim().toLowerCase(Locale.ROOT);
        if (e.equals("gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        if (e.equals("deflate")) {
            // zlib-wrapped (java.util.zip.Deflater's default), else raw deflate
            for (boolean nowrap : new boolean[]{false, true}) {
                try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(nowrap))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                } catch (IOException ignored) {
                    // try the other wrapping
                }
            }
            throw new IOException("body is not deflate data");
        }
        return raw;
    }

    private static boolean looksLikeForm(byte[] body) {
        String s = new String(body, 0, Math.min(body.length, 200), StandardCharsets.UTF_8);
        return s.matches("^[A-Za-z0-9_.\\-%\\[\\]]+=.*") && !s.startsWith("{") && !s.startsWith("[");
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The first value of [name], or null. */
    String p(String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The first non-blank value of [name], trimmed, or null. */
    String text(String name) {
        String v = p(name);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    /** Every value of [name]; comma-separated values are split when [splitCommas]. */
    List<String> all(String name, boolean splitCommas) {
        List<String> v = params.get(name);
        if (v == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String s : v) {
            if (splitCommas) {
                for (String part : s.split(",")) {
                    if (!part.trim().isEmpty()) {
                        out.add(part.trim());
                    }
                }
            } else if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    int integer(String name, int fallback) {
        String v = p(name);
        if (v == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    boolean flag(String name) {
        String v = p(name);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    /** The segment after "v1/group/name" (the user id in the app's paths, or a file name). */
    String tail() {
        return segments.size() > 3 ? segments.get(3) : null;
    }

    /** The user id of the request: the userid parameter the app adds to every call, else the {uid} path segment. */
    long uid() {
        for (String candidate : new String[]{p("userid"), segments.isEmpty() ? null : segments.get(segments.size() - 1)}) {
            if (candidate == null) {
                continue;
            }
            try {
                return Long.parseLong(candidate.trim());
            } catch (NumberFormatException ignored) {
                // not a number: try the next place
            }
        }
        return 0;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }
}
