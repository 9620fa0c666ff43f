package com.jalronex.widget.frandroid;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class UtilHTML {
	// Cette table de hachage stock les entités HTML
	private static HashMap<String,String> parser;
	
	// Paramètre check si l'objet a été initialisé ou non
	private static boolean initialise = false;
	
	// Résultat de la fonction string(html)
	private static String rdu = "";
	
	/**
	 * Initialise la table des entités HTML
	 */
	private static void ParserHTML(){
		// A LinkedHashMap keeps the insertion order, so the replacements run in the order listed
		// here.
		parser = new LinkedHashMap<String,String>();
		parser.put("á", "&aacute;");
		parser.put("â", "&acirc;");
		parser.put("æ", "&aelig;");
		parser.put("à", "&agrave;");
		parser.put("å", "&aring;");
		parser.put("ã", "&atilde;");
		parser.put("ä", "&auml;");
		parser.put("ç", "&ccedil;");
		parser.put("é", "&eacute;");
		parser.put("ê", "&ecirc;");
		parser.put("è", "&egrave;");
		parser.put("ë", "&euml;");
		parser.put("ÿ", "&yuml;");
		parser.put("\"", "&quot;");
		parser.put("<", "&lt;");
		parser.put(">", "&gt;");
		parser.put("í", "&iacute;");
		parser.put("î", "&icirc;");
		parser.put("ì", "&igrave;");
		parser.put("ï", "&iuml;");
		parser.put("ñ", "&ntilde;");
		parser.put("ó", "&oacute;");
		parser.put("ô", "&ocirc;");
		parser.put("ò", "&ograve;");
		parser.put("ø", "&oslash;");
		parser.put("õ", "&otilde;");
		parser.put("ö", "&ouml;");
		parser.put("ß", "&szlig;");
		parser.put("þ", "&thorn;");
		parser.put("ú", "&uacute;");
		parser.put("û", "&ucirc;");
		parser.put("ù", "&ugrave;");
		parser.put("ü", "&uuml;");
		parser.put("ý", "&yacute;");
		
		parser.put("€", "&euro;");
	    parser.put("¥", "&yen;");
	    parser.put("œ", "&oelig;");
	    parser.put("¢", "&cent;");
	    parser.put("°", "&deg;");
	    parser.put("²", "&sup2;");
	    parser.put("³", "&sup3;");
	    parser.put("÷", "&divide;");
	    
	    // This entry must stay after the "<" and ">" entries, or the brackets of "<br />" would be
	    // escaped in turn.
	    parser.put("\n", "<br />");
	}
	
	/**
	 * Fonction permettant de convertir une chaine imbriquant des caractères spéciaux en code HTML
	 * @param String src 
	 * @return String HTML
	 */
	public static String stringToHtml(String src){
		// Initialisation de la table de hachage pour conversion en HTML seulement si elle ne pas encore
		// été effectuée
		if(!initialise){
			// The table is built once, on the first call to either conversion.
			ParserHTML();
			initialise = true;
		}
		// '&' is escaped first so the '&' of entities added later is not escaped again: "é&"
		// becomes "&eacute;&amp;".
		rdu = src.replace("&", "&amp;");
		
		for(Map.Entry<String, String> entree : parser.entrySet()){
			rdu = rdu.replace(entree.getKey(), entree.getValue());
		}
		return rdu;
	}
	
	/**
	 * Fonction permettant de convertir un code HTML en String
	 * @param String HTML
	 * @return String src
	 */
	public static String htmlToString(String src){
		// initialisation de la table de hachage pour conversion en String seulement si elle ne pas encore
		// été effectuée
		if(!initialise){
			ParserHTML();
			initialise = true;
		}
		rdu = src;
		
		for(Map.Entry<String, String> entree : parser.entrySet()){
			rdu = rdu.replace(entree.getValue(), entree.getKey());
		}
		// "&amp;" is decoded last, so "&amp;eacute;" becomes "&eacute;" rather than 'é'.
		rdu = rdu.replace("&amp;", "&");
		return rdu;
	}
}
