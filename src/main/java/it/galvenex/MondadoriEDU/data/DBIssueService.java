/*
 * Reports whether the issue table exists, asking SignalCenter for the newsstand database helper on
 * every call instead of keeping it.
 */
package it.galvenex.MondadoriEDU.data;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBIssueService {

	public static boolean tableExists(){
		return  ((DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER, null)))
				.checkTable(DBIssue.TABLE_NAME);
	}
	
}
