/*
 * Enumerates three access levels, each with a lowercase string form returned by toString, and
 * parses those strings back into values. Parsing falls back to STUDENTE, and fromStringSet applies
 * the same parsing to each element of a set.
 */
package it.galvenex.MondadoriEDU.core;

import java.util.HashSet;
import java.util.Set;

public enum AccessLevel {
	
	STUDENTE	("studente"),
    DOCENTE 	("docente"),
    PLUS		("plus");
    
    private final String accessLevelString;
    
	private AccessLevel(String accessLevelString) {
		this.accessLevelString = accessLevelString;
	}
	
	
	/***************************************************************************
	 * @see java.lang.Enum#toString()
	 **************************************************************************/
	@Override
	public String toString() {
		return this.accessLevelString;
	}
	
	
	/***************************************************************************
	 * Unknown values fall back to STUDENTE.
	 **************************************************************************/
	public static AccessLevel fromString(String accessLevelString) {
		// Matching is case-sensitive and a null argument never equals a string form, so "Docente",
		// "xyz" or null all yield STUDENTE.
		return (STUDENTE.toString().equals(accessLevelString)) ? STUDENTE : 
					(DOCENTE.toString().equals(accessLevelString)) ? DOCENTE : 
						(PLUS.toString().equals(accessLevelString)) ? PLUS :STUDENTE;
	}
	
	/**
	 * Duplicates and unknown strings collapse in the resulting set: {"plus", "xyz", "studente"}
	 * gives {PLUS, STUDENTE}.
	 */
	public static Set<AccessLevel> fromStringSet (Set<String> accessLevelStrings) {
		Set<AccessLevel>  accessLevels = new HashSet<AccessLevel>();
		for (String accessLevelString : accessLevelStrings)
			accessLevels.add(AccessLevel.fromString(accessLevelString));
			
		return accessLevels;
	}
	
}
