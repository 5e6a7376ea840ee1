package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Row model for "audionotecomment", whose schema DBAudioNoteCommentService creates. A comment
 * points to its note both by local id (audionoteid) and by server id (audionoteidserver).
 */
public class DBAudioNoteComment implements BaseColumns {

	public static final String[] COLUMNS = { _ID, "idserver", "audionoteid", "audionoteidserver", "text", "userid", "author_username", "author_friendlyname", "status", "lastupdate", "creationtime", "read" };

	public Integer id;
	public String idServer = "";
	public String audioNoteId = "";
	public String audioNoteIdServer = null;
	public String text = "";
	public String userid = "";
	public String authorUserName = "";
	public String authorFriendlyName = "";
	public String status = "";
	public String lastUpdate = "";
	public String creationtime = "";
	public Boolean read = true;

	/**
	 * Not a table column. The cursor constructor never sets it; the sync query assigns it from the
	 * note side of its join.
	 */
	public String audioFilePath = null;

	public DBAudioNoteComment(){
		super();
	}

	/**
	 * Moves to the zero-based position, then copies that row by column name, so a join cursor
	 * (anc.*, an.audiofile_path) works too.
	 */
	public DBAudioNoteComment(Cursor cursor, int position){
		super();

		cursor.moveToPosition(position);

		id = cursor.getInt(cursor.getColumnIndex(_ID));
		idServer = cursor.getString(cursor.getColumnIndex("idserver"));
		audioNoteId = cursor.getString(cursor.getColumnIndex("audionoteid"));
		audioNoteIdServer = cursor.getString(cursor.getColumnIndex("audionoteidserver"));
		text = cursor.getString(cursor.getColumnIndex("text"));
		userid = cursor.getString(cursor.getColumnIndex("userid"));
		authorUserName = cursor.getString(cursor.getColumnIndex("author_username"));
		authorFriendlyName = cursor.getString(cursor.getColumnIndex("author_friendlyname"));
		status = cursor.getString(cursor.getColumnIndex("status"));
		lastUpdate = cursor.getString(cursor.getColumnIndex("lastupdate"));
		creationtime = cursor.getString(cursor.getColumnIndex("creationtime"));
		// Only 1 maps to true. NULL reads as 0 and gives false.
		read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
	}
}
