package maria.ui.document.display;

/**
 * An abstract user interface, read with the classes of it.cnr.isti.giove.aui
 */
public class AuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as an AUI
	 */
	public AuiDisplayDocument( String fileName) throws Exception{
		// The package and the root class must agree, since the root element is read as the
		// InterfaceType of that package.
		super( fileName, DisplayDocumentTypeEnum.Aui, "it.cnr.isti.giove.aui", it.cnr.isti.giove.aui.InterfaceType.class);
	}
}
