/*
 * Stores notifications in a local SQLite table keyed by notification id plus user id. Every read
 * and write is limited to the user id held in the "userid" preference, except updateNotification,
 * which takes the user id as a parameter. A single lazily created instance gets its DatabaseHelper
 * by sending a signal through SignalCenter and creates the table on first use, so getInstance must
 * run before any other method. The newFlag column holds the strings "1" and "0": setNotification
 * and insertNotification write it, setAllNotificationsAsRead sets it to "0", and
 * thereIsNewNotifications looks for any remaining "1".
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBNotificationsService {

    /**
     * Set once by getInstance and returned unchanged on every later call.
     */
    private static DBNotificationsService _instance;
    /**
     * Assigned by getInstance right after construction. Every method goes through it, so an
     * instance made any other way has no database to use.
     */
    private DatabaseHelper dbHelper;

    public static DBNotificationsService getInstance() {
        if(_instance == null){
            //inizializza l'istanza
            _instance = new DBNotificationsService();

            //prende il riferimento al databasehelper
            _instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance() .sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));

            //if no exists, create table!
            _instance.checkTable();
        }
        return _instance;
    }

    /**
     * Creates the table only when dbHelper reports it absent, so an existing table keeps its old
     * columns even if this statement changes. The primary key on (id, userid) lets two users each
     * hold a notification with the same id.
     */
    public void checkTable(){
        if(!dbHelper.checkTable("notifications")){
            dbHelper.getWritableDatabase().execSQL("CREATE TABLE notifications ( id VARCHAR(16) NOT NULL, title VARCHAR DEFAULT NULL, description VARCHAR DEFAULT NULL, data VARCHAR DEFAULT NULL, newFlag VARCHAR(1) DEFAULT '1', lastupdate INT DEFAULT NULL, userid VARCHAR DEFAULT (''), isbn VARCHAR DEFAULT (''), PRIMARY KEY (id,userid));");
        }
    }

    public void setNotification(String id, String title, String description, String data, String newflag){
        String userid = MondadoriHelpers.getPreferenceString("userid");
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("title", title);
        contentValues.put("description", description);
        contentValues.put("data", data);
        contentValues.put("newFlag", newflag);
        contentValues.put("lastupdate", MondadoriHelpers.getTimestampMillis());

        // The existence check covers only the current user, so an id already stored for another
        // user still leads to an insert, not an update.
        if(getNotification(id) == null){
            //it's new
            contentValues.put("userid", userid);
            dbHelper.getWritableDatabase().insert("notifications", null, contentValues);
        } else {
            //update
            dbHelper.getWritableDatabase().update("notifications", contentValues, "id = ? AND userid = ?", new String[]{id, userid});
        }
    }

    /**
     * Sets newFlag to "0" and refreshes lastupdate on every notification of the current user;
     * other users' rows keep their flags.
     */
    public void setAllNotificationsAsRead(){
        String userid = MondadoriHelpers.getPreferenceString("userid");
        ContentValues contentValues = new ContentValues();
        contentValues.put("newFlag", "0");
        contentValues.put("lastupdate", MondadoriHelpers.getTimestampMillis());

        dbHelper.getWritableDatabase().update("notifications", contentValues, "userid = ?", new String[]{userid});
    }

    /**
     * Returns true when at least one row of the current user has newFlag equal to the string '1'.
     * The ordering by data does not change the count.
     */
    public boolean thereIsNewNotifications(){
        boolean response = false;

        String userid = MondadoriHelpers.getPreferenceString("userid");
        String whereCondition = "userid = ? AND newFlag = '1'";

        Cursor cursor = dbHelper.getReadableDatabase().query(
                "notifications",
                DBNotifications.COLUMNS,
                whereCondition,
                new String[]{String.valueOf(userid)},
                null,
                null,
                "data"
        );

        if(cursor.getCount() > 0){
            response = true;
        }
        cursor.close();

        return response;
    }

    /**
     * Unlike setNotification, it inserts without looking for an existing row and also writes isbn.
     * SQLiteDatabase.insert reports a duplicate (id, userid) by returning -1 rather than throwing,
     * and that value is dropped here.
     */
    public void insertNotification(DBNotifications notification){
        ContentValues values = new ContentValues();
        values.put("id", notification.id);
        values.put("title", notification.title);
        // A null or zero-length description is stored as "", so the column is never NULL for rows
        // written here: null gives "" and "Hi" stays "Hi".
        values.put("description", notification.description != null && notification.description.length() != 0 ? notification.description:"");
        values.put("data", notification.data);
        values.put("newFlag", notification.newFlag);
        values.put("isbn", notification.isbn);
        values.put("lastupdate", MondadoriHelpers.getTimestampMillis());
        values.put("userid", MondadoriHelpers.getPreferenceString("userid"));

        dbHelper.getWritableDatabase().insert("notifications", null, values);
    }

    /**
     * Only the columns present in values change, and the user id comes from the caller rather than
     * the preference.
     */
    public void updateNotification(ContentValues values, String id, String userId){
        dbHelper.getWritableDatabase().update("notifications", values, "id = ? AND userid = ?", new String[]{id, userId});
    }

    /**
     * Removes only the current user's notifications; other users' rows remain.
     */
    public void deleteNotifications() {
        String userid = MondadoriHelpers.getPreferenceString("userid");
        String sql = "DELETE FROM notifications WHERE userid = ?";
        dbHelper.getWritableDatabase().execSQL(sql, new Object[]{String.valueOf(userid)});
    }

    public DBNotifications getNotification(String id){
        DBNotifications response = null;
        String userid = MondadoriHelpers.getPreferenceString("userid");
        String whereCondition = "id = ? AND userid = ?";

        Cursor cursor = dbHelper.getReadableDatabase().query(
                "notifications",
                DBNotifications.COLUMNS,
                whereCondition,
                new String[]{String.valueOf(id), String.valueOf(userid)},
                null,
                null,
                null
        );

        // Only the first matching row is used; with (id, userid) as the primary key there is at
        // most one.
        if(cursor.getCount() > 0){
            response = new DBNotifications(cursor, 0);
        }
        // The cursor is closed right after DBNotifications is built from it, so that constructor
        // must copy whatever it needs.
        cursor.close();

        return response;
    }

    /**
     * Returns an open cursor over the current user's notifications ordered by data, or null when
     * there are none. A non-null cursor belongs to the caller, who must close it.
     */
    public Cursor getNotifications(){
        Cursor response = null;
        String userid = MondadoriHelpers.getPreferenceString("userid");
        String whereCondition = "userid = ?";

        Cursor cursor = dbHelper.getReadableDatabase().query(
                "notifications",
                DBNotifications.COLUMNS,
                whereCondition,
                new String[]{String.valueOf(userid)},
                null,
                null,
                "data"
        );

        if(cursor.getCount() > 0){
            response = cursor;
        } else {
            // An empty result is reported as null, so the cursor is closed here or it would never
            // be closed.
            cursor.close();
        }

        return response;
    }
}
