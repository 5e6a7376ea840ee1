/*
 * Plugin that turns navigation signals into activity launches. It keeps the four activity classes
 * given at construction. When a splash-close, open-reader, open-extra-reader or open-fluid-reader
 * signal arrives, it starts the matching activity from the helper's context and passes the issue
 * data as intent extras. It always returns null, so a broadcast goes on to the plugins after it.
 */
package it.galvenex.MondadoriEDU.core;

import android.content.Intent;

import it.galvenex.MondadoriEDU.R;

public class PIActivityManager extends PIBasePlugin {
	Class<?> newsstand;
	Class<?> reader;
	Class<?> extrasReader;
    Class<?> fluidReader;

	public PIActivityManager(
            Class<?> newsstandActivity,
            Class<?> readerActivity,
            Class<?> extrasReaderActivity,
            Class<?> fluidReaderActivity) {
		newsstand = newsstandActivity;
		reader = readerActivity;
		extrasReader = extrasReaderActivity;
        fluidReader = fluidReaderActivity;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_SPLASH_CLOSE) {
			MondadoriHelpers.getContext().startActivity(
					new Intent(MondadoriHelpers.getContext(), newsstand));

		} else if (message.getID() == R.string.SIGNAL_OPEN_READER) {
			// The data must be an Object array holding the issue id String and then an Integer
			// first page; any other shape throws ClassCastException or
			// ArrayIndexOutOfBoundsException.
			Object par[] = (Object[]) message.getData();
			Intent i = new Intent(MondadoriHelpers.getContext(), reader);
			i.putExtra("currentIssue", (String) par[0]);
			i.putExtra("firstPageForIssue", (Integer) par[1]);
			MondadoriHelpers.getContext().startActivity(i);
		} else if (message.getID() == R.string.SIGNAL_OPEN_EXTRA_READER) {
			// Unlike the reader signals, the data here is a single String id, not an array.
			String idExtra = (String)message.getData();
			Intent i = new Intent(MondadoriHelpers.getContext(), extrasReader);
			i.putExtra("idExtra", idExtra);
			MondadoriHelpers.getContext().startActivity(i);
		} else if (message.getID() == R.string.SIGNAL_OPEN_FLUID_READER) {
            Object par[] = (Object[]) message.getData();
			Intent i = new Intent(MondadoriHelpers.getContext(), fluidReader);
			i.putExtra("currentIssue", (String) par[0]);
			i.putExtra("firstPageForIssue", (Integer) par[1]);
			MondadoriHelpers.getContext().startActivity(i);
		}
		return null;
	}

}
