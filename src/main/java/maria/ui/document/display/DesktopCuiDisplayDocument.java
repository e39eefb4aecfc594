package maria.ui.document.display;

/**
 * A desktop concrete user interface, read with the classes of it.cnr.isti.giove.cui.desktop
 */
public class DesktopCuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a desktop CUI
	 */
	public DesktopCuiDisplayDocument( String fileName) throws Exception{
		// Fully qualified because the desktop package has its own InterfaceType, apart from the
		// AUI one.
		super( fileName, DisplayDocumentTypeEnum.DesktopCui, "it.cnr.isti.giove.cui.desktop", it.cnr.isti.giove.cui.desktop.InterfaceType.class);
	}
}
