package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Service di gestione per le note del daoEvolved
 *
 */
public class DBEvolvedNoteService {

    /**
     * Created lazily by getInstance(); the non-final static lets every caller share one dbHelper.
     */
    private static DBEvolvedNoteService _instance = null;

    private DatabaseHelper dbHelper;

    /**
     * Restituisce l'istanza singleton del service.
     *
     * @return istanza del service
     */
    public static DBEvolvedNoteService getInstance() {
        if (_instance == null) {
            _instance = new DBEvolvedNoteService();
            // dbHelper has to be assigned before checkTable(), which uses it to look up and create
            // the table.
            _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(
                    R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
            _instance.checkTable();
        }
        return _instance;
    }

    /**
     * Controlla l'esistenza della tabella del database per le note evolved.
     */
    public void checkTable() {
        // A new table is created with the full version-1 schema, so it never goes through
        // upgradeTable.
        if (!dbHelper.checkTable("evolvednote")) {
            dbHelper.getWritableDatabase().execSQL("CREATE TABLE evolvednote (_id INTEGER PRIMARY KEY  NOT NULL ,idserver INTEGER DEFAULT (NULL) ,idissue VARCHAR(16) NOT NULL ,page INTEGER NOT NULL ,title VARCHAR,text VARCHAR,imagepath VARCHAR,imageuploaded INTEGER DEFAULT (0) ,status VARCHAR(1),lastupdate INTEGER,userid VARCHAR DEFAULT (''),author_userid VARCHAR,author_username VARCHAR,author_friendlyname VARCHAR,share_type INTEGER DEFAULT 0,read INTEGER DEFAULT 1);");
        } else {
            // Se la tabella esiste, faccio un check sulla versione del DB
            int currentVersion = MondadoriHelpers.getPreferenceInt("table_version_evolvednote");

            // upgradeTable only handles -1. Any other value below 1 just gets its stored version
            // set to 1 below.
            if (currentVersion < 1) {
                this.upgradeTable(currentVersion);
            }

        }
        // This is written on every path, including right after a fresh CREATE, so later starts
        // skip the upgrade.
        MondadoriHelpers.setPreferenceInt("table_version_evolvednote", 1);
    }

    /**
     * Controlla se la tabella del database per le note evolved esiste.
     *
     * @return true se la tabella esiste
     */
    public boolean tableExists() {
        return dbHelper.checkTable("evolvednote");
    }

    /**
     * Aggiorna la struttura della tabella se necessario.
     *
     * @param currentVersion La versione esistente della tabella
     */
    private void upgradeTable(int currentVersion) {
        Log.i("MEBOOK", "Upgrading table evolvednote from version " + currentVersion + " to version 1");
        // Column additions for tables made before the author, share and read columns existed.
        switch (currentVersion) {
            case -1:
                // Versione precedente a questa funzionalità: aggiorno la tabella
                try {
                    // author_userid has to be added before the UPDATE that fills it.
                    boolean authorAdded = execIgnoringError("ALTER TABLE evolvednote ADD COLUMN author_userid VARCHAR;");
                    // Existing rows get the owner as author. Without this, they fail the
                    // author_userid = userid filter and userIsAuthor() returns false for them.
                    // Only for a new column: an existing one keeps the authors of shared notes.
                    if (authorAdded) execIgnoringError("UPDATE evolvednote SET author_userid = userid;");
                    execIgnoringError("ALTER TABLE evolvednote ADD COLUMN author_username VARCHAR;");
                    execIgnoringError("ALTER TABLE evolvednote ADD COLUMN author_friendlyname VARCHAR;");
                    execIgnoringError("ALTER TABLE evolvednote ADD COLUMN share_type INTEGER DEFAULT 0;");
                    // DEFAULT 1 makes every pre-existing note count as already read.
                    execIgnoringError("ALTER TABLE evolvednote ADD COLUMN read INTEGER DEFAULT 1;");
                    break;
                } catch (Exception ex) {
                    // A failing statement is logged and the remaining ALTERs still run. Control falls through to
                    // default and only the log entry is left.
                    Log.e("MEBOOK", ex.getMessage(), ex);
                }
            default:
                break;
        }
    }

    private boolean execIgnoringError(String sql) {
        try {
            dbHelper.getWritableDatabase().execSQL(sql);
            return true;
        } catch (Exception ex) {
            Log.e("MEBOOK", ex.getMessage(), ex);
            return false;
        }
    }

    /* *****************************************
     * Metodi per data module.
     * *****************************************/

    /**
     * Restituisce la nota *evolved* con l'id specificato.
     *
     * @param evolvedNoteId ID della nota evolved
     * @return DBEvolvedNote corrispondente o null se non trovata
     */
    public DBEvolvedNote getEvolvedNote(long evolvedNoteId) {
        DBEvolvedNote evolvedNote = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                "_id = ?",
                new String[]{String.valueOf(evolvedNoteId)},
                null, // don't group the rows
                null, // don't filter by row groups
                null  // The sort order
        );

        try {
            // The finally block still closes the cursor when this early return is taken. A missing
            // id gives null, not an exception.
            if (c.getCount() == 0) return null;
            evolvedNote = new DBEvolvedNote(c, 0);
        } finally {
            c.close();
        }

        return evolvedNote;
    }

