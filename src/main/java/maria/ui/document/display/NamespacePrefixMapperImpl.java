package maria.ui.document.display;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

/**
 * Chooses the prefixes of the saved documents: the interface namespace is the default one,
 * XML Schema is "xs".
 */
public class NamespacePrefixMapperImpl extends NamespacePrefixMapper {

	/**
	 * This namespace is written as the default one, so its elements appear in saved files without
	 * a prefix.
	 */
	private static final String GIOVE = "http://giove.isti.cnr.it";

	private static final String XS = "http://www.w3.org/2001/XMLSchema";

	/**
	 * @return "" for the interface namespace (a prefix when one is required), "xs" for XML
	 * Schema, "xsi" for XML Schema instances, the suggestion otherwise
	 */
	@Override
	public String getPreferredPrefix( String namespaceUri, String suggestion, boolean requirePrefix){
		if( GIOVE.equals( namespaceUri))
			return requirePrefix ? "giove" : "";
		if( XS.equals( namespaceUri))
			return "xs";
		if( "http://www.w3.org/2001/XMLSchema-instance".equals( namespaceUri))
			return "xsi";
		// Any other namespace keeps the suggestion JAXB passes in.
		return suggestion;
	}
}
