package maria.ui.document.display;

/**
 * A multimodal mobile concrete user interface, read with the classes of it.cnr.isti.giove.cui.multimodalmobile
 */
public class MultimodalMobileCuiDocumentDisplay extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a multimodal mobile CUI
	 */
	public MultimodalMobileCuiDocumentDisplay( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, because the JAXB context and the
		// schema analysis are both keyed by it.
		super( fileName, DisplayDocumentTypeEnum.MultimodalMobileCui, "it.cnr.isti.giove.cui.multimodalmobile", it.cnr.isti.giove.cui.multimodalmobile.InterfaceType.class);
	}
}