    /**
     * Restituisce la nota *evolved* con il nome file specificato.
     *
     * @param name   Nome del file immagine della nota
     * @param userId ID dell'utente
     * @return DBEvolvedNote corrispondente o null se non trovata
     */
    public DBEvolvedNote getEvolvedNoteByImageName(String name, String userId) {
        DBEvolvedNote evolvedNote = null;

        String selection = "imagepath = ? AND userid = ?";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                selection,
                new String[]{name, userId},
                null, // don't group the rows
                null, // don't filter by row groups
                null  // The sort order
        );

        try {
            // No sort order, so if several rows share the image name for the user, which one is
            // returned is unspecified.
            if (c.getCount() == 0) return null;
            evolvedNote = new DBEvolvedNote(c, 0);
        } finally {
            c.close();
        }

        return evolvedNote;
    }

    /**
     * Salva la DBEvolvedNote dentro il database locale.
     *
     * @param evolvedNote Nota evolved da creare o salvare
     * @return ID della nota evolved salvata
     */
    public Long setEvolvedNote(DBEvolvedNote evolvedNote) {
        // _id, idissue, title and text are always written, even when null, so an update clears a
        // null title or text. The remaining fields are written only when non-null, so an update
        // keeps their stored values.
        ContentValues values = new ContentValues();
        values.put("_id", evolvedNote.id);
        values.put("idissue", evolvedNote.idIssue);
        values.put("title", evolvedNote.title);
        values.put("text", evolvedNote.text);

        // On insert, page and idissue are NOT NULL with no default. A note lacking either makes
        // insert() return -1.
        if (evolvedNote.page != null)
            values.put("page", evolvedNote.page);

        if (evolvedNote.imagePath != null)
            values.put("imagepath", evolvedNote.imagePath);

        if (evolvedNote.userId != null)
            values.put("userid", evolvedNote.userId);

        if (evolvedNote.imageUploaded != null)
            values.put("imageuploaded", evolvedNote.imageUploaded);

        if (evolvedNote.lastUpdate != null)
            values.put("lastupdate", evolvedNote.lastUpdate);

        if (evolvedNote.idServer != null)
            values.put("idserver", evolvedNote.idServer);

        if (evolvedNote.status != null)
            values.put("status", evolvedNote.status);

        if (evolvedNote.authorUserId != null)
            values.put("author_userid", evolvedNote.authorUserId);

        if (evolvedNote.authorUsername != null)
            values.put("author_username", evolvedNote.authorUsername);

        if (evolvedNote.authorFriendlyName != null)
            values.put("author_friendlyname", evolvedNote.authorFriendlyName);

        if (evolvedNote.shareType != null)
            values.put("share_type", evolvedNote.shareType);

        // The Boolean is stored as 1/0 to match the INTEGER column.
        if (evolvedNote.read != null)
            values.put("read", (evolvedNote.read ? 1 : 0));

        // Insert/Update the new row, returning the primary key value of the new row
        long newRowId;
        // A non-null id always means update. If no row has that id, nothing is inserted and the id
        // is still returned.
        if (evolvedNote.id != null) {
            updateEvolvedNote(evolvedNote.id, values);
            newRowId = evolvedNote.id;
        } else {
            // _id was put as null, so SQLite assigns the INTEGER PRIMARY KEY. insert() returns -1
            // on failure.
            newRowId = dbHelper.getWritableDatabase().insert("evolvednote", null, values);
        }

        return newRowId;
    }

    /**
     * Aggiorna i dati di una nota evolved.
     *
     * @param id     ID della nota evolved da aggiornare
     * @param values I nuovi dati della nota
     * @return Numero di righe aggiornate
     */
    public int updateEvolvedNote(Long id, ContentValues values) {

        // Which row to update, based on the ID
        String selection = "_id= ?";

        // A null id becomes the text "null", which matches no row, so 0 is returned.
        String[] selectionArgs = {String.valueOf(id)};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare

    }

    /**
     * Restituisce i DBEvolvedNotes per un determinato ISSUE.
     *
     * @param idIssue               ID dell'ISSUE
     * @param userId                ID dell'utente per cui ricercare le note
     * @param excludeDeleted        Se true, non vengono restituite quelle considerate eliminate
     * @param excludeSharedByOthers Se true, non vengono restituite le note condivise da altri utenti
     * @return Cursor con i record di note evolved per l'ISSUE
     */
    public Cursor getEvolvedNotesByIssue(String idIssue, String userId, boolean excludeDeleted, boolean excludeSharedByOthers) {
        Cursor c;

        // With no user, this falls back to the public notes (userid ''). Both flags are ignored
        // there and deleted notes are always excluded.
        if (userId == null || "".equals(userId))
            return getPublicEvolvedNotesByIssue(idIssue);

        String selection = "idissue = ?  AND userid = ?";

        String selectionArgs[] = new String[]{idIssue, userId};

        if (excludeDeleted)
            selection = selection + " AND status != 'D'";

        if (excludeSharedByOthers)
            selection = selection + " AND author_userid = userid";

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "page,title";

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                selection,
                selectionArgs,
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );

        // The caller owns this cursor and must close it.
        return c;
    }

    /**
     * Restituisce la DBEvolvedNote corrispondente all'evolvedNoteIdServer specificato.
     *
     * @param evolvedNoteIdServer ID del server della nota evolved
     * @param userId              ID dell'utente
     * @return DBEvolvedNote trovata o null se non esistente
     */
    public DBEvolvedNote getEvolvedNoteByIdserver(long evolvedNoteIdServer, String userId) {

        DBEvolvedNote evolvedNote = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                "idserver = ? AND userid = ?",
                new String[]{String.valueOf(evolvedNoteIdServer), userId},
                null, // don't group the rows
                null, // don't filter by row groups
                null  // The sort order
        );

        try {
            if (c.getCount() == 0) return null;
            evolvedNote = new DBEvolvedNote(c, 0);
        } finally {
            c.close();
        }

        return evolvedNote;
    }

    /**
     * Restituisce i DBEvolvedNotes pubbliche per un determinato ISSUE.
     *
     * @param idIssue ID dell'ISSUE
     * @return Cursor con i record di note evolved per l'ISSUE
     */
    public Cursor getPublicEvolvedNotesByIssue(String idIssue) {
        return this.getPublicEvolvedNotesByIssue(idIssue, true);
    }

    /**
     * Restituisce i DBEvolvedNotes pubbliche per un determinato ISSUE.
     *
     * @param idIssue        ID dell'ISSUE
     * @param excludeDeleted Se true, non vengono restituite quelle considerate eliminate
     * @return Cursor con i record di note evolved per l'ISSUE
     */
    public Cursor getPublicEvolvedNotesByIssue(String idIssue, boolean excludeDeleted) {
        Cursor c;

        // Public notes are the rows stored with an empty userid, the column default.
        String selection = "idissue = ? AND userid = ''";

        String[] selectionArgs;

        if (excludeDeleted) {
            // Same NULL rule as above: rows with a NULL status are dropped when excludeDeleted is
            // true.
            selection = selection + " AND status != ?";
            selectionArgs = new String[]{idIssue, "D"};

        } else {
            selectionArgs = new String[]{idIssue};
        }

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "title";

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                selection,
                selectionArgs,
                null, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
        );

        // The caller owns this cursor and must close it.
        return c;
    }

    /**
     * Aggiorna il flag sull'upload dell'immagine della nota evolved corrispondente all'ID del server specificato.
     *
     * @param evolvedCommentIdServer ID server della nota evolved
     * @param userId                 ID dell'utente
     * @param uploaded               Nuovo valore
     * @return Numero di righe aggiornate
     */
    public int setEvolvedNoteImageUploaded(Integer evolvedCommentIdServer, String userId, Integer uploaded) {
        ContentValues values = new ContentValues();
        values.put("imageuploaded", uploaded);

        // Which row to update, based on the ID
        String selection = "idserver = ? AND userid = ?";

        String[] selectionArgs = {String.valueOf(evolvedCommentIdServer), userId};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare
    }

    /**
     * Aggiorna il valore dello status di una nota evolved.
     *
     * @param id     ID della nota evolved
     * @param status Nuovo valore
     * @return Numero di righe aggiornate
     */
    public int changeEvolvedNoteStatus(Long id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Status and share-type changes also refresh lastupdate. setNoteRead does not.
        values.put("lastupdate", MondadoriHelpers.getTimestampMillis());

        // Which row to update, based on the ID
        String selection = "_id= ?";

        String[] selectionArgs = {String.valueOf(id)};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare

    }

    /**
     * Aggiorna il flag SHARETYPE con il nuovo valore specificato.
     *
     * @param id        ID della nota da aggiornare
     * @param shareType Nuovo valore
     * @return Numero di righe aggiornate
     */
    public int changeEvolvedNoteShareType(Long id, Integer shareType) {
        ContentValues values = new ContentValues();
        values.put("share_type", shareType);
        values.put("lastupdate", MondadoriHelpers.getTimestampMillis());

        // Which row to update, based on the ID
        String selection = "_id= ?";

        String[] selectionArgs = {String.valueOf(id)};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare

    }

    /**
     * Imposta la nota evolved come già letta.
     *
     * @param id ID della nota
     * @return Numero di righe aggiornate
     */
    public int setNoteRead(Long id) {
        ContentValues values = new ContentValues();
        // This only ever sets read to 1. Nothing in this class resets it to 0.
        values.put("read", 1);

        // Which row to update, based on the ID
        String selection = "_id= ?";

        String[] selectionArgs = {String.valueOf(id)};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare
    }

    /**
     * Cancella la DBEvolvedNote con l'IDSERVER specificato.
     *
     * @param evolvedNoteIdServer ID della nota evolved da eliminare
     * @param userId              ID dell'utente
     */
    public void deleteEvolvedNoteWithIdServer(Long evolvedNoteIdServer, String userId) {
        dbHelper.getWritableDatabase().delete("evolvednote", "idserver = ? AND userid = ?", new String[]{String.valueOf(evolvedNoteIdServer), userId});
    }

    /**
     * Elimina fisicamente la nota evolved.
     *
     * @param evolvedNoteId ID della nota evolved da eliminare
     */
    public void deleteEvolvedNote(Long evolvedNoteId) {
        dbHelper.getWritableDatabase().delete("evolvednote", "_id = ?", new String[]{String.valueOf(evolvedNoteId)});
    }

    /**
     * Elimina fisicamente le note evolved di un ISSUE mai sincronizzate sul server
     *
     * @param idIssue ID ISSUE
     * @param userId  ID utente
     */
    public void deleteIssueUnsynchronizedEvolvedNotes(String idIssue, String userId) {
        // Deletes only status 'N' rows. Notes in any other status stay.
        dbHelper.getWritableDatabase().delete("evolvednote", "idissue = ? AND status = ? AND userid = ?", new String[]{idIssue, "N", userId});
    }

    /**
     * Elimina fisicamente tutte le note evolved di un ISSUE.
     *
     * @param idIssue ID ISSUE
     * @param userId  ID utente
     */
    public void deleteAllIssueEvolvedNotes(String idIssue, String userId) {
        // A null user targets the public rows. An empty string takes the else branch and matches
        // the same '' rows.
        if (userId == null)
            dbHelper.getWritableDatabase().delete("evolvednote", "idissue = ? AND userid = ''", new String[]{idIssue});
        else
            dbHelper.getWritableDatabase().delete("evolvednote",
                    "idissue = ? AND userid = ?",
                    new String[]{idIssue, userId});
    }

    /**
     * Aggiorna il valore dello status di tutte le note definite per un ISSUE.
     *
     * @param idIssue ID ISSUE
     * @param status  Nuovo valore
     * @param userId  ID utente
     * @return Numero di righe aggiornate
     */
    public int changeAllEvolvedNoteStatus(String idIssue, String status, String userId) {
        ContentValues values = new ContentValues();
        // Applies to every note of the user for the issue, including those already marked 'D'.
        values.put("status", status);
        values.put("lastupdate", MondadoriHelpers.getTimestampMillis());

        // Which rows to update, based on the ISSUE and the user
        String selection = "idissue= ? AND userid = ?";

        String[] selectionArgs = {idIssue, userId};

        return dbHelper.getWritableDatabase().update(
                "evolvednote", // The table
                values, // Values to update
                selection, // The column to compare
                selectionArgs); // The value to compare

    }

    /**
     * Elimina fisicamente tutte le note evolved di un ISSUE.
     *
     * @param idIssue ID ISSUE
     */
    public void deleteAllIssueEvolvedNotes(String idIssue) {
        // Unlike the two-argument overload, this removes the rows of every user and the public
        // ones.
        dbHelper.getWritableDatabase().delete("evolvednote", "idissue = ?", new String[]{idIssue});
    }


    /**
     * Restituisce le note evolved da sincronizzare.
     *
     * @param idIssue ID ISSUE
     * @param userId  ID utente
     * @return Array di oggetti DBEvolvedNote
     */
    public DBEvolvedNote[] getSyncEvolvedNotes(String idIssue, String userId) {

        DBEvolvedNote[] notes = null;

        // Returns null both when there is no user and when nothing matches. It never returns an
        // empty array.
        if (userId == null || "".equals(userId)) return notes;

        // Selects every status except 'S'. Rows with a NULL status are left out by the !=
        // comparison.
        String selection = "idissue = ?  AND userid = ? AND status != ?";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                selection,
                new String[]{idIssue, userId, "S"},
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        try {
            if (c.getCount() == 0) return null;

            notes = new DBEvolvedNote[c.getCount()];

            for (int i = 0; i < notes.length; i++) {
                notes[i] = new DBEvolvedNote(c, i);
            }
        } finally {
            c.close();
        }

        return notes;
    }


    /**
     * Restituisce le DBEvolvedNote con immagine da caricare per un ISSUE.
     *
     * @param idIssue      ID ISSUE
     * @param userId       ID utente
     * @param imagesFolder Folder dove sono salvate le immagini
     * @return Array di oggetti DBEvolvedNote
     */
    public DBEvolvedNote[] getEvolvedNotesWithImagesToUpload(String idIssue, String userId, String imagesFolder) {

        DBEvolvedNote[] notes = null;

        // With no user, returns null without querying.
        if (userId == null || "".equals(userId)) return notes;

        String selection = "idissue = ?  AND userid = ? AND imageuploaded = 0";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                "evolvednote",  // The table to query
                DBEvolvedNote.COLUMNS,   // The columns to return
                selection,
                new String[]{idIssue, userId},
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        try {
            // Null when no row is pending. If rows exist but none has its file on disk, the result
            // is an empty array, not null.
            if (c.getCount() == 0) return null;

            List<DBEvolvedNote> loadNotes = new ArrayList<>();
            DBEvolvedNote currentNote;

            for (int i = 0; i < c.getCount(); i++) {
                currentNote = new DBEvolvedNote(c, i);

                // The file is looked up at imagesFolder + "/" + imagePath. For example, "imgs" and
                // "a.png" give "imgs/a.png". Notes whose file is missing are skipped, but they
                // stay imageuploaded = 0.
                File imgFile = new File(imagesFolder + "/" + currentNote.imagePath);
                if (imgFile.exists())
                    loadNotes.add(currentNote);
            }

            notes = loadNotes.toArray(new DBEvolvedNote[loadNotes.size()]);

        } finally {
            c.close();
        }

        return notes;
    }

    /**
     * Restituisce true se l'utente attuale è l'autore della nota.
     *
     * @param note Nota evolved
     * @return true se l'utente attuale è l'autore
     */
    public boolean userIsAuthor(DBEvolvedNote note) {
        // A public note (null or empty userId) always counts as authored by the current user.
        // Otherwise a null authorUserId gives false.
        return (note.userId == null || "".equals(note.userId) || note.userId.equals(note.authorUserId));
    }
}
