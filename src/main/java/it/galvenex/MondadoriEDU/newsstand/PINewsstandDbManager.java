package it.galvenex.MondadoriEDU.newsstand;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;

/**
 * Creates one DatabaseHelper on first request and hands the same instance to every caller.
 */
public class PINewsstandDbManager extends PIBasePlugin {
	
	DatabaseHelper dbHelper;
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_CLOSEDB) {
			if (dbHelper != null)
				dbHelper.close();
			// Every caller keeps this one helper, which opens the file again on its next use.
		}
		else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER) {
			if (dbHelper == null)
				dbHelper = new DatabaseHelper(MondadoriHelpers.getContext(), MondadoriHelpers.getMainDbPath());
			return dbHelper;	
		}
		
		return null;
	}
}
