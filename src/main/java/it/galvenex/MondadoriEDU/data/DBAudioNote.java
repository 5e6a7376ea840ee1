/*
 * Three ways to get a note: the no-argument constructor gives a blank note with the field
 * defaults, and the two cursor constructors overwrite every field from one row. Those two differ
 * only in which row: the current one, or a position chosen first. No state is shared between
 * instances.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Row model for the "audionote" table, whose schema DBAudioNoteService creates. Fields are filled
 * by looking up each column by name, as DBPageNote does for "pagenote".
 */
public class DBAudioNote implements BaseColumns {

    /**
     * This is the projection used for queries. fromCursor reads every one of these columns.
     */
    public static final String[] COLUMNS = {_ID, "idserver", "idissue", "page", "title",
            "position_x", "position_y", "audiofile_path", "audiofile_uploaded", "status",
            "lastupdate", "userid", "lastupdateAudio", "author_userid", "author_username",
            "author_friendlyname", "share_type", "read"};

    /**
     * Null on a note built without a cursor until a row is read into it.
     */
    public Long id;
    public String idServer = "";
    public String idIssue = "";
    public int page;
    public String title = "";
    public double position_x;
    public double position_y;
    public String audiofilePath = "";
    /**
     * audiofile_uploaded, lastupdate and lastupdateAudio are INTEGER columns read back as their
     * decimal text, for example "1" or "1500".
     */
    public String audiofileUploaded = "0";
    public String status = "";
    public String lastUpdate = "";
    public String userId = "";
    public String lastupdateAudio = "";
    public String authorUserId = "";
    public String authorUsername = "";
    public String authorFriendlyName = "";
    public Integer shareType = 0;
    /**
     * New notes start as read; a note loaded from a row is read only when that column holds 1.
     */
    public Boolean read = true;

    public DBAudioNote() {
        super();
    }

    /**
     * Reads the row the cursor already points at, so the caller must position it first, for
     * example with moveToFirst.
     */
    public DBAudioNote(Cursor cursor) {
        super();

        fromCursor(cursor);
    }

    /**
     * Position is zero-based and must be below the cursor's getCount(), so that the move lands on
     * a row before fromCursor reads it.
     */
    public DBAudioNote(Cursor cursor, int position) {
        super();

        cursor.moveToPosition(position);

        fromCursor(cursor);
    }

    /**
     * Every name in COLUMNS must be in the cursor, since each is looked up by name. A NULL text
     * column gives null, replacing the "" default.
     */
    private void fromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(_ID));
        idServer = cursor.getString(cursor.getColumnIndex("idserver"));
        idIssue = cursor.getString(cursor.getColumnIndex("idissue"));
        page = cursor.getInt(cursor.getColumnIndex("page"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        position_x = cursor.getDouble(cursor.getColumnIndex("position_x"));
        position_y = cursor.getDouble(cursor.getColumnIndex("position_y"));
        audiofilePath = cursor.getString(cursor.getColumnIndex("audiofile_path"));
        audiofileUploaded = cursor.getString(cursor.getColumnIndex("audiofile_uploaded"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        lastUpdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
        userId = cursor.getString(cursor.getColumnIndex("userid"));
        lastupdateAudio = cursor.getString(cursor.getColumnIndex("lastupdateAudio"));
        authorUserId = cursor.getString(cursor.getColumnIndex("author_userid"));
        authorUsername = cursor.getString(cursor.getColumnIndex("author_username"));
        authorFriendlyName = cursor.getString(cursor.getColumnIndex("author_friendlyname"));
        shareType = cursor.getInt(cursor.getColumnIndex("share_type"));
        // Any value but 1, 0 included, gives false.
        read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
    }
}
