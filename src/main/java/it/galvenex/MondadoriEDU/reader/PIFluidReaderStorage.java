/*
 * Handles key-value storage for the fluid reader through signals. Get, set and delete requests
 * carry a String[] and go to DBFluidReaderStorageService, and an issue deletion removes all of
 * that issue's stored data. Only get returns a value; every other signal returns null.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.data.DBFluidReaderStorageService;

public class PIFluidReaderStorage extends PIBasePlugin {
	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		if(message.getID()==R.string.SIGNAL_FLUIDREADER_INIT_PLUGINS) {
			initPlugin((Activity)message.getData());
		}else if(message.getID()==R.string.SIGNAL_FLUIDREADER_STORAGE_GET_DATA){
			// Array order is fixed: [0] item id, [1] user id, [2] key, and set adds [3] value.
			String[] params=(String[])message.getData();
			String idItem=params[0];
			String idUser=params[1];
			String key=params[2];
			return DBFluidReaderStorageService.getInstance().getData(idItem, idUser, key);
		}else if(message.getID()==R.string.SIGNAL_FLUIDREADER_STORAGE_SET_DATA){
			String[] params=(String[])message.getData();
			String idItem=params[0];
			String idUser=params[1];
			String key=params[2];
			String value=params[3];
			DBFluidReaderStorageService.getInstance().insertOrUpdateData(idItem, idUser, key, value);
		}else if(message.getID()==R.string.SIGNAL_FLUIDREADER_STORAGE_DELETE_DATA){
			String[] params=(String[])message.getData();
			String idItem=params[0];
			String idUser=params[1];
			String key=params[2];
			DBFluidReaderStorageService.getInstance().deleteData(idItem, idUser, key);
		}else if(message.getID() == R.string.SIGNAL_AFTER_ISSUE_DELETION){
			String issueId = (String)message.getData();
			DBFluidReaderStorageService.getInstance().deleteAllIssueData(issueId);
		}

		return null;
	}
	
	/**
	 * Called for the init signal, and does nothing.
	 */
	private void initPlugin(Activity parentActivity) {

	}
	
	

}
