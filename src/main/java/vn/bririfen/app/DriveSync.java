/*
 * Pulls the upload history of the signed-in Drive account into the local database, so videos
 * uploaded from another install show up as uploaded rows. Every page of the Drive v3 file list is
 * read, and each file that carries an appProperties packingId, as Upload writes it, goes through
 * Store.importRemote. Trashed files are left out. run blocks on the network and must run off the
 * main thread.
 */
package vn.bririfen.app;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveSync {
    /**
     * Splits a name made by Store.filename: ABC_TRA_HANG_LAN_2.mp4 gives code ABC, a return, take
     * 2; ABC.mp4 gives code ABC, packing, take 1. Every part but the code is optional, so any name
     * matches.
     */
    static final Pattern NAME = Pattern.compile("(.*?)(_TRA_HANG)?(?:_LAN_(\\d+))?(?:\\.mp4)?");

    /**
     * Returns how many rows were new; files already known by row id or Drive id add nothing. A
     * file older than the code, kind, take or created properties falls back to its name and
     * createdTime.
     */
    static int run(Store db, String token) throws Exception {
        int added = 0;
        String page = "";
        do {
            JSONObject result = Sharing.call(token, "https://www.googleapis.com/drive/v3/files?q=" + URLEncoder.encode("trashed=false", "UTF-8")
                    + "&fields=nextPageToken,files(id,name,createdTime,appProperties)&pageSize=100"
                    + (page.isEmpty() ? "" : "&pageToken=" + URLEncoder.encode(page, "UTF-8")), "GET", null);
            JSONArray files = result.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i), p = file.optJSONObject("appProperties");
                if (p == null || p.optString("packingId").isEmpty()) continue;
                Matcher name = NAME.matcher(file.optString("name"));
                name.matches();
                String take = p.optString("take", name.group(3) == null ? "1" : name.group(3));
                String created = p.optString("created", "");
                if (created.isEmpty()) {
                    // createdTime is RFC 3339 in UTC, e.g. 2024-05-01T08:30:00.000Z; the fraction
                    // and the Z after the seconds are not parsed.
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    created = String.valueOf(f.parse(file.getString("createdTime")).getTime());
                }
                if (db.importRemote(p.getString("packingId"), file.getString("id"), p.optString("code", name.group(1)),
                        p.optString("kind", name.group(2) == null ? "packing" : "return"), Integer.parseInt(take),
                        Long.parseLong(created), "1".equals(p.optString("recGeneration")))) added++;
            }
            page = result.optString("nextPageToken", "");
        } while (!page.isEmpty());
        return added;
    }
}
