/*
 * Plugin that owns the local SQLite helper. The first get-dbhelper signal creates it on
 * localdata.sqlite under the newsstand path and runs the sync service's table check. Later
 * requests return the same instance, and the close-db signal closes it. The status constants mark
 * a record's sync state.
 */
package it.galvenex.MondadoriEDU.core;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.data.DBSyncUpdateService;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;

public class PILocalDbManager extends PIBasePlugin {

    public static final String STATUS_NEW = "N";

    public static final String STATUS_CHANGED = "C"; //valid for notes and bookmarks

    public static final String STATUS_SYNCHRONIZED = "S";

    public static final String STATUS_DELETED = "D";

    /**
     * Created on first request and kept after a close; later requests return this same object.
     */
    DatabaseHelper dbHelper;

    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        if (message.getID() == R.string.SIGNAL_LOCALDB_CLOSEDB) {
            if (dbHelper != null)
                dbHelper.close();
        } else if (message.getID() == R.string.SIGNAL_LOCALDB_GET_DBHELPER) {
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(MondadoriHelpers.getContext(),
                        MondadoriHelpers.getNewsStandPath() + "/localdata.sqlite");
                DBSyncUpdateService.getInstance().checkTable();
            }
            // A non-null return ends the SignalCenter broadcast, so the caller gets the helper as
            // the result of sendSignal.
            return dbHelper;
        }
        return null;
    }

}
