/*
 * Keeps a SQLite table of recorded videos, one row per recording, holding order code, kind, take
 * number, upload state and progress, and sharing and storage fields. A row is either personal or
 * cloud-owned. Every read and update through put, one and all sees only personal rows plus cloud
 * rows whose owner matches the account currently signed in through CloudClient, so switching
 * accounts hides the other account's cloud rows without deleting them. Local recordings enter
 * through add, Drive uploads found elsewhere through importRemote, and cloud listings through
 * importCloud. Rows come back as maps from column name to string.
 */
package vn.bririfen.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Store extends SQLiteOpenHelper {
    /**
     * The application context is kept rather than the caller's, and it is used for the CloudClient
     * and Sharing lookups on every write and filtered read.
     */
    final Context context;

    public Store(Context ctx) {
        // Raising the version number makes SQLiteOpenHelper run onUpgrade on existing databases;
        // new installs go to onCreate instead.
        super(ctx, "packing.db", null, 8);
        context = ctx.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // New installs get the whole version-8 schema here and never run onUpgrade, so any column
        // added in an upgrade block must also appear in this statement.
        d.execSQL("CREATE TABLE videos(id TEXT PRIMARY KEY,code TEXT,path TEXT,created INTEGER,state TEXT," +
                "progress INTEGER DEFAULT 0,link TEXT DEFAULT '',session TEXT DEFAULT '',remote TEXT DEFAULT ''," +
                "kind TEXT NOT NULL DEFAULT 'packing',take INTEGER NOT NULL DEFAULT 1," +
                "protected INTEGER DEFAULT 0,cleaned INTEGER DEFAULT 0," +
                "rec_generation INTEGER NOT NULL DEFAULT 0,sharing TEXT DEFAULT 'unknown'," +
                "share_policy TEXT DEFAULT 'legacy',sent INTEGER DEFAULT 0,total INTEGER DEFAULT 0," +
                "rate INTEGER DEFAULT 0,updated INTEGER DEFAULT 0," +
                "storage TEXT NOT NULL DEFAULT 'personal',cloud_owner TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        // Each block adds the columns introduced at that version, and a database at version N runs
        // every block whose threshold is above N. For example, from version 5 it adds storage,
        // cloud_owner, sent, total, rate, updated, sharing and share_policy.
        if (oldVersion < 8) {
            d.execSQL("ALTER TABLE videos ADD COLUMN storage TEXT NOT NULL DEFAULT 'personal'");
            d.execSQL("ALTER TABLE videos ADD COLUMN cloud_owner TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 7) {
            for (String column : new String[]{"sent", "total", "rate", "updated"})
                d.execSQL("ALTER TABLE videos ADD COLUMN " + column + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 6) {
            d.execSQL("ALTER TABLE videos ADD COLUMN sharing TEXT DEFAULT 'unknown'");
            d.execSQL("ALTER TABLE videos ADD COLUMN share_policy TEXT DEFAULT 'legacy'");
        }
        if (oldVersion < 5) {
            d.execSQL("ALTER TABLE videos ADD COLUMN rec_generation INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 4) {
            d.execSQL("ALTER TABLE videos ADD COLUMN protected INTEGER DEFAULT 0");
            d.execSQL("ALTER TABLE videos ADD COLUMN cleaned INTEGER DEFAULT 0");
        }
        // kind is added before the take block below, because the renumbering query reads the kind
        // column.
        if (oldVersion < 2)
            d.execSQL("ALTER TABLE videos ADD COLUMN kind TEXT NOT NULL DEFAULT 'packing'");
        if (oldVersion < 3) {
            d.execSQL("ALTER TABLE videos ADD COLUMN take INTEGER NOT NULL DEFAULT 1");
            // Existing rows are numbered per kind:code key, oldest first with ties broken by id,
            // skipping rows in state "Đã hủy", which keep the default 1. For example, three
            // non-cancelled packing rows for code A get takes 1, 2 and 3.
            Map<String, Integer> count = new HashMap<>();
            try (Cursor cur = d.rawQuery(
                    "SELECT id,code,kind,state FROM videos ORDER BY created ASC,id ASC", null)) {
                while (cur.moveToNext()) {
                    if ("Đã hủy".equals(cur.getString(3))) continue;
                    String key = cur.getString(2) + ":" + cur.getString(1);
                    int n = count.getOrDefault(key, 0) + 1;
                    count.put(key, n);
                    ContentValues v = new ContentValues();
                    v.put("take", n);
                    d.update("videos", v, "id=?", new String[]{cur.getString(0)});
                }
            }
        }
    }

    public void add(String id, String code, String path) { add(id, code, path, "packing"); }

    public void add(String id, String code, String path, String kind) {
        SQLiteDatabase d = getWritableDatabase();
        // The take number is computed inside the same transaction as the insert. If insertOrThrow
        // fails, for example on a duplicate id, the transaction ends without success and nothing
        // is written.
        d.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("rec_generation", 1);
            // With cloud selected, the row is tagged cloud and owned by the current email;
            // otherwise the storage column falls back to its default of personal.
            if (CloudClient.selected(context)) {
                v.put("storage", "cloud");
                v.put("cloud_owner", CloudClient.email(context));
            }
            v.put("share_policy", Sharing.mode(context));
            v.put("take", nextTake(code, kind));
            v.put("id", id);
            v.put("kind", kind);
            v.put("code", code);
            v.put("path", path);
            v.put("created", System.currentTimeMillis());
            v.put("state", "Đang quay");
            d.insertOrThrow("videos", null, v);
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Returns one more than the highest take among rows with this code and kind that are not in
     * state "Đã hủy". COALESCE turns the empty MAX into 0, so the first take is 1. Gaps are not
     * reused: takes 1 and 3 give 4. This query applies no storage or owner filter.
     */
    public int nextTake(String code, String kind) {
        try (Cursor cur = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(take),0)+1 FROM videos WHERE code=? AND kind=? AND state<>?",
                new String[]{code, kind, "Đã hủy"})) {
            return cur.moveToFirst() ? cur.getInt(0) : 1;
        }
    }

    /**
     * Counts the matching non-cancelled rows regardless of their take values. Like nextTake, it
     * counts rows of every storage and owner.
     */
    public int previousCount(String code, String kind) {
        try (Cursor cur = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM videos WHERE code=? AND kind=? AND state<>?",
                new String[]{code, kind, "Đã hủy"})) {
            return cur.moveToFirst() ? cur.getInt(0) : 0;
        }
    }

    /**
     * Builds the name from code, kind and take. For example, code ABC with kind return and take 2
     * gives ABC_TRA_HANG_LAN_2.mp4, and a packing take 1 gives ABC.mp4. A missing or non-numeric
     * take makes parseInt throw.
     */
    public static String filename(Map<String, String> v) {
        int take = Integer.parseInt(v.get("take"));
        return v.get("code") + ("return".equals(v.get("kind")) ? "_TRA_HANG" : "")
                + (take > 1 ? "_LAN_" + take : "") + ".mp4";
    }

    /**
     * Returns false without writing when a row already has this id or this remote id. Otherwise it
     * inserts the row as already uploaded, with progress 100, an empty path and a Google Drive
     * view link built from the remote id. Storage is not set, so the row is personal.
     */
    public boolean importRemote(String id, String remote, String code, String kind,
                                int take, long created, boolean reccam) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            try (Cursor cur = d.rawQuery(
                    "SELECT id FROM videos WHERE id=? OR remote=?",
                    new String[]{id, remote})) {
                if (cur.moveToFirst()) return false;
            }
            ContentValues v = new ContentValues();
            v.put("id", id);
            v.put("remote", remote);
            v.put("rec_generation", reccam ? 1 : 0);
            v.put("code", code);
            v.put("kind", kind);
            v.put("take", take);
            v.put("created", created);
            v.put("path", "");
            v.put("state", "Đã tải lên");
            v.put("progress", 100);
            v.put("link", "https://drive.google.com/file/d/" + remote + "/view");
            d.insertOrThrow("videos", null, v);
            d.setTransactionSuccessful();
            return true;
        } finally { d.endTransaction(); }
    }

    /**
     * pairs alternate column name and value, and every value is stored as a string. An odd-length
     * array reads past its end and throws. Rows that are cloud-owned by another account are not
     * matched, so nothing changes for them.
     */
    public void put(String id, String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        getWritableDatabase().update("videos", v,
                "id=? AND (storage='personal' OR cloud_owner=?)",
                new String[]{id, CloudClient.email(context)});
    }

    public Map<String, String> one(String id) {
        try (Cursor cur = getReadableDatabase().query("videos", null,
                "id=? AND (storage='personal' OR cloud_owner=?)",
                new String[]{id, CloudClient.email(context)}, null, null, null)) {
            // Returns null when the id does not exist or belongs to another account's cloud
            // storage.
            return cur.moveToFirst() ? row(cur) : null;
        }
    }

    public List<Map<String, String>> all() {
        List<Map<String, String>> l = new ArrayList<>();
        try (Cursor cur = getReadableDatabase().query("videos", null,
                "storage='personal' OR cloud_owner=?", new String[]{CloudClient.email(context)},
                null, null, "created DESC")) {
            while (cur.moveToNext()) l.add(row(cur));
        }
        return l;
    }

    /**
     * The owner check runs before any write, so a listing fetched for an account that is no longer
     * signed in is rejected whole. A missing JSON key throws inside the try block, the transaction
     * rolls back, and nothing is written.
     */
    public void importCloud(JSONObject o, String owner) throws Exception {
        if (!owner.equals(CloudClient.email(context))) throw new IOException("Tài khoản đã thay đổi");
        String id = o.getString("vid");
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("storage", "cloud");
            v.put("cloud_owner", owner);
            v.put("rec_generation", 1);
            v.put("remote", o.getString("remote"));
            v.put("code", o.getString("code"));
            v.put("kind", o.getString("kind"));
            v.put("take", o.getInt("take_no"));
            v.put("created", o.getLong("created"));
            String state = o.getString("state");
            // The cloud state "trash" maps to "Trong thùng rác", "deleted" maps to "Đã xóa khỏi
            // Cloud", and any other value maps to "Đã tải lên".
            v.put("state", "trash".equals(state) ? "Trong thùng rác"
                    : "deleted".equals(state) ? "Đã xóa khỏi Cloud" : "Đã tải lên");
            v.put("progress", 100);
            v.put("total", o.getLong("bytes"));
            v.put("sent", o.getLong("bytes"));
            v.put("rate", 0);
            v.put("sharing", o.getString("sharing"));
            v.put("share_policy", o.getString("policy"));
            v.put("protected", o.getInt("protected"));
            v.put("link", o.getString("link"));
            // This is an upsert. It first updates this owner's cloud row with the id. If none
            // exists, it inserts one with an empty path. CONFLICT_IGNORE means that when the id
            // already belongs to a personal row or another owner's row, the insert is skipped and
            // that row is left as it is.
            int changed = d.update("videos", v,
                    "id=? AND storage='cloud' AND cloud_owner=?", new String[]{id, owner});
            if (changed == 0) {
                v.put("id", id);
                v.put("path", "");
                d.insertWithOnConflict("videos", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            d.setTransactionSuccessful();
        } finally { d.endTransaction(); }
    }

    /**
     * Copies every column with getString, so numbers become their text form and NULL columns map
     * to null.
     */
    private Map<String, String> row(Cursor cur) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < cur.getColumnCount(); i++)
            m.put(cur.getColumnName(i), cur.getString(i));
        return m;
    }
}
