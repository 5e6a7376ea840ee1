/*
 * Reads a property list file whose root dictionary holds a "sections" array and flattens its
 * nested section tree, depth first, into rows of strings. parseSections opens the file and starts
 * the recursive visit at level -1, so top-level entries are recorded at level 0.
 */
package it.galvenex.MondadoriEDU.data;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

import java.io.File;
import java.util.ArrayList;

public class SectionPlistParser {
	/**
	 * Appends one row per entry as [key, label, image path, level, parent key, has-children flag],
	 * always writing a parent before its descendants. The level is raised on entry and lowered on
	 * exit, so the returned value equals the one passed in. Example: entry A with child B gives A
	 * at level 0, parent "" and flag "1", then B at level 1, parent A's key and flag "0".
	 */
	private static int visitSectionArray (
			ArrayList<ArrayList<String>> sections,
			NSObject[] sectionArray, int currLevel, String parentKey) {
		currLevel++;
		for (int i = 0; i < sectionArray.length; i++) {
			ArrayList<String> values = new ArrayList<String>();
			NSDictionary d = (NSDictionary)sectionArray[i];
			values.add(d.objectForKey("key").toString());
			values.add(d.objectForKey("label").toString());
			values.add(MondadoriHelpers.getAppPath() + "/imagesection/" + d.objectForKey("image").toString());
			values.add(currLevel + "");
			values.add(parentKey);
			// Cerchiamo i figli
			NSObject[] grandchildren = (d.objectForKey("children") == null ?
					null :
					((NSArray)d.objectForKey("children")).getArray());
			if (grandchildren != null && grandchildren.length > 0) {
				values.add("1");
				sections.add(values);
				currLevel = visitSectionArray(
						sections, grandchildren, currLevel,
						d.objectForKey("key").toString());
			} else {
				values.add("0");
				sections.add(values);
			}
		}
		currLevel--;
		return currLevel;
	}
	
	public static ArrayList<ArrayList<String>> parseSections(String plistPath) {
		ArrayList<ArrayList<String>> sections = new ArrayList<ArrayList<String>>(); 
		int currLevel = -1;
		try {
			File f = new File(plistPath);
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(f);
			NSArray sectionArray = (NSArray) rootDict.objectForKey("sections");
			NSObject[] array = sectionArray.getArray();
			visitSectionArray(sections, array, currLevel, "");
		} catch (Exception e) {
			Log.e("MEBOOK", e.getMessage(), e);
		}
		return sections;
	}
}
