package maria.ui.document.display;

/**
 * A multimodal desktop concrete user interface, read with the classes of it.cnr.isti.giove.cui.multimodaldesktop
 */
public class MultimodalDesktopCuiDocumentDisplay extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a multimodal desktop CUI
	 */
	public MultimodalDesktopCuiDocumentDisplay( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, because the JAXB context and the
		// schema analysis are both keyed by it.
		super( fileName, DisplayDocumentTypeEnum.MultimodalDesktopCui, "it.cnr.isti.giove.cui.multimodaldesktop", it.cnr.isti.giove.cui.multimodaldesktop.InterfaceType.class);
	}
}
