/*
 * Looks up message texts by key in a resource bundle loaded once for the default locale, and fills
 * placeholders through MessageFormat, with both formatting overloads built on the plain lookup.
 */
package com.branerix.erpln.soap;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 
 * Messages
 *
 */
public class Messages {
	
	/**
	 * current locale
	 */
	private static Locale s_currentLocale = Locale.getDefault();
	
	/**
	 * resource bundle
	 */
	private static ResourceBundle s_messages = ResourceBundle.getBundle("com.branerix.erpln.soap.Messages", s_currentLocale);
	
	public static String get( String key ) {
		
		try {
			
			return s_messages.getString(key);
			
		} catch( Exception ex ) {
			
			// Any lookup failure, such as a missing key, returns the key itself, so callers still
			// get readable text.
			return key;
		}
	}
	
	public static String get( String key, Object p0 ) {
		String s = get( key );
		// The looked-up text serves as the pattern, so a "{0}" in it is replaced by p0.
		return MessageFormat.format(s, p0);
	}
	
	public static String get( String key, Object[] pargs ) {
		String s = get( key );
		return MessageFormat.format(s, pargs);
	}
	
	
}
