/*
 * Serves UI strings from the maria.ui.resources.Language bundle, loaded once into shared static
 * state for the fixed en-US locale, which setLocale reloads unchanged.
 */
package maria.ui.document.display;

import java.util.Locale;
import java.util.ResourceBundle;

public class LanguageManager {
	
	private static Locale currentLocale = new Locale("en", "US");
	
	private static ResourceBundle strings = 
		ResourceBundle.getBundle("maria.ui.resources.Language", 
				LanguageManager.currentLocale);
	
	public static String getString(String s){
		// An absent key throws MissingResourceException instead of returning null.
		return strings.getString(s);
	}
	
	/*
	 * Reloads the strings; the given locale is currently ignored
	 */
	public static void setLocale(Locale l){
		strings = 
			ResourceBundle.getBundle("maria.ui.resources.Language", 
				LanguageManager.currentLocale);
	}
	
}
