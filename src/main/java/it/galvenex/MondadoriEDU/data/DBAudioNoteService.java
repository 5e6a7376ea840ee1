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

public class DBAudioNoteService {
	private static DBAudioNoteService _instance;
	private DatabaseHelper dbHelper;
	
	public static DBAudioNoteService getInstance() {
	    
	    if (_instance == null) {
	        _instance = new DBAudioNoteService();
	        // The first call fetches the helper through a signal and brings the table to version
	        // 4. Later calls reuse the same instance and skip both steps.
	        _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(Integer.valueOf(R.string.SIGNAL_LOCALDB_GET_DBHELPER), null));
	        _instance.checkTable();
	    }
	    
	    return _instance;
	}
	
	/**
	 * Metodo di controllo esistenza table audioNote. 
	 * Se non esiste la table viene creata.
	 */
	public void checkTable() {
	    
	    // A missing table is created directly with the version 4 schema, and the version
	    // preference is then set below.
	    if (dbHelper.checkTable("audionote") == false) {
	        
	        // Query creazione tabella audioNote
	        String sQuery = "CREATE TABLE audionote (" +
	                "_id INTEGER PRIMARY KEY  NOT NULL ," +
	                "idserver INTEGER DEFAULT (NULL) ," +
	                "idissue VARCHAR(16) NOT NULL ," +
	                "page INTEGER NOT NULL ," +
	                "title VARCHAR," +
	                "position_x REAL," +
	                "position_y REAL," +
	                "audiofile_path VARCHAR," +
	                "audiofile_uploaded INTEGER DEFAULT 0," +
	                "status VARCHAR(1)," +
	                "lastupdate INTEGER," +
	                "userid VARCHAR," +
	                "lastupdateAudio INTEGER," +
	                "author_userid VARCHAR," +
	                "author_username VARCHAR," +
	                "author_friendlyname VARCHAR," +
	                "share_type INTEGER DEFAULT 0," +
	                "read INTEGER DEFAULT 1" + 
	                ");";
	        dbHelper.getWritableDatabase().execSQL(sQuery);
	    } else {
	        int currentTableVersion = MondadoriHelpers.getPreferenceInt("table_version_audionote");
	        
	        // Only versions below 4 are upgraded; a stored value of 4 or more leaves the table
	        // untouched.
	        if (currentTableVersion < 4) {
	            this.upgradeTable(currentTableVersion);
	        }
	    }
	    
	    // Reached after both creation and upgrade, so the stored version becomes 4 even when an
	    // upgrade statement failed.
	    MondadoriHelpers.setPreferenceInt("table_version_audionote", 4);
	}
	
	/**
	 * Metodo di controllo esistenza della table
	 * @return true se la table esiste
	 */
	public boolean tableExists() {
	    return dbHelper.checkTable("audionote");
	}
	
	
	private void upgradeTable(int currentTableVersion) {
	    
	    Log.i("MEBOOK", "Upgrading table audionote from version " + currentTableVersion + " to version 4");
	    
	    String sQuery = "";
	    // Aggiunta colonna lastupdateAudio
	    if (currentTableVersion == -1) {
	        // Each version step has its own try, so a failure is only logged and the later steps
	        // still run.
	        try {
	            sQuery = "ALTER TABLE audionote ADD COLUMN lastupdateAudio INTEGER;";
	            dbHelper.getWritableDatabase().execSQL(sQuery);
	        } catch (Exception e) {
	            Log.e("MEBOOK", e.getMessage(), e);
	        }
	    }
	    
	    // Aggiunta colonna audiofile_path e ricreazione tabella audioNote
	    if (currentTableVersion <= 1) {
            try {
                sQuery = "ALTER TABLE audionote ADD COLUMN audiofile_path Text;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
                // Dropping the table deletes every stored note for all users. The recreated table
                // already has all the version 4 columns.
                dbHelper.getWritableDatabase().execSQL("DROP TABLE audionote;");
                
             // Query creazione tabella audioNote
                sQuery = "CREATE TABLE audionote (" +
                        "_id INTEGER PRIMARY KEY  NOT NULL ," +
                        "idserver INTEGER DEFAULT (NULL) ," +
                        "idissue VARCHAR(16) NOT NULL ," +
                        "page INTEGER NOT NULL ," +
                        "title VARCHAR," +
                        "position_x REAL," +
                        "position_y REAL," +
                        "audiofile_path VARCHAR," +
                        "audiofile_uploaded INTEGER DEFAULT 0," +
                        "status VARCHAR(1)," +
                        "lastupdate INTEGER," +
                        "userid VARCHAR," +
                        "lastupdateAudio INTEGER," + 
                        "author_userid VARCHAR," +
                        "author_username VARCHAR," +
                        "author_friendlyname VARCHAR," +
                        "share_type INTEGER DEFAULT 0," +
                        "read INTEGER DEFAULT 1" + 
                        ");";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
            } catch (Exception e) {
                Log.e("MEBOOK", e.getMessage(), e);
            }
        }
	    
	    // TABLE VERSION 4
	    // author_userid, author_username, author_friendlyname, share_type, read
        if (currentTableVersion <= 3) {
            try {
             // Aggiunta colonna author_userid, valorizzata con userid
                sQuery = "ALTER TABLE audionote ADD COLUMN author_userid VARCHAR;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                sQuery = "UPDATE audionote SET author_userid = userid;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
                sQuery = "ALTER TABLE audionote ADD COLUMN author_username VARCHAR;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
                sQuery = "ALTER TABLE audionote ADD COLUMN author_friendlyname VARCHAR;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
                sQuery = "ALTER TABLE audionote ADD COLUMN share_type INTEGER DEFAULT 0;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
                sQuery = "ALTER TABLE audionote ADD COLUMN read INTEGER DEFAULT 1;";
                dbHelper.getWritableDatabase().execSQL(sQuery);
                
            } catch (Exception e) {
                Log.e("MEBOOK", e.getMessage(), e);
            }     
        }
        
	}
	
	/**
	 * Estrae la nota con id passato.
	 * 
	 * @param id
	 * @return nota con id passato se esiste altrimenti `null`
	 */
	public DBAudioNote getAudioNote(long id) {
	    
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    
	    Cursor cursor = db.query("audionote", DBAudioNote.COLUMNS, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
	    
	    DBAudioNote audioNote = null;
	    // _id is the primary key, so at most one row matches; null is returned when none does.
	    if (cursor.getCount() != 0) {
	        audioNote = new DBAudioNote(cursor, 0);
	    }
	    cursor.close();
	    
	    return audioNote;
	}
	
	/**
	 * Estrae la nota con audiofilePath passato.
	 * 
	 * @param audiofilePath
	 * @param userId
	 * @return nota con audiofilePath passato se esiste altrimenti `null`
	 */
	public DBAudioNote getAudioNoteByAudiofileName(String audiofilePath, String userId) {
	    
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    String whereClause = "audiofile_path = ? AND userid = ?";
	    Cursor cursor = db.query("audionote", DBAudioNote.COLUMNS, whereClause, new String[] { audiofilePath, userId }, null, null, null);
	    
	    DBAudioNote audioNote = null;
	    // No ordering is given, so if several notes share the path and user, which one is returned
	    // is not defined.
	    if (cursor.getCount() != 0) {
	        audioNote = new DBAudioNote(cursor, 0);
	    }
	    cursor.close();
	    
	    return audioNote;
	    
	}
	
	public DBAudioNote getAudioNoteByIdserver(long idServer, String userId) {
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query("audionote", DBAudioNote.COLUMNS, "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userId }, null, null, null);
        
        DBAudioNote audioNote = null;
        if (cursor.getCount() != 0) {
            audioNote = new DBAudioNote(cursor, 0);
        }
        cursor.close();
        
        return audioNote;
	}
	
	/**
	 * Salva l'audioNote passata
	 * 
	 * @param audioNote
	 * @return id della nota salvata
	 */
	public Long setAudioNote(DBAudioNote audioNote, double x, double y) {
	    
	    ContentValues initialValues = new ContentValues();
	    // A null id is stored as NULL, so on insert SQLite assigns the next rowid as the key.
	    initialValues.put("_id", audioNote.id);
	    initialValues.put("idissue", audioNote.idIssue);
	    initialValues.put("title", audioNote.title);
	    // La posizione da salvare è quella normalizzata
	    initialValues.put("position_x", x);
	    initialValues.put("position_y", y);
	    initialValues.put("page", audioNote.page);
	    initialValues.put("audiofile_path", audioNote.audiofilePath);
	    initialValues.put("audiofile_uploaded", audioNote.audiofileUploaded);
	    
	    // Optional fields are put only when set. On update the stored values are kept; on insert
	    // the column defaults apply, such as share_type 0, read 1 and idserver NULL.
	    if (audioNote.userId != null) {
	        initialValues.put("userid", audioNote.userId);
	    }
	    
	    if (audioNote.lastUpdate != null) {
	        initialValues.put("lastupdate", audioNote.lastUpdate);
	    }
	    
	    if (audioNote.lastupdateAudio != null) {
	        initialValues.put("lastupdateAudio", audioNote.lastupdateAudio);
	    }
	    
	    if (audioNote.idServer != null) {
	        initialValues.put("idserver", audioNote.idServer);
	    }
	    
	    if (audioNote.status != null) {
	        initialValues.put("status", audioNote.status);
	    }
	    
	    if (audioNote.authorUserId != null) {
	        initialValues.put("author_userid", audioNote.authorUserId);
	    }
	    
	    if (audioNote.authorUsername != null) {
	        initialValues.put("author_username", audioNote.authorUsername);
	    }
	    
	    if (audioNote.authorFriendlyName != null) {
	        initialValues.put("author_friendlyname", audioNote.authorFriendlyName);
	    }
	    
	    if (audioNote.shareType != null) {
	        initialValues.put("share_type", audioNote.shareType);
	    }
	    
	    if (audioNote.read != null) {
	        // Stored as an integer flag, true as 1 and false as 0.
	        initialValues.put("read", audioNote.read ? 1 : 0);
	    }
	    
	    Long id;
	    // On update the passed id is returned whether or not a row matched. On insert the rowid
	    // from insert is returned, which is -1 when the insert fails.
	    if (audioNote.id != null) {
	        updateAudioNote(audioNote.id, initialValues);
	        id = audioNote.id;
	    } else {
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
	        id = db.insert("audionote", null, initialValues);
	    }
	    
	    
	    return id;
	}
	
	
	/**
	 * Fai update della note con _id = passato nei valori presenti in initialValues
	 * 
	 * @param _ID
	 * @param initialValues
	 * 
	 * @return numero di audioNote modificati
	 */
	public int updateAudioNote(Long _ID, ContentValues initialValues) {
	    
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    return db.update("audionote", initialValues, "_id= ?", new String[] { String.valueOf(_ID) });
	    
	}
	
	
	/**
	 * Estraggo tutte le note dell'issue con id passato dall'utente con id passato
	 * 
	 * @param idIssue
	 * @return notes
	 */
	public Cursor getAllAudioNotesByIssue(String idIssue, String userId, boolean excludeDeleted, boolean filterAuthorUserId) {
	    
	    Cursor cursor = null;
	    SQLiteDatabase db = null;
	    
	    // A null or empty userId switches to the public notes, those whose userid is empty or
	    // NULL.
	    if (userId != null && !"".equals(userId)) {
	        
	        db = dbHelper.getReadableDatabase();
	        String sWhere = "idissue = ?  AND userid = ?";
	        String[] sWhereArgs = new String[2];
	        sWhereArgs[0] = idIssue;
	        sWhereArgs[1] = userId;
	        
	        if (excludeDeleted) {
	            // status != 'D' is not true for a NULL status, so notes without a status are also
	            // left out.
	            sWhere += " AND status != 'D'";
	        }
	        
	        // Solo le note di cui l'utente è autore
            if (filterAuthorUserId) {
                // Compares two columns of the same row, not a bound value, keeping only notes
                // whose author is the owning user.
                sWhere += " AND author_userid = userid";
            }
	        
	        String sOrderBy = "page,title";
	        
	        cursor = db.query("audionote", DBAudioNote.COLUMNS, sWhere, sWhereArgs, null, null, sOrderBy);
	    }
	    else {
	        cursor = getAllPublicAudioNotesByIssue(idIssue, excludeDeleted);
	    }
	    
	    return cursor;
	    
	}

	/**
	 * Estraggo tutte le note pubbliche dell'issue con id passato
	 * 
	 * @param idIssue
	 * @return notes
	 */
	public Cursor getAllPublicAudioNotesByIssue(String idIssue) {
		return getAllPublicAudioNotesByIssue(idIssue, true);
	}

	/**
	 * Estraggo tutte le note pubbliche dell'issue con id passato
	 * 
	 * @param idIssue
	 * @return notes
	 */
	public Cursor getAllPublicAudioNotesByIssue(String idIssue, boolean excludeDeleted) {
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A note counts as public when userid is either empty or NULL.
        String sWhere = "idissue = ?  AND (userid = '' OR userid IS NULL)";
        String[] sWhereArgs;

        if (excludeDeleted) {
            sWhere += " AND status != ?";
            sWhereArgs = new String[2];
            sWhereArgs[0] = idIssue;
            sWhereArgs[1] = "D";
        } else {
            sWhereArgs = new String[1];
            sWhereArgs[0] = idIssue;
        }
        String sOrderBy = "page,title";

        return db.query("audionote", DBAudioNote.COLUMNS, sWhere,
                sWhereArgs, null, null, sOrderBy);

    }
	
	/**
	 * Estraggo tutte le note della pagina passata di un numero issue con id passato nella tabella locale
	 * 
	 * @param id
	 * @return notes
	 */
	public Cursor getAudioNotesByIssue(String id, String userId, int page, boolean filterAuthorId) {

		Cursor cursor = null;
		SQLiteDatabase db = null;

		if (userId != null && !"".equals(userId)) {
			
			db = dbHelper.getReadableDatabase();
			// Deleted notes are always excluded here, unlike in getAllAudioNotesByIssue, and no
			// order is applied.
			String sWhere = "idissue = ?  AND "
					+ "userid = ? AND "
					+ "page = ? AND "
					+ "status != ?";
			String[] sWhereArgs = new String[4];
			sWhereArgs[0] = id;
			sWhereArgs[1] = userId;
			sWhereArgs[2] = String.valueOf(page);
			sWhereArgs[3] = "D";
			
			// Solo le note di cui l'utente è autore
			if (filterAuthorId) {
			    sWhere += " AND author_userid = userid";
			}		
			
			cursor = db.query(
					"audionote", 
					DBAudioNote.COLUMNS, 
					sWhere, 
					sWhereArgs, 
					null, 
					null, 
					null);
		} else {
			cursor = getPublicAudioNotesByIssue(id, page);
		}

		return cursor;

	}

	/**
	 * Estraggo tutte le note pubbliche della pagina passata di un numero issue con id passato nella tabella locale
	 * 
	 * @param id
	 * @return notes
	 */
	public Cursor getPublicAudioNotesByIssue(String id, int page) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sWhere = "idissue = ? AND ("
				+ "userid = '' OR "
				+ "userid IS NULL) AND "
				+ "page = ? AND "
				+ "status != ?";
		String[] sWhereArgs = new String[3];
		sWhereArgs[0] = id;
		sWhereArgs[1] = String.valueOf(page);
		sWhereArgs[2] = "D";

		return db.query("audionote", DBAudioNote.COLUMNS, sWhere,
				sWhereArgs, null, null, null);

	}

	/**
	 * Metodo che setta per la audioNote con idServer passato la proprietà audiofile_uploaded con il valore passato
	 * @param idServer
	 * @param userId
	 * @param isUploaded
	 */
	public int setAudioNoteAudiofileUploaded(Integer idServer, String userId, Integer isUploaded) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("audiofile_uploaded", isUploaded);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null idServer becomes the text "null" here and matches no row.
        return db.update("audionote", initialValues, "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userId });
	}


	/**
	 * Metodo che setta il nuovo status passato alla
	 * nota con _id uguale a quello passato
	 * @param _id
	 * @param status
	 */
	public int changeAudioNoteStatus(Long _id, String status) {

	    ContentValues initialValues = new ContentValues();
	    initialValues.put("status", status);
	    // Stamps lastupdate with the current time in milliseconds, as the share type change does;
	    // setNoteRead does not.
	    initialValues.put("lastupdate", MondadoriHelpers.getTimestampMillis());
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("audionote", initialValues, "_id= ?", new String[] { String.valueOf(_id) });
    
	}
	
	public int changeAudioNoteShareType(Long _id, Integer shareType) {
        
        ContentValues initialValues = new ContentValues();
        initialValues.put("share_type", shareType);
        initialValues.put("lastupdate", MondadoriHelpers.getTimestampMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("audionote", initialValues, "_id= ?", new String[] { String.valueOf(_id) });
    
    }

	/**
	 * Set note read
	 * 
	 * @param _id
	 * @return numero di audioNote modificati
	 */
	public int setNoteRead(Long _id) {
	    
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("read", 1);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("audionote", initialValues, "_id= ?", new String[] { String.valueOf(_id) });
	    
	}


	/**
	 * Metodo che cancella la nota con idServer
	 * uguale a quello passato
	 * @param idServer
	 * @param userId 
	 */
	public void deleteAudioNoteWithIdServer(Long idServer, String userId) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    db.delete("audionote", "idserver = ? AND userid = ?", new String[] { String.valueOf(idServer), userId });
	}

	/**
	 * Metodo che cancella la nota con _id
	 * uguale a quello passato
	 * @param _id
	 */
	public void deleteAudioNote(Long _id) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    db.delete("audionote", "_id = ?", new String[] { String.valueOf(_id) });
	}


	/**
	 * Metodo che cancella tutte le note dell'issue 
	 * con idIssue passato
	 * @param idIssue
	 * @param userId 
	 */
	public void deleteAllIssueAudioNotes(String idIssue, String userId) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    if (userId == null) {
	        // With a null userId only rows with an empty userid are deleted. Rows with a NULL
	        // userid stay, although the public queries treat them as public.
	        db.delete("audionote", "idissue = ? AND userid = ''", new String[] { idIssue });
	    } else {
	        db.delete("audionote", "idissue = ? AND userid = ?", new String[] { idIssue, userId });
	    }
	}
	
	/**
     * Metodo che cancella tutte le note dell'issue 
     * con idIssue passato
     * @param idIssue
     */
    public void deleteAllIssueAudioNotes(String idIssue) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes the notes of every user for this issue, public ones included.
        db.delete("audionote", "idissue = ?", new String[] { idIssue });
    }

	/**
	 * Metodo che setta il nuovo status passato a tutte le note
	 * con idIssue uguale a quello passato
	 * @param idIssue
	 * @param status
	 */
	public int changeAllAudioNoteStatus(String idIssue, String status, String userId) {
	    ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        // Every note of the issue for this user gets the same new status and the same lastupdate.
        initialValues.put("lastupdate", MondadoriHelpers.getTimestampMillis());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.update("audionote", initialValues, "idissue= ? AND userid = ?", new String[] { idIssue, userId });
	}


	/**
	 * Metodo che recupera le note da sincronizzare dell'utente
	 * 
	 * @param idIssue
	 * @param userId
	 * @return note da sincronizzare, `null` se non ce ne sono
	 */
	public DBAudioNote[] getSyncAudioNotes(String idIssue, String userId) {

		DBAudioNote[] audioNotes = null;
		SQLiteDatabase db = null;

		if (userId != null && !"".equals(userId)) {
			db = dbHelper.getReadableDatabase();
			String sWhere = "idissue = ?  AND "
					+ "userid = ? AND "
					+ "status != ?";
			String[] sWhereArgs = new String[3];
			sWhereArgs[0] = idIssue;
			sWhereArgs[1] = userId;
			// Every note whose status is not 'S' is returned for sync; a NULL status fails the !=
			// test and is skipped. Returns null, not an empty array, when userId is empty or
			// nothing matches.
			sWhereArgs[2] = "S";
			Cursor cursor = db.query("audionote", DBAudioNote.COLUMNS, sWhere, sWhereArgs, null, null, null);
			if (cursor.getCount() != 0) {
				audioNotes = new DBAudioNote[cursor.getCount()];
				for (int i = 0; i < audioNotes.length; i++) {
					audioNotes[i] = new DBAudioNote(cursor, i);
				}
			}
			cursor.close();

		}
		return audioNotes;

	}


	/**
	 * Metodo che recupera le note con audiofile da fare upload
	 * 
	 * @param idIssue
	 * @param userId
	 * @param audioFileFolder
	 * @return note con audiofile esistente da caricare, `null` se non ce ne sono
	 */

	public DBAudioNote[] getAudioNotesWithAudiofileToUpload(String idIssue, String userId, String audioFileFolder) {

		DBAudioNote[] audioNotes = null;
		SQLiteDatabase db = null;

		if (userId != null && !"".equals(userId)) {
			db = dbHelper.getReadableDatabase();
			String sWhere = "idissue = ?  AND "
					+ "userid = ? AND "
					+ "audiofile_uploaded != 1";
			String[] sWhereArgs = new String[2];
			sWhereArgs[0] = idIssue;
			sWhereArgs[1] = userId;
			Cursor cursor = db.query("audionote", DBAudioNote.COLUMNS, sWhere, sWhereArgs, null, null, null);
			if (cursor.getCount() != 0) {

				List<DBAudioNote> list = new ArrayList<DBAudioNote>();
				DBAudioNote currentNote;
				File file;

				for (int i = 0; i < cursor.getCount(); i++) {
					currentNote = new DBAudioNote(cursor, i);
					file = new File(audioFileFolder + "/" + currentNote.audiofilePath);
					// Notes whose audio file is missing under audioFileFolder are dropped. An
					// empty array comes back when rows matched but no file exists, and null when
					// no row matched.
					if (file.exists() == true) {
						list.add(currentNote);
					}
				}

				audioNotes = list.toArray(new DBAudioNote[list.size()]);
			}
			cursor.close();

		}
		return audioNotes;

	}

	public boolean userIsAuthor(DBAudioNote audioNote) {
	    // A note with a null or empty userid counts as authored by the current user; otherwise the
	    // owner must equal the author.
	    return audioNote.userId == null || "".equals(audioNote.userId) || audioNote.userId.equals(audioNote.authorUserId);
	    
	}
	
}
