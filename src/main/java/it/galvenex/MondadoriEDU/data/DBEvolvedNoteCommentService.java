/*
 * Keeps one shared instance that performs all SQLite reads and writes on the evolvednotecomment
 * table, turning rows into DBEvolvedNoteComment objects. The first getInstance call gets the
 * DatabaseHelper through a SignalCenter signal, then creates or version-checks the table, then
 * obtains the note service instance. A comment points to its parent note either by local id
 * (evolvednoteid) or by server id (evolvednoteidserver). The per-note methods pick one of these
 * columns from whether the note has a non-empty idServer, and they scope rows by userid. Reads
 * skip rows whose status is "D", and the synchronisation query skips comments whose status is "S".
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBEvolvedNoteCommentService {
    
    
    
    /**
     * The instance is created on the first getInstance call and is then shared by every caller for
     * the life of the process.
     */
    private static DBEvolvedNoteCommentService _instance;
    private DatabaseHelper dbHelper;

    /**
     * DBEvolvedNoteCommentService's factory method
     */
    public static DBEvolvedNoteCommentService getInstance( ) {
        // Order matters in this block: dbHelper must be assigned before checkTable runs, because
        // checkTable calls it immediately.
        if (_instance==null) {
            _instance = new DBEvolvedNoteCommentService();
            _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
            _instance.checkTable();
            DBEvolvedNoteService.getInstance();
        }
        return _instance;
    }
    

    /**
     * Check if the table exists and create it if not, otherwise call the upgrade table
     * function when its version is older
     */
    @SuppressWarnings("deprecation")
    public void checkTable(){
        // A missing table is created from CREATE_TABLE. An existing one is upgraded when the
        // stored version is below TABLE_VERSION; for example, with TABLE_VERSION 1 a stored 0
        // calls upgradeTable(0). Either way, the preference is then set to the current version, so
        // the check passes on the next start.
        if(!dbHelper.checkTable(DBEvolvedNoteComment.TABLE_NAME)){
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL(DBEvolvedNoteComment.CREATE_TABLE);
        }else{
            int tableUpgrade = MondadoriHelpers.getPreferenceInt(DBEvolvedNoteComment.TABLE_VERSION_PREF_KEY);
            if(tableUpgrade < DBEvolvedNoteComment.TABLE_VERSION) {
                upgradeTable(tableUpgrade);
            }
        }
        //update table version in preferences
        MondadoriHelpers.setPreferenceInt(DBEvolvedNoteComment.TABLE_VERSION_PREF_KEY, DBEvolvedNoteComment.TABLE_VERSION);
    }
    /**
     * This is called with the stored version number; the body is empty at table version 1.
     */
    private void upgradeTable(int fromVersion){
        // nothing to upgrade for the current table version
    }

    /**
     * Looks a row up by its local _id. Returns null when no row matches, and otherwise builds the
     * comment from the first row. The cursor is closed on both paths.
     */
    public DBEvolvedNoteComment getEvolvedNoteComment(int id){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cursor = db.query(
                DBEvolvedNoteComment.TABLE_NAME,  // The table to query
                DBEvolvedNoteComment.COLUMNS,               // The columns to return
                "_id = ?",                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        if(cursor.getCount()==0){ cursor.close(); return null; }
        DBEvolvedNoteComment comment = new DBEvolvedNoteComment(cursor, 0);
        cursor.close();
        return comment;
        
    }
    /**
     * The username argument is matched against the userid column, so a server id finds a row only
     * for that user. If several rows match, only the first one the query yields is returned, since
     * no sort order is given.
     */
    public DBEvolvedNoteComment getEvolvedNoteCommentByIdServer(long idserver, String username){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {String.valueOf(idserver),username};
        Cursor cursor = db.query(
                DBEvolvedNoteComment.TABLE_NAME,  // The table to query
                DBEvolvedNoteComment.COLUMNS,               // The columns to return
                "idserver = ? AND userid = ?",                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        if(cursor.getCount()==0){ cursor.close(); return null; }
        DBEvolvedNoteComment comment = new DBEvolvedNoteComment(cursor, 0);
        cursor.close();
        return comment;
        
    }
    
    /**
     * creationTime is compared as a bound text argument against the stored column. Returns null
     * when nothing matches, otherwise the first matching row.
     */
    public DBEvolvedNoteComment getEvolvedNoteCommentByCreationTime(String creationTime, String username){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = {creationTime,username};
        Cursor cursor = db.query(
                DBEvolvedNoteComment.TABLE_NAME,  // The table to query
                DBEvolvedNoteComment.COLUMNS,               // The columns to return
                "creationtime = ? AND userid = ?",                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        if(cursor.getCount()==0){ cursor.close(); return null; }
        DBEvolvedNoteComment evolvedNoteComment = new DBEvolvedNoteComment(cursor, 0);
        cursor.close();
        return evolvedNoteComment;
        
    }
    
    /**
     * Saves a comment and returns its row id. The _id value is put even when null; on insert, a
     * NULL into the INTEGER PRIMARY KEY column lets SQLite assign a new rowid. read is bound as 1
     * or 0, matching the ==1 test used when reading.
     */
    public Long setEvolvedNoteComment(DBEvolvedNoteComment evolvedNoteComment){
        ContentValues values = new ContentValues();
        values.put(DBEvolvedNoteComment._ID, evolvedNoteComment.id);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_IDSERVER, evolvedNoteComment.idServer);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_TEXT, evolvedNoteComment.text);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID, evolvedNoteComment.evolvedNoteId);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER, evolvedNoteComment.evolvedNoteIdServer);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_AUTHOR_USERNAME, evolvedNoteComment.authorUserName);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_AUTHOR_FRIENDLYNAME, evolvedNoteComment.authorFriendlyName);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_USERID, evolvedNoteComment.userid);
        values.put(DBEvolvedNoteComment.COLUMN_NAME_READ, evolvedNoteComment.read);
        //allow the update to only change certain fields
        if(evolvedNoteComment.lastUpdate!=null)
            values.put(DBEvolvedNoteComment.COLUMN_NAME_LASTUPDATE, evolvedNoteComment.lastUpdate);
        // Only lastUpdate, creationtime and status are skipped when null, so an update leaves
        // those columns unchanged. Every other field is written even when null or empty.
        if(evolvedNoteComment.creationtime!=null)
            values.put(DBEvolvedNoteComment.COLUMN_NAME_CREATIONTIME, evolvedNoteComment.creationtime);
        if(evolvedNoteComment.status!=null)
            values.put(DBEvolvedNoteComment.COLUMN_NAME_STATUS, evolvedNoteComment.status);
        //if we have an id, update, or insert otherwise
        long newRowId;
        // On the update path, the caller's id is returned even if no row had that id, because the
        // update count is discarded. On the insert path, SQLiteDatabase.insert returns -1 if the
        // insert fails.
        if(evolvedNoteComment.id != null){
            updateEvolvedNoteComment(evolvedNoteComment.id, values);
            newRowId = evolvedNoteComment.id;
        }else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            newRowId = db.insert(
                    DBEvolvedNoteComment.TABLE_NAME,
                    null,
                    values);
        }
        return newRowId;
    }
    
    /**
     * Writes the given values to the row with this _id and returns how many rows changed, which is
     * 0 or 1 since _id is the primary key.
     */
    public int updateEvolvedNoteComment(Integer id, ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(
                DBEvolvedNoteComment.TABLE_NAME,
                values,
                DBEvolvedNoteComment._ID+ "= ?",
                new String[] {String.valueOf(id)});
    }
    
    /**
     * Returns an open cursor over one note's comments, ordered by creationtime; the caller must
     * close it. For example, a note with idServer "42" selects evolvednoteidserver = '42', while a
     * note with idServer "" and id 7 selects evolvednoteid = '7'.
     */
    public Cursor getEvolvedNoteComments(DBEvolvedNote evolvedNote){
        String parentSelection;
        String parentNoteId;
        if(evolvedNote.idServer!=null && !"".equals(evolvedNote.idServer)){
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = ? ";
            parentNoteId = evolvedNote.idServer;
        }else{
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+" = ? ";
            parentNoteId = String.valueOf(evolvedNote.id);
        }
        // Allow only valid entry, and only own evolved notes comments
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_STATUS+" != ? AND "+DBEvolvedNoteComment.COLUMN_NAME_USERID+" = ?";
        String[] finalSelectionArgs = {parentNoteId, "D", evolvedNote.userId};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
                
        return db.query(
                DBEvolvedNoteComment.TABLE_NAME,  // The table to query
                DBEvolvedNoteComment.COLUMNS,               // The columns to return
                parentSelection,                                // The columns for the WHERE clause
                finalSelectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                DBEvolvedNoteComment.COLUMN_NAME_CREATIONTIME                                 // The sort order
        );
        
    }
    /**
     * Counts the unread comments of one note, using the same status and user filters as
     * getEvolvedNoteComments. A note without a server id returns 0 without querying the database,
     * even if it has comments linked by local id.
     */
    public int countUnreadEvolvedNoteComments(DBEvolvedNote evolvedNote){
        String parentSelection;
        String parentNoteId;
        if(evolvedNote.idServer!=null && !"".equals(evolvedNote.idServer)){
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = ? ";
            parentNoteId = evolvedNote.idServer;
        }else{
            return 0;
        }
        // Allow only valid, unread entries of own evolved notes comments
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_STATUS+" != ? AND "+DBEvolvedNoteComment.COLUMN_NAME_USERID+" = ?";
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_READ+" = 0";
        String[] finalSelectionArgs = {parentNoteId, "D", evolvedNote.userId};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
                
        Cursor cursor = db.query(
                DBEvolvedNoteComment.TABLE_NAME,  // The table to query
                DBEvolvedNoteComment.COLUMNS,               // The columns to return
                parentSelection,                                // The columns for the WHERE clause
                finalSelectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                DBEvolvedNoteComment.COLUMN_NAME_CREATIONTIME                                 // The sort order
        );
        // The count comes from the cursor's row count over the full projection; the cursor is then
        // closed before returning.
        int count = cursor.getCount();
        cursor.close();
        return count;
        
    }
    
    /**
     * Sets the status of one comment and stamps lastupdate with the current time in milliseconds.
     * Returns the number of rows changed.
     */
    public int changeEvolvedNoteCommentStatus(Integer id, String status){
        ContentValues args = new ContentValues();
        args.put(DBEvolvedNoteComment.COLUMN_NAME_STATUS, status);
        args.put(DBEvolvedNoteComment.COLUMN_NAME_LASTUPDATE, MondadoriHelpers.getTimestampMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(DBEvolvedNoteComment.TABLE_NAME, args, "_id= ?", new String[] {String.valueOf(id)});
    }
    //set the server id of the parent note on its comments
    public int updateCommentsEvolvedNoteServerId(String evolvedNoteId, String evolvedNoteIdServer){
        // Copies the parent's server id onto every comment that holds the given local note id,
        // whatever their userid. After this, server-id based lookups find those comments.
        ContentValues args = new ContentValues();
        args.put(DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER, evolvedNoteIdServer);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(DBEvolvedNoteComment.TABLE_NAME, args, DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+"= ?", new String[] {evolvedNoteId});
    }
    public void deleteEvolvedNoteComment(Integer id){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes the row with this local _id, if it exists; the result of delete is not returned.
        db.delete(DBEvolvedNoteComment.TABLE_NAME, "_id = ?", new String[] {String.valueOf(id)});
    }
    public void deleteEvolvedNoteCommentByIdServer(long id_server, String userId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes by server id, limited to the given user's rows, matching the lookup in
        // getEvolvedNoteCommentByIdServer.
        db.delete(DBEvolvedNoteComment.TABLE_NAME, "idserver = ? AND userid = ?", new String[] {String.valueOf(id_server),userId});
    }
    public void deleteAllEvolvedNoteComments(DBEvolvedNote lastNote){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        String parentSelection;
        String parentNoteId;
        // An empty or null idServer selects the local id here.
        // Comments are removed whatever their status.
        if(lastNote.idServer == null || "".equals(lastNote.idServer)){
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+" = ? ";
            parentNoteId = String.valueOf(lastNote.id);
        }else{
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = ? ";
            parentNoteId = lastNote.idServer;
        }
        // The delete is limited to comments stored under the note's own userId.
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_USERID+"= ?";
        String[] selectionArgs = {parentNoteId, lastNote.userId};
        db.delete(DBEvolvedNoteComment.TABLE_NAME, parentSelection, selectionArgs);
    }
    /**
     * Deletes every comment of one issue for one user, in two passes, because a comment links to
     * its parent either by server id or by local id. The first pass takes comments with a
     * non-empty parent server id that appears among the user's notes in that issue. The second
     * pass takes comments with an empty or NULL parent server id whose local parent id is one of
     * those notes.
     */
    public void deleteAllIssueEvolvedNoteComments(String idIssue, String username){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        //evolvednote that has been already synced with server
        String parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" != '' "
                + "AND "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IS NOT NULL";
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_USERID+" = ?";
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IN (SELECT DISTINCT idserver FROM evolvednote WHERE idissue = ? AND userid= ?)";
        // The argument order follows the placeholders: the comment's userid, then the issue and
        // userid used inside the subquery.
        String[] selectionArgs = {username, idIssue, username};
        
        db.delete(DBEvolvedNoteComment.TABLE_NAME, parentSelection, selectionArgs);
        
        //evolvednote not synced with server yet
        parentSelection = "("+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = '' "
                + "OR "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IS NULL) AND ";
        parentSelection += DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+" IN";
        // This pass has no filter on the comment's own userid; the user scope comes only from the
        // parent note's userid in the subquery.
        parentSelection += " (SELECT DISTINCT _id FROM evolvednote WHERE idissue = ? AND userid= ?)";
        selectionArgs = new String[]{idIssue, username};
        db.delete(DBEvolvedNoteComment.TABLE_NAME, parentSelection, selectionArgs);
    }
    /**
     * Same two-pass delete as the overload above, but with no user filter at all, so the comments
     * of all users' notes in the issue are removed.
     */
    public void deleteAllIssueEvolvedNoteComments(String id_issue){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        //evolvednote that has been already synced with server
        String parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" != '' "
                + "AND "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IS NOT NULL";
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IN (SELECT DISTINCT idserver FROM evolvednote WHERE idissue = ?)";
        String[] selectionArgs = new String[]{id_issue};
        db.delete(DBEvolvedNoteComment.TABLE_NAME, parentSelection, selectionArgs);
        
        //evolvednote not synced with server yet
        parentSelection = "("+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = '' "
                + "OR "+DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" IS NULL) AND ";
        parentSelection += DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+" IN";
        parentSelection += " (SELECT DISTINCT _id FROM evolvednote WHERE idissue = ?)";
        selectionArgs = new String[]{id_issue};
        db.delete(DBEvolvedNoteComment.TABLE_NAME, parentSelection, selectionArgs);
    }
    
    /**
     * Sets read to 1 on all of the note's comments under the note's userId, whatever their status.
     * The parent column is chosen the same way as in deleteAllEvolvedNoteComments.
     */
    public void markNoteCommentsRead(DBEvolvedNote note){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        ContentValues args = new ContentValues();
        args.put(DBEvolvedNoteComment.COLUMN_NAME_READ, 1);
        
        String parentSelection;
        String parentNoteId;
        if(note.idServer == null || "".equals(note.idServer)){
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_ID+" = ? ";
            parentNoteId = String.valueOf(note.id);
        }else{
            parentSelection = DBEvolvedNoteComment.COLUMN_NAME_EVOLVEDNOTE_IDSERVER+" = ? ";
            parentNoteId = note.idServer;
        }
        parentSelection += " AND "+DBEvolvedNoteComment.COLUMN_NAME_USERID+"= ?";
        String[] selectionArgs = {parentNoteId, note.userId};
        
        db.update(DBEvolvedNoteComment.TABLE_NAME, args, parentSelection, selectionArgs);
        
    }
    
    
    /**
     * Sets a new status and lastupdate on every comment of the user's notes in one issue, and
     * returns the number of rows changed. A parent note with status "N" is joined to its comments
     * by local id, and any other parent by server id. The join sits in an _id IN subquery because
     * update works on a single table. The unqualified idissue column resolves to evolvednote,
     * since the comment table has no such column.
     */
    public int changeAllEvolvedNoteStatus(String idIssue, String status, String username){
        // new notes are joined by local id, the others by server id
        String parentSelection = "(( en.status = ? AND enc.evolvednoteid = en._id)"
                + " OR ( en.status != ? AND enc.evolvednoteidserver = en.idserver))"
                + " AND idissue = ? "
                + " AND enc.userid = ? "
                + " AND en.userid = enc.userid";
        
        String tables = "evolvednote en, evolvednotecomment enc";
        
        String[] selectionArgs = {"N","N",idIssue,username};
        
        ContentValues args = new ContentValues();
        args.put(DBEvolvedNoteComment.COLUMN_NAME_STATUS, status);
        args.put(DBEvolvedNoteComment.COLUMN_NAME_LASTUPDATE, MondadoriHelpers.getTimestampMillis());
        
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update(DBEvolvedNoteComment.TABLE_NAME, args,
                "_id IN (SELECT enc._id FROM " + tables + " WHERE " + parentSelection + ")", selectionArgs);
    }
    /**
     * Returns, as an array, the comments of one issue that still need to be sent. It uses the same
     * parent join as changeAllEvolvedNoteStatus, and skips comments with status "S" and parents
     * with status "D". The array is empty when nothing matches.
     */
    public DBEvolvedNoteComment[] getEvolvedNoteCommentsToSynchronize(String idIssue, String username){
        // new notes are joined by local id, the others by server id
        String parentSelection = "(( en.status = ? AND enc.evolvednoteid = en._id)"
            + " OR ( en.status != ? AND enc.evolvednoteidserver = en.idserver))"
            + " AND idissue = ? "
            + " AND enc.userid = ?"
            + " AND en.userid = ? "
            + " AND enc.status != ?"
            + " AND en.status != ? "
            + " AND en.userid = enc.userid";
           
        String tables = "evolvednote en, evolvednotecomment enc";
        String[] selectionArgs = {"N","N",idIssue,username,username,"S","D"};
        // The whole projection is one string element. enc.* yields plain column names, so the
        // cursor constructor finds them by name, and en.imagepath adds the parent's image path as
        // imagepath.
        String[] finalColumns = {"enc.*, en.imagepath"};
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
                
        Cursor cursor = db.query(
                tables,  // The table to query
                finalColumns,               // The columns to return
                parentSelection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                 // The sort order
        );
        DBEvolvedNoteComment ennotes[] = new DBEvolvedNoteComment[cursor.getCount()];
        // Each iteration moves the cursor to row i inside the constructor, and then copies the
        // parent's image path into the otherwise unstored imageFilePath field.
        for(int i=0; i<cursor.getCount(); i++){
            ennotes[i] = new DBEvolvedNoteComment(cursor, i);
            ennotes[i].imageFilePath = cursor.getString(cursor.getColumnIndex("imagepath"));
            Log.d("MEBOOK", "sync evolved note comment:"+ennotes[i].text);
        }
        cursor.close();
        return ennotes;
    }
}
