/*
 * Keeps ad sessions in one SQLite table. Each row holds the session's id as text and the whole
 * session as a Java-serialized blob. addSession serializes and inserts, and deleteSession removes
 * by id. Both readers go through query, which sorts by the autoincrement row id, so sessions come
 * back in the order they were added. Each of these calls opens the database and closes it before
 * returning, so no connection stays open between calls.
 */
package eu.lorneza.sdk.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.lorneza.api.entities.AdSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Ad sessions waiting to be shown, oldest first, kept in SQLite so that every instance sees them.
 */
class AdListCache extends SQLiteOpenHelper {

    public AdListCache(Context context) {
        super(context, "adlistcache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The session id is not unique, so adding the same session twice gives two rows; only the
        // row id sets the order.
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, session BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<AdSession> getSessions() {
        return query(null);
    }

    /** The oldest cached session, or null; it stays cached. */
    public AdSession getNextSession() {
        // The limit is passed as text into the LIMIT clause, so at most the first row by id is
        // read.
        List<AdSession> sessions = query("1");
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public void addSession(AdSession session) {
        ContentValues values = new ContentValues();
        // The id is kept as its own column so deleteSession can match rows without deserializing
        // any blob.
        values.put("session_id", session.getSession_id());
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
            out.flush();
            values.put("session", bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert("sessions", null, values);
        }
    }

    public void deleteSession(String sessionId) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Removes every row with this id; an unknown id removes nothing.
            db.delete("sessions", "session_id = ?", new String[]{sessionId});
        }
    }

    private List<AdSession> query(String limit) {
        List<AdSession> sessions = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query("sessions", new String[]{"session"}, null, null, null, null, "id", limit)) {
            while (cursor.moveToNext()) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                    sessions.add((AdSession) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    // One row that cannot be read back fails the whole call instead of being
                    // skipped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return sessions;
    }
}
