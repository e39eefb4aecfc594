package maria.ui.document.display;

/**
 * A vocal concrete user interface, read with the classes of it.cnr.isti.giove.cui.vocal
 */
public class VocalCuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a vocal CUI
	 */
	public VocalCuiDisplayDocument( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, so that the context and
		// descriptors match the file.
		super( fileName, DisplayDocumentTypeEnum.VocalCui, "it.cnr.isti.giove.cui.vocal", it.cnr.isti.giove.cui.vocal.InterfaceType.class);
	}
}
