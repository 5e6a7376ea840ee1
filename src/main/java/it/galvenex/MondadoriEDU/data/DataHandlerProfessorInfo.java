/*
 * SAX handler for a response describing professors, each inside a docente tag, with a res result
 * and a desc error text. nome and email text is concatenated onto an empty string set at their
 * opening tag and trimmed at their closing tag. A docente opening resets both fields to null, and
 * its closing tag passes the handler to the listener so it can read username, friendlyName and
 * email.
 */
package it.galvenex.MondadoriEDU.data;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandlerProfessorInfo extends DefaultHandler{
	public static interface UserParseListener {
		public void onUserParsed (DataHandlerProfessorInfo handler);
	}
	//variabili interne usate per sapere se siamo dentro un tag
	private boolean _inRes = false;
	private boolean _inDesc = false;
	private boolean _inUser = false;
	private boolean _inNome = false;
	private boolean _inEmail = false;
	
	//esito della richiesta di invio (utile per intercettare se ci sono stati errori sul server)
	public String response;
	public String errorDescription;
	public String username;
	public String friendlyName;
	public String email;
	
	private UserParseListener userParseListener;
	
	public void setUserParseListener(UserParseListener userParseListener) {
		this.userParseListener = userParseListener;
	}
	
	//manage open tags
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("res")) {
			_inRes = true;
		} else if (localName.equals("desc")) {
			_inDesc = true;
		} else if (localName.equals("user")) {
			_inUser = true;
		} else if (localName.equals("nome")) {
			_inNome = true;
			friendlyName = "";
		} else if (localName.equals("email")) {
			_inEmail = true;
			email = "";
		} else if (localName.equals("docente")) {
			// A docente without a nome or email tag therefore reports null for that field instead
			// of the previous professor's value.
			friendlyName = null;
			email = null;
		}
	}
	
	//manage closed tags
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("res")) {
			_inRes = false;
			Log.i("MEBOOK", "inserito docente "+this.friendlyName);
		} else if (localName.equals("desc")) {
			_inDesc = false;
		} else if (localName.equals("user")) {
			_inUser = false;
		} else if (localName.equals("nome")) {
			_inNome = false;
			// Trimmed only here, once all chunks are in; the opening nome tag must come first,
			// since it sets the empty string this text is concatenated onto.
			friendlyName = friendlyName.trim();
		} else if (localName.equals("email")) {
			_inEmail = false;
			email = email.trim();
		} else if (localName.equals("docente")) {
			if (userParseListener != null) {
        		userParseListener.onUserParsed(this);
        	}
		}
	}
	
	//manage text between tags
	@Override
	public void characters(char[] ch, int start, int length) {
		// Unlike nome and email, res, desc and user keep only the trimmed text of the latest
		// characters call.
		if (_inRes) {
			response = new String(ch, start, length).trim();
		} else if (_inDesc) {
			errorDescription = new String(ch, start, length).trim();
		} else if (_inUser) {
			username = new String(ch, start, length).trim();
		} else if (_inNome) {
			friendlyName += new String(ch, start, length);
		} else if (_inEmail) {
			email += new String(ch, start, length);
		}
	}
	
	
}
