package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plugin that records microphone audio to one temp file and plays back either that file or a given
 * path. Every outcome is reported as a signal. mTmpFilePath and mFilePath are static, so all
 * instances share them.
 */
public class PIAudioRecorder extends PIBasePlugin {

	/**
	 * The Konstante AUDIORECORDER_MIN_SD_SPACE indicates the amount of free
	 * space to allow a audio recording, calculated in byte.
	 */
	public static final int AUDIORECORDER_MIN_SD_SPACE = 1048576;

	/**
	 * The Konstante mTmpFilePath contains the path of the temp file.
	 */
	private static String mTmpFilePath = MondadoriHelpers.getTempPath()
			+ "/fluidTmpRecord.m4a";

	/**
	 * The Konstante mFilePath contains the path of the file to play/record.
	 */
	private static String mFilePath = null;

	/**
	 * The MediaRecorder mRecorder manages audio recording functions.
	 */
	private MediaRecorder mRecorder = null;

	/**
	 * The MediaPlayer mPlayer manages audio playback.
	 */
	private MediaPlayer mPlayer = null;

	/**
	 * The boolean mPlaying contains the playing status.
	 */
	boolean mPlaying = false;

	/**
	 * The boolean mPaused is true while a started player is paused.
	 */
	boolean mPaused = false;

	/**
	 * The boolean mRecording contains the recording status.
	 */
	boolean mRecording = false;

	private void initPlugin(Activity parentActivity) {
	}

	/**
	 * Process Signals.
	 *
	 * @param sender
	 *            the sender
	 * @param message
	 *            the message
	 * @return the object
	 */
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if (message.getID() == R.string.SIGNAL_FLUIDREADER_INIT_PLUGINS)
			initPlugin((Activity) message.getData());

