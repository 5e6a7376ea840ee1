/*
 * SAX handler for a response that lists classes and their students, plus a res result and a desc
 * error text. Boolean flags record which tag is open, text is gathered in one shared buffer, and
 * the public fields hold the latest values. A listener set before parsing gets onClassParsed when
 * a classe closes and onUserParsed when a studente closes. It must read className or the student
 * fields during the callback, because later tags overwrite them.
 */
package it.galvenex.MondadoriEDU.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandlerClassList extends DefaultHandler{
	//variabili interne usate per sapere se siamo dentro un tag
	private boolean _inRes = false;
	private boolean _inDesc = false;
	private boolean _inClasse = false;
	private boolean _inNome = false;
	private boolean _inStudente = false;
	private boolean _inUser = false;
	private boolean _inEmail = false;
	private final StringBuilder _text = new StringBuilder();
	
	//esito della richiesta di invio (utile per intercettare se ci sono stati errori sul server)
	public String response;
	public String errorDescription;
	public String className;
	
	public String studentFriendlyName;
	public String studentEmail;
	public String studentUsername;
	
	public static interface UserParseListener {
		public void onClassParsed (DataHandlerClassList handler);
		public void onUserParsed (DataHandlerClassList handler);
	}
	
	private UserParseListener userParseListener;
	
	public void setUserParseListener(UserParseListener userParseListener) {
		this.userParseListener = userParseListener;
	}
	
	//manage open tags
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Emptying the buffer at each opening tag keeps one element's text apart from the next.
		// Split characters calls for the same element keep appending, so a name delivered in two
		// chunks still ends up whole.
		_text.setLength(0);
		if (localName.equals("res")) {
			_inRes = true;
		} else if (localName.equals("desc")) {
			_inDesc = true;
		} else if (localName.equals("classe")) {
			_inClasse = true;
		} else if (localName.equals("nome")) {
			_inNome = true;
		} else if (localName.equals("studente")) {
			_inStudente = true;
			studentFriendlyName = null;
			studentEmail = null;
			studentUsername = null;
		} else if (localName.equals("user")) {
			_inUser = true;
		} else if (localName.equals("email")) {
			_inEmail = true;
		}
	}
	
	//manage closed tags
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if (localName.equals("res")) {
			_inRes = false;
		} else if (localName.equals("desc")) {
			_inDesc = false;
		} else if (localName.equals("classe")) {
			_inClasse = false;
			if (userParseListener != null) {
        		userParseListener.onClassParsed(this);
        	}
		} else if (localName.equals("nome")) {
			_inNome = false;
		} else if (localName.equals("studente")) {
			// Each closing studente tag calls onUserParsed. Student fields are cleared when a studente
			// tag opens, so a student without a tag reports null for it.
			_inStudente = false;
			if (userParseListener != null) {
        		userParseListener.onUserParsed(this);
        	}
		} else if (localName.equals("user")) {
			_inUser = false;
		} else if (localName.equals("email")) {
			_inEmail = false;
		}
		
	}
	
	//manage text between tags
	@Override
	public void characters(char[] ch, int start, int length) {
		// The order of these tests picks the target field: user text goes to studentUsername, and
		// nome text goes to studentFriendlyName inside a studente and to className outside one.
		// Each field gets the trimmed buffer built since the last opening tag.
		if (_inRes) {
			response = _text.append(ch, start, length).toString().trim();
		} else if (_inDesc) {
			errorDescription = _text.append(ch, start, length).toString().trim();
		} else if (_inUser) {
			studentUsername = _text.append(ch, start, length).toString().trim();
		} else if (_inNome) {
			if (_inStudente) {
				studentFriendlyName = _text.append(ch, start, length).toString().trim();
			} else {
				className = _text.append(ch, start, length).toString().trim();
			}
		} else if (_inEmail) {
			studentEmail = _text.append(ch, start, length).toString().trim();
		}
	}
}
