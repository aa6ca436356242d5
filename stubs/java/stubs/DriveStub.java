/*
 * A stand-in for the Google Drive v3 REST API at www.googleapis.com, for the calls Upload, DriveSync,
 * Sharing, SmartClean, DriveQuotaUi and the cloud's direct uploads make. Per account, told by the
 * bearer token "stub.<email>" (anything else is 401), it keeps files in memory with their bytes,
 * appProperties, trashed flag, owner and "anyone" permissions: resumable uploads (session, slices,
 * 308 with Range until the last, and an empty PUT's status query), files get / update of trashed /
 * list with paging and a q of
 * "trashed = …", "mimeType = '…'" and "appProperties has { key='…' and value='…' }" clauses joined
 * by "and", permissions list / create / delete, and about's storageQuota, whose limit is System
 * property stubs.drive.quota (bytes, default 15 GiB) and whose usage is the account's stored bytes.
 * A file is seen by its owner, or by anyone once it has an anyone permission; only the owner may
 * change it. Answers carry only the fields asked for, as Drive does. A finished upload becomes a
 * file whose id is its upload_id.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static maps hold every account's files, bytes, permissions and open upload sessions, guarded by
 * LOCK, so the state outlives any one handler instance and reset clears all four maps. handle
 * turns any Fail, or any other exception, into Drive's error JSON. serve takes upload PUTs before
 * it reads the bearer token and sends them to chunk. It routes other paths by a shape such as
 * "files/id/permissions/id DELETE". session, file and content let code in the same JVM open
 * uploads and read what was stored without HTTP; file and content return copies.
 */
final class DriveStub implements HttpHandler {
    static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=";
    static final Object LOCK = new Object();
    /** File id -> {id, name, mimeType, size, createdTime, appProperties, md5Checksum, trashed, owner}, in upload order. */
    static final Map<String, JSONObject> FILES = new LinkedHashMap<>();
    static final Map<String, byte[]> DATA = new HashMap<>();
    static final Map<String, List<JSONObject>> PERMISSIONS = new HashMap<>();
    static final Map<String, Session> SESSIONS = new HashMap<>();
    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    static final String TEXT = "'((?:[^'\\\\]|\\\\.)*)'";
    static final Pattern CLAUSE = Pattern.compile("\\s*(?:trashed\\s*(!?=)\\s*(true|false)"
            + "|appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*" + TEXT + "\\s+and\\s+value\\s*=\\s*" + TEXT + "\\s*\\}"
            + "|mimeType\\s*(!?=)\\s*" + TEXT + ")\\s*(?:(and)\\s|$)");

    static final class Session {
        final String owner, fields;
        final JSONObject meta;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        long size = -1;
        String file;
        Session(String owner, JSONObject meta, String fields) { this.owner = owner; this.meta = meta; this.fields = fields; }
    }

    /** An answer in Drive's error shape. */
    static final class Fail extends Exception {
        final int status;
        final String reason;
        Fail(int status, String reason, String message) { super(message); this.status = status; this.reason = reason; }
    }

    static void reset() {
        synchronized (LOCK) {
            FILES.clear();
            DATA.clear();
            PERMISSIONS.clear();
            SESSIONS.clear();
        }
    }

    /** Opens a resumable upload for owner, as files.create with metadata would, and returns its URL. */
    static String session(String owner, JSONObject metadata) {
        return open(new Session(owner.toLowerCase(Locale.ROOT), metadata, null));
    }

    static String open(Session s) {
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (LOCK) { SESSIONS.put(id, s); }
        return UPLOAD + id;
    }

