/*
 * Holds one feed item's title, link and description, read from the child nodes of an item element
 * handed to the constructor. Title and description go through parseHtmlCode, which turns decimal
 * character references such as &#233; into their characters, and are then shortened for display.
 */
package com.jalronex.widget.frandroid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FrandroidInfo {
	// names of the XML tags
	static final String KEY_ITEM = "item";
	static final String KEY_DATE = "pub_date";
	static final String KEY_TITLE = "title";
	static final String KEY_LINK = "link";
	static final String KEY_DESCRIPTION = "description";
	//Information linked to the different <item></item> in the flux
	String titre, lien, date, description;

	public FrandroidInfo(NodeList info) {
		parseXMLContent(info);
	}

	// Fonction qui ne garde que les Titre, lien et description du flux dont tout les autres
	// champs ne m'interessent pas
	private void parseXMLContent(NodeList info) {

		int lengthNodeList = info.getLength();

		for (int i = 0; i < lengthNodeList; i++) {
			Node elem = info.item(i);
			// Only nodes named title, link or description are kept; other children are skipped,
			// and if a name repeats, the later node wins.
			if (KEY_TITLE.equals(elem.getNodeName())) {
				titre = parseHtmlCode(elem.getTextContent());
				// A title longer than 27 characters keeps its first 26 plus "[...]", so a
				// 30-character title becomes 31 characters.
				if (titre.length() > 27)	titre = titre.substring(0, 26) + "[...]";
			}
			if (KEY_LINK.equals(elem.getNodeName())) {
				lien = elem.getTextContent();
			}
			if (KEY_DESCRIPTION.equals(elem.getNodeName())) {
				description = parseHtmlCode(elem.getTextContent());
				// Over 140 characters, the first 140 are kept and "[...]" is added.
				if (description.length() > 140)	description = description.substring(0, 140) + "[...]";
			}
		}
	}

	// Méthode pour le déboguage
	public StringBuffer toDebug() {
		StringBuffer sb = new StringBuffer("FrandroidInfo");
		sb.append("[titre="); sb.append(titre);
		sb.append("][date="); sb.append(date);
		sb.append("][link="); sb.append(lien);
		sb.append("][description="); sb.append(description); sb.append("]");
		return sb;
	}
	
	public static String parseHtmlCode(String rssLine) {
		  if (rssLine != null) {
		    Pattern pattern = Pattern.compile("&#([0-9]+);");
		    Matcher matcher = pattern.matcher(rssLine);
		    StringBuffer stringBuffer = new StringBuffer();
		    while (matcher.find()) {
		      char c = (char) Integer.parseInt(matcher.group(1));
		      // quoteReplacement makes a decoded $ or \ go in literally instead of being read as a
		      // group reference.
		      matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(Character.toString(c)));
		    }
		    // Every replacement appends at least one character, so an empty buffer means nothing
		    // matched and the input can be returned as is.
		    if (stringBuffer.length() == 0) {
		      return rssLine;
		    }
		    matcher.appendTail(stringBuffer);
		    return stringBuffer.toString();
		  }
		  return null;
		}
}
