package maria.ui.document.display;

/**
 * A concrete user interface for large mobile devices, read with the classes of it.cnr.isti.giove.cui.mobilelarge
 */
public class MobileLargeCuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a large mobile CUI
	 */
	public MobileLargeCuiDisplayDocument( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, since the JAXB context and the
		// analysed descriptors both come from it.
		super( fileName, DisplayDocumentTypeEnum.MobileCuiLarge, "it.cnr.isti.giove.cui.mobilelarge", it.cnr.isti.giove.cui.mobilelarge.InterfaceType.class);
	}
}