    /** The file's metadata (id, name, mimeType, size, createdTime, appProperties, trashed, owner), or null. */
    static JSONObject file(String id) {
        try {
            synchronized (LOCK) { return FILES.containsKey(id) ? new JSONObject(FILES.get(id).toString()) : null; }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** The file's bytes, or null. */
    static byte[] content(String id) {
        synchronized (LOCK) { return DATA.containsKey(id) ? DATA.get(id).clone() : null; }
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (Exception e) {
            Fail f = e instanceof Fail ? (Fail) e : e instanceof IllegalArgumentException
                    ? new Fail(400, "parseError", String.valueOf(e)) : new Fail(500, "backendError", String.valueOf(e));
            try {
                StubServer.send(ex, f.status, new JSONObject().put("error", new JSONObject().put("code", f.status)
                        .put("message", f.getMessage()).put("errors", new JSONArray().put(new JSONObject()
                                .put("reason", f.reason).put("message", f.getMessage())))));
            } catch (JSONException never) { throw new IOException(never); }
        }
    }

    static void serve(HttpExchange ex) throws Exception {
        Map<String, String> q = StubServer.query(ex);
        String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if ("POST".equals(method) && override != null) method = override.toUpperCase(Locale.ROOT);
        if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && q.containsKey("upload_id")) {
            chunk(ex, q.get("upload_id"), StubServer.bytes(ex));
            return;
        }
        String me = caller(ex);
        if (path.equals("/upload/drive/v3/files")) {
            // Drive also accepts uploadType=media and multipart uploads, but this stub answers
            // those with 400.
            if (!method.equals("POST") || !"resumable".equals(q.get("uploadType")))
                throw new Fail(400, "badRequest", "Only resumable uploads are served");
            JSONObject meta = StubServer.read(ex);
            if (!meta.has("mimeType") && ex.getRequestHeaders().getFirst("X-Upload-Content-Type") != null)
                meta.put("mimeType", ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
            Session s = new Session(me, meta, q.get("fields"));
            if (length != null) synchronized (LOCK) { size(s, Long.parseLong(length)); }
            ex.getResponseHeaders().set("Location", open(s));
            StubServer.send(ex, 200, null);
            return;
        }
        if (!path.startsWith("/drive/v3/")) throw new Fail(404, "notFound", "Not Found");
        List<String> at = new ArrayList<>();
        for (String part : path.substring("/drive/v3/".length()).split("/")) at.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        JSONObject body = method.equals("PATCH") || method.equals("POST") ? StubServer.read(ex) : null;
        JSONObject out;
        int status = 200;
        synchronized (LOCK) {
            String route = at.get(0) + (at.size() > 1 ? "/id" : "") + (at.size() > 2 ? "/" + at.get(2) : "")
                    + (at.size() > 3 ? "/id" : "") + (at.size() > 4 ? "/more" : "") + " " + method;
            switch (route) {
                case "about GET": out = about(me, q.get("fields")); break;
                case "files GET": out = list(me, q); break;
                case "files/id GET": out = pick(view(find(at.get(1), me, false), me), q.getOrDefault("fields", "kind,id,name,mimeType")); break;
                case "files/id PATCH": {
                    JSONObject f = find(at.get(1), me, true);
                    // Only trashed is taken from the body. Drive's PATCH also updates name,
                    // appProperties and other writable fields, but here they are ignored and the
                    // answer is still 200.
                    if (body.has("trashed")) f.put("trashed", body.getBoolean("trashed"));
                    out = pick(view(f, me), q.getOrDefault("fields", "kind,id,name,mimeType"));
                    break;
                }
                case "files/id/permissions GET": {
                    List<JSONObject> all = PERMISSIONS.get(find(at.get(1), me, true).getString("id"));
                    int from = token(q.get("pageToken")), size = Math.min(100, Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
                    out = new JSONObject().put("kind", "drive#permissionList").put("permissions", page(all, from, size));
                    if (from + size < all.size()) out.put("nextPageToken", String.valueOf(from + size));
                    out = pick(out, q.getOrDefault("fields", "kind,nextPageToken,permissions(kind,id,type,role)"));
                    break;
                }
                case "files/id/permissions POST": out = pick(share(find(at.get(1), me, true).getString("id"), body), q.getOrDefault("fields", "kind,id,type,role")); break;
                case "files/id/permissions/id DELETE": {
                    List<JSONObject> all = PERMISSIONS.get(find(at.get(1), me, true).getString("id"));
                    boolean gone = false;
                    for (Iterator<JSONObject> it = all.iterator(); it.hasNext(); )
                        if (it.next().getString("id").equals(at.get(3))) { it.remove(); gone = true; }
                    if (!gone) throw new Fail(404, "notFound", "Permission not found: " + at.get(3) + ".");
                    out = null;
                    status = 204;
                    break;
                }
                // Drive serves routes this stub lacks, such as POST files for a metadata-only
                // create, DELETE files, and permissions GET or PATCH by id, but here they all get
                // 404.
                default: throw new Fail(404, "notFound", "Not Found");
            }
        }
        StubServer.send(ex, status, out);
    }

    static String caller(HttpExchange ex) throws Fail {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer stub.") || !auth.contains("@"))
            throw new Fail(401, "authError", "Invalid Credentials");
        return auth.substring("Bearer stub.".length()).trim().toLowerCase(Locale.ROOT);
    }

    /** Takes one slice of a resumable upload; the last one stores the file. */
    static void chunk(HttpExchange ex, String id, byte[] bytes) throws Exception {
        JSONObject done;
        String fields;
        synchronized (LOCK) {
            Session s = SESSIONS.get(id);
            if (s == null) throw new Fail(404, "notFound", "Upload session not found");
            fields = s.fields;
            if (s.file == null) {
                String header = ex.getRequestHeaders().getFirst("Content-Range");
                long from = 0, total = bytes.length;
                if (header != null && header.trim().matches("bytes \\*/\\d+")) {
                    // A status query: an empty slice at the end of what the session holds.
                    from = s.got.size();
                    total = Long.parseLong(header.trim().substring("bytes */".length()));
                } else if (header != null) {
                    Matcher m = RANGE.matcher(header.trim());
                    // Drive requires every slice but the last to be a multiple of 256 KiB. This
                    // stub checks only that the range's length equals the body's.
                    if (!m.matches() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != bytes.length)
                        throw new Fail(400, "badContentRange", "Content-Range does not match the body: " + header);
                    from = Long.parseLong(m.group(1));
                    total = Long.parseLong(m.group(3));
                }
                size(s, total);
                long held = s.got.size();
                if (from > held || from + bytes.length > total) throw new Fail(400, "badContentRange", "Slice does not follow the " + held + " bytes held");
                // A slice sent again after a lost answer adds only the bytes not yet held.
                if (from + bytes.length > held) s.got.write(bytes, (int) (held - from), (int) (from + bytes.length - held));
                if (s.got.size() < total) {
                    if (s.got.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (s.got.size() - 1));
                    StubServer.send(ex, 308, null);
                    return;
                }
                s.file = store(s, id);
            }
            done = view(FILES.get(s.file), s.owner);
        }
        StubServer.send(ex, 200, pick(done, fields == null ? "kind,id,name,mimeType" : fields));
    }

    /** Fixes the session's total size, refusing one that changes or would pass the owner's quota. */
    static void size(Session s, long total) throws Fail {
        if (s.size >= 0 && s.size != total) throw new Fail(400, "badContentRange", "The upload size changed");
        if (s.size < 0 && used(s.owner, false) + total > Long.getLong("stubs.drive.quota", 15L << 30))
            throw new Fail(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
        s.size = total;
    }

    /** Stores the finished upload as a file whose id is the upload's id. */
    static String store(Session s, String id) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject app = s.meta.optJSONObject("appProperties");
        FILES.put(id, new JSONObject().put("id", id).put("name", s.meta.optString("name", "Untitled"))
                .put("mimeType", s.meta.optString("mimeType", "application/octet-stream")).put("size", s.got.size())
                .put("createdTime", s.meta.optString("createdTime", time.format(new Date())))
                .put("appProperties", app == null ? new JSONObject() : new JSONObject(app.toString()))
                .put("md5Checksum", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.got.toByteArray()))))
                .put("trashed", false).put("owner", s.owner));
        DATA.put(id, s.got.toByteArray());
        PERMISSIONS.put(id, new ArrayList<>());
        return id;
    }

