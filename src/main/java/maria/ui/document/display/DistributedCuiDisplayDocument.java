package maria.ui.document.display;

/**
 * A distributed concrete user interface, read with the classes of it.cnr.isti.giove.cui.distributed
 */
public class DistributedCuiDisplayDocument extends JaxbDisplayDocument {

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName
	 * @throws Exception if the file cannot be read as a distributed CUI
	 */
	public DistributedCuiDisplayDocument( String fileName) throws Exception{
		// The package name must be the package of InterfaceType, since both the JAXB context and
		// the schema analysis are built from it.
		super( fileName, DisplayDocumentTypeEnum.DistributedCui, "it.cnr.isti.giove.cui.distributed", it.cnr.isti.giove.cui.distributed.InterfaceType.class);
	}
}
