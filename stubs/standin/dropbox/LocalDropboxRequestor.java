// Stand-in for the Dropbox server, placed behind the served dropbox-core-sdk's HTTP layer: an
// implementation of com.dropbox.core.http.HttpRequestor that answers the API v2 requests of
// DbxClientV2 from a local folder instead of the network. It serves users/get_current_account,
// files/list_folder (+ /continue), files/create_folder_batch, files/delete_v2, files/upload and
// files/download. Paths are matched regardless of case (as Dropbox does): a path keeps the case it
// was first created with (path_display) and path_lower is its lower-case form.
//
// The folder is named by a setting: the system property "dropbox.standin.dir" or the environment
// variable DROPBOX_STANDIN_DIR; otherwise "dropbox_standin" in the app's files folder.
// Tokens come from the sign-in stand-in (com.dropbox.core.android.AuthActivity); a request without
// one of its tokens is refused as Dropbox refuses an invalid access token.
package standin.dropbox;

import android.content.Context;
import android.util.Base64;

import com.dropbox.core.http.HttpRequestor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LocalDropboxRequestor extends HttpRequestor {
    public static final String SETTING_PROPERTY = "dropbox.standin.dir";
    public static final String SETTING_ENV = "DROPBOX_STANDIN_DIR";
    /** Prefix of the tokens the sign-in stand-in hands out. */
    public static final String TOKEN_PREFIX = "standin.";
    /** Entries per listing page; more are served through list_folder/continue. */
    static final int PAGE_SIZE = 500;

    private final File root;

    public LocalDropboxRequestor(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** The requestor over the folder named by the setting (see the file comment). */
    public static LocalDropboxRequestor fromSetting(Context context) {
        return new LocalDropboxRequestor(folderFromSetting(context));
    }

    public static File folderFromSetting(Context context) {
        String dir = System.getProperty(SETTING_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = System.getenv(SETTING_ENV);
        }
        if (dir != null && dir.length() > 0) {
            return new File(dir);
        }
        return new File(context.getFilesDir(), "dropbox_standin");
    }

    /** A token for the named account (used by the sign-in stand-in). */
    public static String makeToken(String accountName) {
        String name = Base64.encodeToString(accountName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        return TOKEN_PREFIX + name + "." + Long.toHexString(System.nanoTime());
    }

    static String accountNameFromToken(String token) {
        String rest = token.substring(TOKEN_PREFIX.length());
        int dot = rest.indexOf('.');
        String encoded = dot >= 0 ? rest.substring(0, dot) : rest;
        return new String(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HttpRequestor

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        // Every GET is answered with a 400 in this stub, whereas the SDK's network requestors send
        // it to the server.
        return error(400, "text/plain", "GET is not served by the Dropbox stand-in: " + url);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) throws IOException {
        return new Uploader() {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            // Abort does nothing here, so a later finish still runs the request, whereas the SDK's
            // network requestors cancel the request.
            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return handle(url, headers, body.toByteArray());
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return startPost(url, headers);
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Response handle(String url, Iterable<Header> headers, byte[] body) throws IOException {
        Map<String, String> h = new HashMap<>();
        for (Header header : headers) {
            h.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
        }
        String auth = h.get("authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if (token == null || !token.startsWith(TOKEN_PREFIX)) {
            return json(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        }

        int index = url.indexOf("/2/");
        if (index < 0) {
            return error(400, "text/plain", "Unknown endpoint " + url);
        }
        String route = url.substring(index + 3);
        int query = route.indexOf('?');
        if (query >= 0) {
            route = route.substring(0, query);
        }

        try {
            switch (route) {
                case "users/get_current_account":
                    return json(200, currentAccount(token).toString());
                case "files/list_folder":
                    return listFolder(parse(body));
                case "files/list_folder/continue":
                    return listFolderContinue(parse(body));
                case "files/create_folder_batch":
                    return createFolderBatch(parse(body));
                case "files/delete_v2":
                    return delete(parse(body));
                case "files/upload":
                    return upload(parse(h.get("dropbox-api-arg")), body);
                case "files/download":
                    return download(parse(h.get("dropbox-api-arg")));
                default:
                    return error(400, "text/plain", "Route not served by the Dropbox stand-in: " + route);
            }
        } catch (IllegalArgumentException e) {
            return error(400, "text/plain", "Error in call to API function \"" + route + "\": " + e.getMessage());
        }
    }

    static JsonObject parse(byte[] body) {
        if (body == null || body.length == 0) {
            return new JsonObject();
        }
        return parse(new String(body, StandardCharsets.UTF_8));
    }

    static JsonObject parse(String text) {
        if (text == null || text.trim().length() == 0 || text.trim().equals("null")) {
            return new JsonObject();
        }
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        return element.getAsJsonObject();
    }

    static Response json(int status, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/json"));
        headers.put("content-type", Collections.singletonList("application/json"));
        headers.put("X-Dropbox-Request-Id", Collections.singletonList(Long.toHexString(System.nanoTime())));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    static Response error(int status, String type, String message) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(type));
        return new Response(status, new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8)), headers);
    }

    static Response lookupError(String outerTag, String errorTag) {
        JsonObject inner = new JsonObject();
        inner.addProperty(".tag", errorTag);
        JsonObject error = new JsonObject();
        error.addProperty(".tag", outerTag);
        error.add(outerTag, inner);
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", outerTag + "/" + errorTag + "/..");
        result.add("error", error);
        return json(409, result.toString());
    }

    // ---------------------------------------------------------------- paths

    /** Splits "/a/b" into its components; "" and "/" are the root. */
    static List<String> components(String path) {
        List<String> parts = new ArrayList<>();
        if (path == null) {
            return parts;
        }
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return parts;
    }

    /** The existing file or folder at path (any case), or null. */
    File find(String path) {
        File current = root;
        for (String part : components(path)) {
            File match = childIgnoreCase(current, part);
            if (match == null) {
                return null;
            }
            current = match;
        }
        return current;
    }

    static File childIgnoreCase(File dir, String name) {
        if (!dir.isDirectory()) {
            return null;
        }
        File exact = new File(dir, name);
        if (exact.exists()) {
            return exact;
        }
        String[] names = dir.list();
        if (names == null) {
            return null;
        }
        for (String child : names) {
            if (child.equalsIgnoreCase(name)) {
                return new File(dir, child);
            }
        }
        return null;
    }

    /**
     * The file for path, creating missing parent folders; existing components keep their case.
     */
    File resolveForWrite(String path, boolean isFolder) throws IOException {
        List<String> parts = components(path);
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("path: the root can not be written");
        }
        File current = root;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i);
            File match = childIgnoreCase(current, part);
            if (match == null) {
                match = new File(current, part);
            }
            boolean last = i == parts.size() - 1;
            if (!last || isFolder) {
                if (match.exists() && !match.isDirectory()) {
                    return null;
                }
                if (!match.exists() && !match.mkdir()) {
                    throw new IOException("could not create folder " + match);
                }
            }
            current = match;
        }
        return current;
    }

    String displayPath(File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        return path.substring(rootPath.length()).replace(File.separatorChar, '/');
    }

    static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String idFor(String pathLower) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(pathLower.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder("id:");
            for (int i = 0; i < 12; i++) {
                builder.append(String.format("%02x", hash[i]));
            }
            return builder.toString();
        } catch (Exception e) {
            return "id:" + Integer.toHexString(pathLower.hashCode());
        }
    }

    JsonObject metadata(File file) {
        String display = displayPath(file);
        String lower = display.toLowerCase(Locale.ROOT);
        JsonObject meta = new JsonObject();
        meta.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        meta.addProperty("name", file.getName());
        meta.addProperty("id", idFor(lower));
        if (!file.isDirectory()) {
            meta.addProperty("client_modified", timestamp(file.lastModified()));
            meta.addProperty("server_modified", timestamp(file.lastModified()));
            // The rev is taken from the modification time, so two writes in the same millisecond
            // share a rev, whereas Dropbox gives each revision its own.
            meta.addProperty("rev", String.format("%015x", file.lastModified()));
            meta.addProperty("size", file.length());
        }
        // File entries carry no content_hash, which Dropbox includes for each file.
        meta.addProperty("path_lower", lower);
        meta.addProperty("path_display", display);
        return meta;
    }

    // ---------------------------------------------------------------- routes

    JsonObject currentAccount(String token) {
        String name = accountNameFromToken(token);
        String accountId = "dbid:" + idFor(name.toLowerCase(Locale.ROOT)).substring(3);
        while (accountId.length() < 40) {
            accountId = accountId + "0";
        }
        accountId = accountId.substring(0, 40);

        JsonObject nameObj = new JsonObject();
        String[] parts = name.trim().split("\\s+", 2);
        nameObj.addProperty("given_name", parts[0]);
        nameObj.addProperty("surname", parts.length > 1 ? parts[1] : "");
        nameObj.addProperty("familiar_name", parts[0]);
        nameObj.addProperty("display_name", name);
        StringBuilder abbreviated = new StringBuilder();
        for (String part : parts) {
            if (part.length() > 0) {
                abbreviated.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        nameObj.addProperty("abbreviated_name", abbreviated.toString());

        JsonObject accountType = new JsonObject();
        accountType.addProperty(".tag", "basic");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");

        JsonObject account = new JsonObject();
        account.addProperty("account_id", accountId);
        account.add("name", nameObj);
        account.addProperty("email", "local@localhost");
        account.addProperty("email_verified", false);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://localhost/referral");
        account.addProperty("is_paired", false);
        account.add("account_type", accountType);
        account.add("root_info", rootInfo);
        return account;
    }

    Response listFolder(JsonObject arg) {
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        File folder = find(path);
        if (folder == null) {
            return lookupError("path", "not_found");
        }
        if (!folder.isDirectory()) {
            return lookupError("path", "not_folder");
        }
        // Arguments such as limit and include_deleted are ignored, and pages always hold PAGE_SIZE
        // entries, whereas Dropbox honours the requested limit.
        boolean recursive = arg.has("recursive") && arg.get("recursive").getAsBoolean();
        return listPage(folder, recursive, 0);
    }

    Response listFolderContinue(JsonObject arg) {
        String cursor = arg.has("cursor") ? arg.get("cursor").getAsString() : "";
        String decoded;
        try {
            decoded = new String(Base64.decode(cursor, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            decoded = "";
        }
        String[] parts = decoded.split("\n", 3);
        if (parts.length < 3) {
            JsonObject error = new JsonObject();
            error.addProperty(".tag", "reset");
            JsonObject result = new JsonObject();
            result.addProperty("error_summary", "reset/..");
            result.add("error", error);
            return json(409, result.toString());
        }
        File folder = find(parts[2]);
        if (folder == null || !folder.isDirectory()) {
            return lookupError("path", "not_found");
        }
        // The cursor only holds an offset, a recursion flag and a path, so continuing a finished
        // listing returns whatever now sorts past the old end, whereas Dropbox reports the changes
        // since the cursor, deletions included.
        return listPage(folder, parts[1].equals("1"), Integer.parseInt(parts[0]));
    }

    void collect(File folder, boolean recursive, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            out.add(child);
            if (recursive && child.isDirectory()) {
                collect(child, true, out);
            }
        }
    }

    Response listPage(File folder, boolean recursive, int offset) {
        List<File> all = new ArrayList<>();
        if (recursive) {
            all.add(folder);
        }
        collect(folder, recursive, all);
        int end = Math.min(all.size(), offset + PAGE_SIZE);
        JsonArray entries = new JsonArray();
        for (int i = offset; i < end; i++) {
            if (all.get(i).equals(root)) {
                continue;
            }
            entries.add(metadata(all.get(i)));
        }
        String cursorText = end + "\n" + (recursive ? "1" : "0") + "\n" + displayPath(folder);
        String cursor = Base64.encodeToString(cursorText.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", cursor);
        result.addProperty("has_more", end < all.size());
        return json(200, result.toString());
    }

    Response createFolderBatch(JsonObject arg) throws IOException {
        JsonArray entries = new JsonArray();
        JsonArray paths = arg.has("paths") ? arg.getAsJsonArray("paths") : new JsonArray();
        for (JsonElement element : paths) {
            // A folder that already exists counts as a success, and autorename is ignored, whereas
            // Dropbox reports a path conflict for it.
            File folder = resolveForWrite(element.getAsString(), true);
            JsonObject entry = new JsonObject();
            if (folder == null) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty(".tag", "conflict");
                JsonObject inner = new JsonObject();
                inner.addProperty(".tag", "file");
                conflict.add("conflict", inner);
                JsonObject failure = new JsonObject();
                failure.addProperty(".tag", "path");
                failure.add("path", conflict);
                entry.addProperty(".tag", "failure");
                entry.add("failure", failure);
            } else {
                JsonObject meta = metadata(folder);
                meta.remove(".tag");
                entry.addProperty(".tag", "success");
                entry.add("metadata", meta);
            }
            entries.add(entry);
        }
        JsonObject result = new JsonObject();
        // The batch is always finished at once, whereas Dropbox may answer with an async job id
        // instead.
        result.addProperty(".tag", "complete");
        result.add("entries", entries);
        return json(200, result.toString());
    }

    static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    Response delete(JsonObject arg) {
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        File file = find(path);
        // Any parent_rev argument is ignored, whereas Dropbox refuses the delete when it does not
        // match.
        if (file == null || file.equals(root)) {
            return lookupError("path_lookup", "not_found");
        }
        JsonObject meta = metadata(file);
        if (!deleteRecursive(file)) {
            return lookupError("path_write", "no_write_permission");
        }
        JsonObject result = new JsonObject();
        result.add("metadata", meta);
        return json(200, result.toString());
    }

    Response upload(JsonObject arg, byte[] body) throws IOException {
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        String mode = "add";
        if (arg.has("mode")) {
            JsonElement modeElement = arg.get("mode");
            mode = modeElement.isJsonObject() ? modeElement.getAsJsonObject().get(".tag").getAsString() : modeElement.getAsString();
        }
        File existing = find(path);
        if (existing != null && existing.isDirectory()) {
            return uploadConflict("folder");
        }
        // Any mode other than add, update included, overwrites the file without checking the rev,
        // whereas Dropbox's update mode writes only when the rev matches.
        if (existing != null && mode.equals("add")) {
            boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
            if (!autorename) {
                return uploadConflict("file");
            }
            String name = existing.getName();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            int n = 1;
            File candidate;
            do {
                candidate = new File(existing.getParentFile(), base + " (" + n + ")" + ext);
                n++;
            } while (candidate.exists());
            existing = null;
            path = displayPath(candidate);
        }
        File target = existing != null ? existing : resolveForWrite(path, false);
        if (target == null) {
            return uploadConflict("file");
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(body);
        }
        return json(200, metadata(target).toString());
    }

    static Response uploadConflict(String what) {
        JsonObject conflict = new JsonObject();
        conflict.addProperty(".tag", what);
        JsonObject reason = new JsonObject();
        reason.addProperty(".tag", "conflict");
        reason.add("conflict", conflict);
        JsonObject pathError = new JsonObject();
        pathError.add("reason", reason);
        pathError.addProperty("upload_session_id", "standin");
        JsonObject error = new JsonObject();
        error.addProperty(".tag", "path");
        for (Map.Entry<String, JsonElement> e : pathError.entrySet()) {
            error.add(e.getKey(), e.getValue());
        }
        JsonObject result = new JsonObject();
        result.addProperty("error_summary", "path/conflict/" + what + "/..");
        result.add("error", error);
        return json(409, result.toString());
    }

    Response download(JsonObject arg) throws IOException {
        // Any rev argument is ignored and the current file is served, whereas Dropbox serves the
        // named revision.
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        File file = find(path);
        if (file == null) {
            return lookupError("path", "not_found");
        }
        if (file.isDirectory()) {
            return lookupError("path", "not_file");
        }
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
        headers.put("Dropbox-API-Result", Collections.singletonList(metadata(file).toString()));
        headers.put("dropbox-api-result", Collections.singletonList(metadata(file).toString()));
        headers.put("X-Dropbox-Request-Id", Collections.singletonList(Long.toHexString(System.nanoTime())));
        return new Response(200, new ByteArrayInputStream(data), headers);
    }
}
