/*
 * Parses the XML reply of a user credential check into a result holding an outcome code, its
 * description and a list of products. _parseXml builds a namespace-aware SAX reader, attaches a
 * fresh DataHandler and returns what the handler collected. startDocument creates the result,
 * startElement and endElement switch one flag per tracked element, and characters writes text to
 * whichever flag is on.
 */
package it.galvenex.MondadoriEDU.data;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserPIDParserXML {
	@SuppressWarnings("unused")
	private class DataHandler extends DefaultHandler {
		private boolean _inEsito;
		private boolean _inDescrizione;
		private boolean _inIsbn;
		private boolean _inTipo;
		private boolean _inPolicy;
		private UserPidData _data;
		private ProductData _currProductData;
	
		public UserPidData getData() {
			return _data;
		}
		
		public void startDocument() throws SAXException {
			_data = new UserPidData();
		}
	
		public void endDocument() throws SAXException {
			// Niente da fare
		}
	
		/**
		 * Elements are matched by localName, which holds the bare element name because the factory
		 * is namespace aware. Each prodotto start replaces the current product object, and the
		 * matching end adds it to the list.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException {
			if (localName.equals("prodotto")) {				
				_currProductData = new ProductData();
			} else if (localName.equals("esito")) {
				this._inEsito = true;
			} else if (localName.equals("esitodes")) {
				this._inDescrizione = true;
			} else if (localName.equals("isbn")) {
				this._inIsbn = true;		
			} else if (localName.equals("tipo")) {
				this._inTipo = true;		
			} else if (localName.equals("policy")) {
				this._inPolicy = true;		
			}
		}
	
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			if (localName.equals("prodotto")) {
				_data.productsList.add(this._currProductData);
			} else if (localName.equals("esito")) {
				this._inEsito = false;
			} else if (localName.equals("esitodes")) {
				this._inDescrizione = false;
			} else if (localName.equals("isbn")) {
				this._inIsbn = false;		
			} else if (localName.equals("tipo")) {
				this._inTipo = false;		
			} else if (localName.equals("policy")) {
				this._inPolicy = false;		
			}
		}
	
		/**
		 * Text can arrive in several chunks, and each chunk is trimmed. Chunks of isbn are
		 * concatenated, which is why isbn starts as an empty string. tipo, esito and esitodes keep
		 * only the last chunk, and each policy chunk is added to the set. Text outside the tracked
		 * elements is dropped.
		 */
		public void characters(char ch[], int start, int length) {
			String chars = new String(ch, start, length);
			chars = chars.trim();
			if (this._inEsito) {
				_data.esito = chars;
			} else if (this._inDescrizione) {
				_data.descrizione = chars;
			} else if (this._inIsbn) {
				_currProductData.isbn += chars;		
			} else if (this._inTipo) {
				_currProductData.tipo = chars;		
			} else if (this._inPolicy) {
				_currProductData.policies.add(chars);		
			}
		}
	}
	
	/**
	 * Oggetto che contiene il risultato della call al servizio di verifica
	 * delle credenziali utente.
	 */
    public class UserPidData {
    	public String esito;
    	public String descrizione;
    	public ArrayList<ProductData> productsList;
    	
    	public UserPidData() {
    		productsList = new ArrayList<ProductData>();
    	}
    }
    
    public class ProductData {
    	public String tipo;
    	/**
    	 * Because policies is a set, a repeated policy value is stored once.
    	 */
    	public Set<String> policies = new HashSet<String>();
    	public String isbn;
    	
    	public ProductData() {
    		isbn = "";
    		// Ogni utente autorizzato può vedere i contenuti per studenti
    		policies.add("studente");
    	}
    }
    
    /**
     * Rende come risultato il parsing della stringa XML e basta così.
     * @param parserString la stringa XML da analizzare
     */
	public UserPidData _parseXml(String parserString) throws 
	IOException, SAXException, ParserConfigurationException {
	    // Ottieni la factory
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    spf.setNamespaceAware(true);
	    // Ottieni un nuovo SAXParser dalla factory
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    // Disabilitiamo la risoluzione delle entità esterne
	    try {
	    	// Turning off external general and parameter entities stops the parser from loading
	    	// resources the input refers to. If the first feature is unsupported, the second is
	    	// not tried, and parsing continues with the parser defaults.
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (SAXException e) {
	    	// Feature non supportata dal parser
	    }
	    DataHandler dataHandler = new DataHandler();
	    // Set the ContentHandler di XMLReader
	    xr.setContentHandler(dataHandler);
	    // Parsa il file
	    xr.parse(new InputSource(new StringReader(parserString)));
	    // Rendi i risultati
	    return dataHandler.getData();
	}	
}