		else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_REC) {
			// Checks run in order: storage must be writable (else code 883), then at least
			// AUDIORECORDER_MIN_SD_SPACE bytes must be free (else 885). Only then does recording
			// start.
			if (!MondadoriHelpers.isExternalStorageWritable()) {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_REC_FAILED,
										new Integer[] { MondadoriHelpers.ERROR_SD_UNAVAILABLE }));
			} else if (!MondadoriHelpers
					.isExternalStorageMemoryAvailable(AUDIORECORDER_MIN_SD_SPACE)) {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_REC_FAILED,
										new Integer[] { MondadoriHelpers.ERROR_SD_FULL }));
			} else if (startRecording()) {
				SignalCenter.getInstance().sendSignal(this,
						new Signal(R.string.SIGNAL_AUDIORECORDER_REC_SUCCESS, null));
			} else {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_REC_FAILED,
										new Integer[] { MondadoriHelpers.ERROR_GENERIC }));
			}
		} else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_STOP) {
			boolean result;
			// STOP targets the recording if one is running, otherwise playback. With neither
			// active, stopPlaying returns true, so STOP still reports success.
			if (mRecording)
				result = stopRecording();
			else
				result = stopPlaying(false);
			if (result) {
				SignalCenter.getInstance().sendSignal(
						this,
						new Signal(
								R.string.SIGNAL_AUDIORECORDER_STOP_SUCCESS, null));
			} else {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_STOP_FAILED,
										new Integer[] { MondadoriHelpers.ERROR_GENERIC }));
			}
		} else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PLAY) {
			// Only the first string is used. An empty string plays the temp recording.
			String[] params = (String[]) message.getData();
			callbackPlayerWithResult(startPlaying(params[0]));
		} else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_PAUSE) {

			if (pausePlaying()) {
				SignalCenter.getInstance().sendSignal(
						this,
						new Signal(
								R.string.SIGNAL_AUDIORECORDER_PAUSE_SUCCESS, null));
			} else {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_PAUSE_FAILED,
										new Integer[] { MondadoriHelpers.ERROR_GENERIC }));
			}
		} else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_SAVE) {
			String[] params = (String[]) message.getData();
			String finalFilePath = params[0];
			try {
				persistTmpAudioFile(finalFilePath);
			} catch (FileNotFoundException e) {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_SAVEFAILED,
										new Integer[] { MondadoriHelpers.ERROR_GENERIC }));
				// Returns early so the success signal below is not sent after a failed save.
				return null;
			}
			SignalCenter
					.getInstance()
					.sendSignal(
							this,
							new Signal(
									R.string.SIGNAL_AUDIORECORDER_SAVESUCCESS,
									new Integer[] { 886 }));
		} else if (message.getID() == R.string.SIGNAL_AUDIORECORDER_CLOSE) {
			this.close();
		}
		return null;
	}

	/**
	 * Callback Function that sends the result of a play triggering. 100 means
	 * the player is being prepared (nothing is sent yet), 200 means playback
	 * started; any other value is sent as a failure code.
	 *
	 * @param resultPlay
	 *            The result code
	 * @see startPlaying
	 */
	private void callbackPlayerWithResult(int resultPlay) {
		switch (resultPlay) {
		case MondadoriHelpers.NO_RESPONCE:
			// Nothing is sent for 100, because onPrepared later calls back with 200.
			break;
		case MondadoriHelpers.NO_ERROR:
			// getDuration is in milliseconds and integer division truncates to whole seconds, e.g.
			// 125400 ms becomes 125.
			SignalCenter.getInstance().sendSignal(
					this,
					new Signal(R.string.SIGNAL_AUDIORECORDER_PLAY_SUCCESS,
							new Integer[] { mPlayer.getDuration() / 1000 }));
			break;
		default:
			SignalCenter.getInstance().sendSignal(
					this,
					new Signal(R.string.SIGNAL_AUDIORECORDER_PLAY_FAILED,
							new Integer[] { resultPlay }));
			break;
		}
	}

	/**
	 * Starts or resumes playback of the given file; an empty path plays the
	 * temp recording. Possible results are:
	 * <ul>
	 * <li>200: paused playback resumed</li>
	 * <li>100: player preparation started</li>
	 * <li>884: the target file does not exist</li>
	 * <li>886: something went wrong</li>
	 * </ul>
	 *
	 * @return the result code
	 */
	private int startPlaying(String filePath) {
		// Resume path: an existing, paused player on the same path (compared ignoring case)
		// continues from where it stopped instead of being rebuilt.
		if (mPlayer != null && mPaused
				&& filePath.equalsIgnoreCase(mFilePath)) {
			mPlayer.start();
			mPlaying = true;
			mPaused = false;
			return MondadoriHelpers.NO_ERROR;
		} else {
			mFilePath = filePath;
			// Paths starting with "http" skip the existence check. Otherwise it is enough that
			// either the given path or the temp file exists.
			if (!mFilePath.startsWith("http") && !audioFileExists()
					&& !tmpAudioFileExists()) {
				return MondadoriHelpers.ERROR_SD_FILE_NOT_PRESENT;
			}
			if (mPlayer != null) {
				mPlayer.release();
				mPlaying = false;
				mPaused = false;
			}
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Passing true makes stopPlaying send PLAY_FINISHED when the end is reached.
					stopPlaying(true);
				}
			});
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					mPlaying = true;
					callbackPlayerWithResult(MondadoriHelpers.NO_ERROR);
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					mPlayer.reset();
					mPlaying = false;
					mPaused = false;
					callbackPlayerWithResult(MondadoriHelpers.ERROR_GENERIC);
					return true;
				}
			});
			try {
				if (filePath.length() == 0)
					mPlayer.setDataSource(mTmpFilePath);
				else
					mPlayer.setDataSource(mFilePath);
				// Playback starts in onPrepared
				mPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				return MondadoriHelpers.ERROR_GENERIC;
			} catch (IllegalStateException e) {
				return MondadoriHelpers.ERROR_GENERIC;
			} catch (IOException e) {
				return MondadoriHelpers.ERROR_GENERIC;
			}
			return MondadoriHelpers.NO_RESPONCE;
		}
	}

	/**
	 * Pause the current audio
	 *
	 * @return true if the audio was paused
	 */
	private boolean pausePlaying() {
		// Refused while recording or when nothing is playing, which the caller reports as
		// PAUSE_FAILED.
		if (mPlaying && !mRecording) {
			mPlaying = false;
			mPlayer.pause();
			mPaused = true;
			return true;
		} else
			return false;
	}

	/**
	 * This function stops the current playback, or the recording if one is
	 * running.
	 *
	 * @return false if a running recording could not be stopped, true otherwise.
	 */
	private boolean stopPlaying(Boolean finished) {
		// Any existing player, playing or paused, is released and nulled, so the next PLAY builds
		// a new MediaPlayer.
		if (mPlayer != null && !mRecording) {
			mPlaying = false;
			mPaused = false;
			mPlayer.release();
			mPlayer = null;
			if (finished) {
				SignalCenter
						.getInstance()
						.sendSignal(
								this,
								new Signal(
										R.string.SIGNAL_AUDIORECORDER_PLAY_FINISHED, null));
			}
		} else if (mRecording)
			return stopRecording();

		return true;
	}

	/**
	 * This function starts recording to the temp file.
	 */
	private boolean startRecording() {
		// The previous take is deleted first, so the temp file only ever holds the latest
		// recording.
		if (mRecorder != null)
			stopRecording();
		MondadoriHelpers.deleteFiles(mTmpFilePath);
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, output format, output file and encoder, prepare,
		// start. Out of order it throws IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mTmpFilePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
		} catch (IllegalStateException e) {
			mRecorder.release();
			mRecorder = null;
			return false;
		} catch (IOException e) {
			mRecorder.release();
			mRecorder = null;
			return false;
		}

		try {
			mRecorder.start();
		} catch (RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
			return false;
		}
		mRecording = true;

		return true;
	}

	/**
	 * This function stops recording.
	 *
	 * @return true if an recording was stopped, false if not.
	 */
	private boolean stopRecording() {
		try {
			// If stop throws, the recorder is still released, mRecording is cleared and false is
			// returned.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mRecording = false;
			return true;
		} catch (RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
			mRecording = false;
			return false;
		}
	}

	/**
	 * Test if exists a tmp file containing last recorded audio
	 *
	 * @return true if tmp audio file exists
	 */
	public boolean tmpAudioFileExists() {
		File file = new File(mTmpFilePath);

		return file.exists();
	}

	/**
	 * Test if exists a generic audio file
	 *
	 * @return true if some audio file exists
	 */
	public boolean audioFileExists() {
		File file = new File(mFilePath);

		return file.exists();
	}

	/**
	 * Delete the tmp file where last recorded audio is contained
	 */
	public void deleteTmpFile() {
		if (tmpAudioFileExists())
			MondadoriHelpers.deleteFiles(mTmpFilePath);
	}

	/**
	 * Move the tmp files as the target audio
	 *
	 * @throws FileNotFoundException
	 */
	public void persistTmpAudioFile(String filePath)
			throws FileNotFoundException {
		mFilePath = filePath;
		try {
			// The parent directory is everything before the last "/", e.g. "/a/b/rec.m4a" gives
			// "/a/b".
			File f = new File(mFilePath.substring(0,
					mFilePath.lastIndexOf("/")));
			if (!f.isDirectory())
				f.mkdirs();
			// The old target is removed before the copy. The temp file is deleted only after
			// copyFile succeeds, because an IOException skips that line.
			MondadoriHelpers.deleteFiles(mFilePath);
			MondadoriHelpers.copyFile(mTmpFilePath, mFilePath);
			MondadoriHelpers.deleteFiles(mTmpFilePath);
			return;
		} catch (IOException ioex) {
			throw new FileNotFoundException();
		}
	}

	/**
	 * Stops any recording and active playback, then deletes the temp recording, so unsaved audio
	 * is discarded.
	 */
	public void close() {
		if (mRecorder != null) {
			stopRecording();
		}
		if (mPlayer != null) {
			stopPlaying(false);
		}
		MondadoriHelpers.deleteFiles(mTmpFilePath);
	}
}