    /** Bytes stored by owner; with trashOnly, only those in the trash. */
    static long used(String owner, boolean trashOnly) {
        long sum = 0;
        for (JSONObject f : FILES.values())
            if (owner.equals(f.optString("owner")) && (!trashOnly || f.optBoolean("trashed"))) sum += f.optLong("size");
        return sum;
    }

    /** The file as me may see it: 404 when hidden, 403 when mine is needed and it is not. */
    static JSONObject find(String id, String me, boolean mine) throws Fail {
        JSONObject f = FILES.get(id);
        boolean owner = f != null && me.equals(f.optString("owner"));
        if (f == null || !owner && PERMISSIONS.get(id).isEmpty()) throw new Fail(404, "notFound", "File not found: " + id + ".");
        if (mine && !owner) throw new Fail(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
        return f;
    }

    static JSONObject view(JSONObject f, String me) throws JSONException {
        String owner = f.getString("owner");
        JSONObject v = new JSONObject(f.toString()).put("kind", "drive#file").put("size", String.valueOf(f.getLong("size")))
                .put("ownedByMe", owner.equals(me))
                .put("owners", new JSONArray().put(new JSONObject().put("kind", "drive#user").put("emailAddress", owner).put("me", owner.equals(me))))
                .put("webViewLink", "https://drive.google.com/file/d/" + f.getString("id") + "/view?usp=drivesdk");
        v.remove("owner");
        return v;
    }

    static JSONObject list(String me, Map<String, String> q) throws Exception {
        List<Predicate<JSONObject>> tests = new ArrayList<>();
        String query = q.getOrDefault("q", "");
        Matcher m = CLAUSE.matcher(query);
        // Clauses are read one after another from the start; each but the last ends in "and".
        int at = 0;
        // Drive's q also takes name, parents and modifiedTime terms, or, not and parentheses. Any
        // clause outside the three kinds read here gives 400 rather than a search.
        for (boolean more = !query.trim().isEmpty(); more; more = m.group(7) != null) {
            m.region(at, query.length());
            if (!m.lookingAt()) throw new Fail(400, "invalid", "Invalid Value: q");
            at = m.end();
            if (m.group(2) != null) {
                boolean want = Boolean.parseBoolean(m.group(2)) == m.group(1).equals("=");
                tests.add(f -> f.optBoolean("trashed") == want);
            } else if (m.group(3) != null) {
                String key = unquote(m.group(3)), value = unquote(m.group(4));
                tests.add(f -> f.optJSONObject("appProperties") != null && value.equals(f.optJSONObject("appProperties").optString(key, null)));
            } else {
                boolean equal = m.group(5).equals("=");
                String type = unquote(m.group(6));
                tests.add(f -> type.equals(f.optString("mimeType")) == equal);
            }
        }
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject f : FILES.values()) {
            boolean ok = me.equals(f.optString("owner"));
            for (Predicate<JSONObject> t : tests) ok &= t.test(f);
            if (ok) hits.add(view(f, me));
        }
        int from = token(q.get("pageToken")), size = Math.min(1000, Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
        JSONObject out = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", page(hits, from, size));
        if (from + size < hits.size()) out.put("nextPageToken", String.valueOf(from + size));
        return pick(out, q.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)"));
    }

    static String unquote(String s) { return s.replaceAll("\\\\(.)", "$1"); }

    /** A page token is the offset of the page's first row. */
    static int token(String token) throws Fail {
        try { return token == null || token.isEmpty() ? 0 : Math.max(0, Integer.parseInt(token)); }
        catch (NumberFormatException e) { throw new Fail(400, "invalid", "Invalid Value: pageToken"); }
    }

    static JSONArray page(List<JSONObject> all, int from, int size) {
        JSONArray out = new JSONArray();
        for (int i = from; i < all.size() && i < from + size; i++) out.put(all.get(i));
        return out;
    }

    /** Adds an anyone permission; one with the same discoverability replaces the old one, as on Drive. */
    static JSONObject share(String id, JSONObject body) throws Exception {
        String role = body.optString("role");
        // Drive also creates user, group and domain permissions, but this stub refuses every type
        // but anyone with 400.
        if (!body.optString("type").equals("anyone")) throw new Fail(400, "invalidSharingRequest", "Only anyone permissions are served");
        if (!role.equals("reader") && !role.equals("commenter") && !role.equals("writer"))
            throw new Fail(400, "invalid", "Invalid Value: role");
        boolean discover = body.optBoolean("allowFileDiscovery", false);
        JSONObject p = new JSONObject().put("kind", "drive#permission").put("id", discover ? "anyone" : "anyoneWithLink")
                .put("type", "anyone").put("role", role).put("allowFileDiscovery", discover);
        List<JSONObject> all = PERMISSIONS.get(id);
        for (Iterator<JSONObject> it = all.iterator(); it.hasNext(); )
            if (it.next().getString("id").equals(p.getString("id"))) it.remove();
        all.add(p);
        return p;
    }

    static JSONObject about(String me, String fields) throws Exception {
        if (fields == null || fields.isEmpty()) throw new Fail(400, "required", "The 'fields' parameter is required for this operation.");
        long used = used(me, false);
        // usage here always equals usageInDrive, while Drive's usage also counts storage that
        // other services use on the same account.
        JSONObject out = new JSONObject().put("kind", "drive#about")
                .put("user", new JSONObject().put("kind", "drive#user").put("emailAddress", me).put("me", true))
                .put("storageQuota", new JSONObject().put("limit", String.valueOf(Long.getLong("stubs.drive.quota", 15L << 30)))
                        .put("usage", String.valueOf(used)).put("usageInDrive", String.valueOf(used))
                        .put("usageInDriveTrash", String.valueOf(used(me, true))));
        return pick(out, fields);
    }

    /** Keeps the fields named in a Drive fields mask such as "id,files(id,name),user(emailAddress)". */
    static JSONObject pick(JSONObject src, String fields) throws JSONException {
        // Only the parenthesised form of a sub-selection is read. Drive's fields masks also take a
        // slash path such as files/id, which here matches no key and is dropped from the answer.
        if (fields.trim().equals("*")) return src;
        JSONObject out = new JSONObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String f = fields.substring(start, i).trim();
                start = i + 1;
                int open = f.indexOf('(');
                String key = open < 0 ? f : f.substring(0, open).trim(), sub = open < 0 ? null : f.substring(open + 1, f.lastIndexOf(')'));
                Object v = src.opt(key);
                if (v instanceof JSONObject && sub != null) v = pick((JSONObject) v, sub);
                if (v instanceof JSONArray && sub != null) {
                    JSONArray rows = new JSONArray();
                    for (int r = 0; r < ((JSONArray) v).length(); r++) {
                        Object row = ((JSONArray) v).get(r);
                        rows.put(row instanceof JSONObject ? pick((JSONObject) row, sub) : row);
                    }
                    v = rows;
                }
                if (v != null && !key.isEmpty()) out.put(key, v);
            }
        }
        return out;
    }
}
