package maria.ui.document.display;

/**
 * A concrete user interface for small mobile devices, read with the classes of it.cnr.isti.giove.cui.mobilesmall
 */
public class MobileSmallCuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a small mobile CUI
	 */
	public MobileSmallCuiDisplayDocument( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, since the JAXB context and the
		// analysed descriptors both come from it.
		super( fileName, DisplayDocumentTypeEnum.MobileCuiSmall, "it.cnr.isti.giove.cui.mobilesmall", it.cnr.isti.giove.cui.mobilesmall.InterfaceType.class);
	}
}
