package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Allows the application to interact with the native Text To Speech (TTS) engine.<br/>
 * This plugin receives the Activity in the input of 
 * the <em>SIGNAL_FLUIDREADER_INIT_PLUGINS</em> signal and uses
 * the context provided by the Application for the TTS engine.   
 */
public class PITextToSpeech extends PIBasePlugin implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	private Activity mParentActivity;
	private TextToSpeech tts;
	
	/**
	 * Initialize plugin internals
	 * @param parentActivity Activity that access to plugin
	 */
	private void initPlugin(Activity parentActivity)
	{
		mParentActivity = parentActivity;
		// onInit is empty, so the engine's init status is never checked before use.
		tts = new TextToSpeech(MondadoriHelpers.getContext(), this);
		
    }
	
	/**
	 * Process input messages
	 * 
	 * @param sender the plugin that sent the message, or <code>null</code>
	 */
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		if(message.getID() == R.string.SIGNAL_FLUIDREADER_INIT_PLUGINS)
		{
			initPlugin((Activity)message.getData());
        } else if (message.getID() == R.string.SIGNAL_TTS_SPEAK) {
        	// Expects three strings: text, locale name, and speed "1" to "3". Any other length
        	// reports "finished" at once so the caller is not left waiting for a callback.
        	Object[] data = (Object[])message.getData();
        	if(data.length == 3)
        		speak((String)data[0], toLocale((String)data[1]), Integer.parseInt((String)data[2]));
        	else
        		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_TTS_ON_SPEAK_FINISHED, null));
        } else if (message.getID() == R.string.SIGNAL_TTS_INIT){
        	// Needs SIGNAL_FLUIDREADER_INIT_PLUGINS to have been handled first, since tts is
        	// created only there.
        	tts.setOnUtteranceCompletedListener(this);
        	// Lists every locale the platform knows, not only those the TTS engine can speak.
        	Locale[] locales = Locale.getAvailableLocales();
            String[] strLocales = new String[locales.length];
   
            for(int i = 0; i < locales.length; i++){
                strLocales[i] = String.valueOf(locales[i]);
            }
            ArrayList<String[]> reply = new ArrayList<String[]>();
            reply.add(strLocales);
        	Signal resp = new Signal(R.string.SIGNAL_TTS_ON_INIT_SUCCESS, reply);
            SignalCenter.getInstance().sendSignal(this, resp);
        	
        } else if (message.getID() == R.string.SIGNAL_TTS_STOP){
        	if(tts != null)
        		tts.stop();
        } else if (message.getID() == R.string.SIGNAL_FLUIDREADER_CLOSE){
        	if(tts != null){
        		tts.stop();
        		tts.shutdown();
        	}
        }
		return null;
	}

	@Override
	public void onInit(int status) {
	}

	private static Locale toLocale(String name) {
		String[] parts = name.split("_", 3);
		if (parts.length == 1)
			return new Locale(parts[0]);
		if (parts.length == 2)
			return new Locale(parts[0], parts[1]);
		return new Locale(parts[0], parts[1], parts[2]);
	}
	
	/**
	 * Speak a string
	 * @param s the string to speak
	 * @param locale the locale to use
	 * @param speed the value 2 (default) for normal speed, 1 for slower, 3 for faster speech.
	 * */
	private void speak(String s, Locale locale, int speed){
		if(tts != null){
			HashMap<String, String> map = new HashMap<String, String>();
			// onUtteranceCompleted fires only for utterances that carry an utterance id, so this
			// key must be present even though its value is empty.
			map.put("utteranceId", "");
			// 1 maps to 0.6, 3 to 1.2, and 2 or any other value to 0.8, which is slower than the
			// engine's normal rate of 1.0.
			switch (speed) {
				case 1:
					tts.setSpeechRate(0.6f);
					break;
				case 2:
					tts.setSpeechRate(0.8f);
					break;
				case 3:
					tts.setSpeechRate(1.2f);
					break;
				default:
					tts.setSpeechRate(0.8f);
					break;
			}
			tts.setLanguage(locale);
			// QUEUE_FLUSH cuts off any utterance still playing.
			tts.speak(s, TextToSpeech.QUEUE_FLUSH, map);
		}
	}

	@Override
	public void onUtteranceCompleted(String uttId) {
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_TTS_ON_SPEAK_FINISHED, null));
	}
}
