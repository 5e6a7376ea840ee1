/*
 * SAX handler for a single user's details: it sets a flag for each open tag among res, desc, name,
 * email, role and username, and copies trimmed text into the matching public field. It has no
 * listener, so the fields are read after parsing ends, and on a fresh handler any tag missing from
 * the response leaves its field null.
 */
package it.galvenex.MondadoriEDU.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DataHandlerUserDetails extends DefaultHandler {
	//variabili interne usate per sapere se siamo dentro un tag
	private boolean _inRes = false;
	private boolean _inDesc = false;
	private boolean _inName = false;
	private boolean _inEmail = false;
	private boolean _inRole = false;
	private boolean _inUsername = false;
	
	//esito della richiesta di invio (utile per intercettare se ci sono stati errori sul server)
	public String response;
	public String errorDescription;
	public String friendlyName;
	public String email;
	public String role;
	public String username;
	
	//manage open tags
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("res")) {
			_inRes = true;
		} else if (localName.equals("desc")) {
			_inDesc = true;
		} else if (localName.equals("name")) {
			_inName = true;
		} else if (localName.equals("email")) {
			_inEmail = true;
		} else if (localName.equals("role")) {
			_inRole = true;	
		} else if (localName.equals("username")) {
			_inUsername = true;
		}
	}
	
	//manage closed tags
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Clearing the flag on close stops text between later tags from landing in this field.
		if (localName.equals("res")) {
			_inRes = false;
		} else if (localName.equals("desc")) {
			_inDesc = false;
		} else if (localName.equals("name")) {
			_inName = false;
		} else if (localName.equals("email")) {
			_inEmail = false;
		} else if (localName.equals("role")) {
			_inRole = false;
		} else if (localName.equals("username")) {
			_inUsername = false;
		}
	}
	
	//manage text between tags
	@Override
	public void characters(char[] ch, int start, int length) {
		// The first open flag in this order wins, and each characters call replaces the field, so
		// only the latest chunk of an element's text is kept.
		if (_inRes) {
			response = new String(ch, start, length).trim();
		} else if (_inDesc) {
			errorDescription = new String(ch, start, length).trim();
		} else if (_inName) {
			friendlyName = new String(ch, start, length).trim();
		} else if (_inEmail) {
			email = new String(ch, start, length).trim();
		} else if (_inRole) {
			role = new String(ch, start, length).trim();
		} else if(_inUsername) {
			username = new String(ch, start, length).trim();
		}
		
	}
	
}
