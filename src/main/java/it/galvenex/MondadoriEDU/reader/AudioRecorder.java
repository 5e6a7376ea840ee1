/*
 * Records microphone audio to a temporary file, plays back either the temporary or the saved
 * recording, and drives the given play, stop and record buttons, time label and seek bar. Button
 * listeners call startPlaying, stopPlaying and startRecording. The mPlaying and mRecording flags
 * decide what each button does, and setPlayerButton enables or disables the buttons to match. A
 * single-thread scheduler posts a message to monitorHandler every 100 ms, and mediaPlayerMonitor
 * then refreshes the label and bar from that state. The temporary file becomes permanent only when
 * persistTmpAudioFile is called. close stops any activity, removes the temporary file and ends the
 * ticks.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecorder
{
	// stati
	private static final int STOP_MODE = 2;
	/**
	 * The mode values are passed only to setPlayerButton.
	 */
	private static final int PLAY_MODE = 1;
	private static final int REC_MODE = 3;
	
	// percorsi 
	private String mTmpFilePath = null;
	/**
	 * Both paths belong to this instance and are set once by the constructor.
	 */
	private String mDefFilePath = null;

	// componenti
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private ScheduledExecutorService myScheduledExecutorService = null;

	private ImageButton mPlayButton = null;
	private ImageButton mStopButton = null;
	private ImageButton mRecordButton = null;
	private TextView mTimeLabel = null;
	private SeekBar mTimeBar = null;

	// stato
	boolean mPlaying = false;
	boolean mRecording = false;
	private double timeRecordElapsed = 0d;
	private boolean playerBlocked = false;
	private boolean recEnabled = true;

	public AudioRecorder(String tmpFilePath, String defFilePath, ImageButton playBtn, ImageButton stopBtn, ImageButton recordBtn, TextView timeLabel, SeekBar timeBar)
	{
		mPlayButton = playBtn;
		mStopButton = stopBtn;
		mRecordButton = recordBtn;
		mTimeLabel = timeLabel;
		mTimeBar = timeBar;

		// press tasto play
		mPlayButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!mPlaying)
				{
					startPlaying();
				}
			}
		});

		// press tasto stop
		mStopButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// When recording, stopPlaying ends the recording instead of the player.
				if (mPlaying || mRecording)
					stopPlaying();
			}
		});

		// press tasto rec
		mRecordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!mRecording)
				{
					startRecording();
				}
			}
		});
		
		// change progress barra audio
		mTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
			    // Seeks only while the user drags the bar, which sets playerBlocked. The monitor's
			    // own setProgress calls run with playerBlocked false, so they never cause a seek.
			    if (mPlaying && playerBlocked)
			    {
					mPlayer.seekTo(progress);
			    }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			    // Playback pauses while the user drags and restarts when the finger lifts.
			    if (mPlaying && !playerBlocked)
			    {
				    mPlayer.pause();
					playerBlocked = true;
			    }
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			    if (mPlaying && playerBlocked)
			    {
				    mPlayer.start();
				    playerBlocked = false;
			    }
			}
		});

		// file temporaneo e file definitivo
		mTmpFilePath = tmpFilePath;
		// Deleting any leftover temporary file makes tmpAudioFileExists report only recordings
		// made after construction.
		mDefFilePath = defFilePath;
		
		// cancello eventuali file temporanei precedenti
		MondadoriHelpers.deleteFiles(mTmpFilePath);
		
		// monitor del player
	    myScheduledExecutorService = Executors.newScheduledThreadPool(1);
	    // Every tick only posts a message. The UI work runs in monitorHandler, not on the
	    // scheduler thread.
	    myScheduledExecutorService.scheduleWithFixedDelay(new Runnable()
		    	{ 
					@Override
				    public void run()
				    {
				    	monitorHandler.sendMessage(monitorHandler.obtainMessage());
				    }
				    }, 100,100, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Field initializers run before the constructor body, so the handler exists before the first
	 * tick 100 ms later. The no-argument Handler uses the looper of the thread that builds this
	 * object.
	 */
	Handler monitorHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
	    	mediaPlayerMonitor();
		}
	};

	////////////////////////////////////////////////////////////
	//
	// Service di controllo sulla barra
	//
	///////////////////////////////////////////////////////////
	
	private void mediaPlayerMonitor()
	{
		if (mPlaying)
		{
			int mediaDuration = mPlayer.getDuration();
			int mediaPosition = mPlayer.getCurrentPosition();
			// The position is in milliseconds: 12345 ms is passed to the rounding helper as 12.345
			// with one digit and half-up mode.
			mTimeLabel.setText(String.valueOf(MondadoriHelpers.round(mediaPosition / 1000.0, 1, BigDecimal.ROUND_HALF_UP)) + " sec");
			mTimeBar.setEnabled(true);		    	    	
			mTimeBar.setMax(mediaDuration);
			mTimeBar.setProgress(mediaPosition);
		}
		else if (mRecording)
		{
			// The recording time is counted from ticks, not read from the recorder: 25 ticks of
			// 0.1 add up to about 2.5 sec.
			timeRecordElapsed += 0.1d;
			mTimeLabel.setText(String.valueOf(MondadoriHelpers.round(timeRecordElapsed, 1, BigDecimal.ROUND_HALF_UP)) + " sec");
			mTimeBar.setEnabled(false);
		}
		else
		{
			// Zeroing the max and progress resets the bar when neither playing nor recording.
			timeRecordElapsed = 0d;
			mTimeLabel.setText("0.0 sec");
			mTimeBar.setEnabled(false);
			mTimeBar.setProgress(0);
			mTimeBar.setMax(0);
		}
	}

	// verifica esistenza del file temporaneo (registrazione nuova, non ancora salvata)
	public boolean tmpAudioFileExists()
	{
		return (new File(mTmpFilePath).exists());
	}

	// verifica esistenza del file audio definitivo
	public boolean audioFileExists()
	{
		return (new File(mDefFilePath).exists());
	}

	////////////////////////////////////////////////////////////
	//
	// Player
	//
	///////////////////////////////////////////////////////////
	
	private void startPlaying()
	{
		if (!audioFileExists() && !tmpAudioFileExists())
		{
			MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
				                               	   MondadoriHelpers.getContext().getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
				                               	   MondadoriHelpers.getContext().getString(R.string.AFLIPIT_READER_NO_AUDIO_RECORDED_PLAY),
				                               	   1,
				                               	   new String[] { "Ok" }, new Object[] { null },
									               true);
		}
		else
		{
			mPlayer = new MediaPlayer();
			try
			{
				// fine riproduzione
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						stopPlaying();
					}
				});
	
				// The temporary file wins over the saved one, so a new recording that has not been
				// saved is what gets played.
				if (tmpAudioFileExists())
					mPlayer.setDataSource(mTmpFilePath);
				else
					mPlayer.setDataSource(mDefFilePath);
				mPlayer.prepare();
				mPlayer.start();
				mPlaying = true;
				setPlayerButton(PLAY_MODE);
	
			}
			catch (IOException e)
			{
				// On failure the player is released and mPlaying stays false, so the buttons keep
				// their previous state.
				Log.e("MEBOOK", "prepare() failed", e);
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	public void stopPlaying()
	{
		// solo il player
		if (mPlaying && !mRecording)
		{
			mPlaying = false;
			// Releasing the MediaPlayer ends playback. Nulling it tells close that nothing is left
			// to release.
			mPlayer.release();
			mPlayer = null;
		}
		// registrazione
		else if (mRecording)
		{
			stopRecording();
		}
		// setto lo stato comune OFF
		setPlayerButton(STOP_MODE);
	}

	private void startRecording()
	{
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// Recording always goes to the temporary path, overwriting any earlier unsaved take.
		mRecorder.setOutputFile(mTmpFilePath);			// salvo sul file temp
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	
		try
		{
			mRecorder.prepare();
		}
		catch (IOException e)
		{
			Log.e("MEBOOK", "prepare() failed", e);
			mRecorder.release();
			mRecorder = null;
			return;
		}
	
		mRecorder.start();
		mRecording = true;
		// Play and record are disabled until stopPlaying switches back to STOP_MODE.
		setPlayerButton(REC_MODE);
	}

	private void stopRecording()
	{
		mRecorder.stop();
		mRecorder.release();
		mRecorder = null;
		mRecording = false;
	}

	private void setPlayerButton(int mode)
	{
		switch (mode)
		{
			case PLAY_MODE:
			case REC_MODE:
				mPlayButton.setEnabled(false);
				mRecordButton.setEnabled(false);
				break;
			case STOP_MODE:
				// attivo bottoni
				mPlayButton.setEnabled(true);
				// Record follows recEnabled, so a change made through setRecEnabled appears at the
				// next stop.
				mRecordButton.setEnabled(recEnabled);
				break;
			default:
				break;
		}
	};
	
	////////////////////////////////////////////////////////////
	//
	// Metodi esterni per gestire il file finale
	//
	///////////////////////////////////////////////////////////

	// metodo esterno per buttare il file temp
	public void deleteTmpFile()
	{
		if (tmpAudioFileExists())
			MondadoriHelpers.deleteFiles(mTmpFilePath);
	}

	// rende permanente il file temporaneo copiandolo sul percorso definitivo
	public void persistTmpAudioFile() throws FileNotFoundException
	{
		// The order matters: the old saved file is removed first, then the temporary file is
		// copied over, and only then is the temporary file deleted. Any IOException reaches
		// callers as FileNotFoundException.
		try
		{
			// cancello l'eventuale file già presente sul percorso definitivo
			MondadoriHelpers.deleteFiles(mDefFilePath);
			// qui copiamo semplicemente l'originale temp in quello definitivo
			MondadoriHelpers.copyFile(mTmpFilePath, mDefFilePath);
			// cancello il temp
			MondadoriHelpers.deleteFiles(mTmpFilePath);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException();
		}
	}

	////////////////////////////////////////////////////////////
	//
	// Pulizia
	//
	///////////////////////////////////////////////////////////
	
	// pulizia totale
	public void close()
	{
	 	// stop registrazione
		if (mRecorder != null)
			stopRecording();
		
	    // stop player
	 	if (mPlayer != null)
	 	    stopPlaying();
	    
	 	// cancella il file temporaneo
	 	MondadoriHelpers.deleteFiles(mTmpFilePath);

	 	// stop monitor
	 	myScheduledExecutorService.shutdownNow();
	}

	////////////////////////////////////////////////////////////
	//
	// Velocizzatori
	//
	///////////////////////////////////////////////////////////
	
	public void setRecEnabled(boolean enable)
	{
		recEnabled = enable;
	}
}
