package maria.ui.document.display;

import it.cnr.isti.giove.cui.gestural.ExternalFunctionListType;
import it.cnr.isti.giove.cui.gestural.InterfaceType;
import it.cnr.isti.giove.cui.gestural.PresentationType;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GesturalCuiDisplayDocument extends DisplayDocument {

	private final static String LABEL = "label";

	private final static String ERROR = "error";

	private final static String WARNING = "warning";

	private final static String HELP = "help";
	
	private InterfaceType gesturalCui;

	private DisplayTreeNode root;
	
	private static final ResourceBundle icons = ResourceBundle.getBundle("maria.ui.resources.icons");
	
    /**
     * Static and lazily created, so one factory, context, unmarshaller and marshaller are shared
     * by all instances.
     */
    static DocumentBuilderFactory dbf = null;
    static JAXBContext jaxbContext = null;
    static Unmarshaller unmarshaller = null;
    static Marshaller marshaller = null;

	
	/** 
	 * Default constructor, creates an empty CUI
	 */
	public GesturalCuiDisplayDocument() {

		this.docType = DisplayDocumentTypeEnum.GesturalCui;
		this.packageName = "it.cnr.isti.giove.cui.gestural";
		
		try {
			SchemaAnalyzer.getSchemaAnalyzer().analyzeSchema( this.packageName);

			createMarshaller();

			gesturalCui = new InterfaceType();
			PresentationType dummy = new PresentationType();
			dummy.setName( "Presentation 1");
			gesturalCui.getPresentation().add( dummy);
			root = new DisplayTreeNode( "no name", icons.getString("GesturalCui.InterfaceType"), 
								gesturalCui,null,"interface",docType);
			root.setColor(new Color(Integer.decode(icons.getString("GesturalCui.InterfaceType.Color"))));
			root.setDraw(true);
			this.createGenericObject( dummy, root, "presentation");

			createAttribute( gesturalCui.getSchemaVersion(),
					root, gesturalCui.getSchemaVersion(),
					DisplayTreeNode.attrType.schemaVersion);

			createAttribute("cui-gestural", root,
					"cui-gestural", DisplayTreeNode.attrType.type);
			// Runs after the tree is built, since collapsing only affects nodes that already
			// exist.
			collapseBehaviourNodes( root);

		} catch (Exception ex) {
			Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
		}


	}

	/**
	 * Constructor to create a root container and load it with the data filled
	 * in the given file
	 * 
	 * @param fileName
	 * @throws IllegalArgumentException
	 */
	public GesturalCuiDisplayDocument(String fileName)
			throws FileNotFoundException, IllegalArgumentException , Exception
			{

		super( fileName);
		
		this.docType = DisplayDocumentTypeEnum.GesturalCui;
		this.packageName = "it.cnr.isti.giove.cui.gestural";
		
		try {

			SchemaAnalyzer.getSchemaAnalyzer().analyzeSchema( this.packageName);

			// Replaces the shared static factory for every instance, not just this one, so
			// createMarshaller then skips building its own.
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// no external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = createMarshaller();
			// Fills gesturalCui and rebuilds root from the file; collapseBehaviourNodes must run
			// afterwards because it walks that new tree.
			unmarshall( db, fileName);
			collapseBehaviourNodes( root);
			
			} catch (SAXException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw new IllegalArgumentException( "impossible to parse Gestural CUI file");
			} catch (IOException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw ex;
			} catch (JAXBException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw new IllegalArgumentException( "impossible to parse Gestural CUI file");
			} catch (ParserConfigurationException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw new IllegalArgumentException( "impossible to parse Gestural CUI file");
			} catch( Exception e){
				throw e;
			}
		
		}

	
	/**
	 * Returns the {@link javax.xml.bind.JAXBContext} used to 
	 * create the mapped gestural CUI
	 * @return
	 */
	@Override
	public JAXBContext getJaxbContext(){
		return jaxbContext;
	}
	
	
	/**
	 * Returns the document type, GesturalCui
	 * @return
	 */
	@Override
	public DisplayDocumentTypeEnum getDocumentType(){
		return docType;
	}

	/**
	 * @return the root of the CUI nodes tree
	 */
	@Override
	public DisplayTreeNode getDisplayTreeNodeRoot(){
		return root;
	}

	/**
	 * set the corresponding Gestural CUI. On successfully set a corresponding display tree node
	 * will also be created
	 * @param gesturalCui
	 */
	public void setGesturalCui(InterfaceType gesturalCui){
		this.gesturalCui = gesturalCui;
		createDisplayTreeNode();
	}
	
	
	
	@Override
	public void importAnnotations(String annotationReference) {
	}

	/**
	 * Recursively sets the "compact" property on the drawn behaviour nodes of the tree 
	 * (ActivationHandlerType and FeatureChangeAcceptsType)
	 * 
	 * @param n
	 */
	private void collapseBehaviourNodes(DisplayTreeNode n) {
		
        // Only drawn nodes of these two types are made compact, while every subtree is still
        // visited.
        switch (n.getDisplayType()) {
			case ActivationHandlerType:
			case FeatureChangeAcceptsType:
				if( n.isDraw())
					n.setCompact( true);
				
				break;
		}

        for (DisplayTreeNode child : n.getChildren()) {
            collapseBehaviourNodes( child);
        }
		
	}
	
	
	/**
	 * From the loaded CUI, recreate the corresponding DisplayTreeNodes tree 
	 */
	private void createDisplayTreeNode() {
		
		if( gesturalCui != null){
			File f = null;
			// A null fileName makes new File throw NullPointerException, and the root is then
			// labelled "No name".
			String fN = "";
			try{
				f = new File(fileName);
				fN = f.getName();
			}catch (NullPointerException npe){
					fN = "No name";
			}
			root = new DisplayTreeNode( fN, 
					icons.getString("GesturalCui.InterfaceType"),gesturalCui, null,"interface",
					docType);
			root.setColor(new Color(Integer.decode(icons.getString("GesturalCui.InterfaceType.Color"))));
			root.setDraw(true);
		}
		// Runs even when gesturalCui is null and would then throw NullPointerException; callers
		// set it first.
		this.createGenericObject( gesturalCui.getData(), root, "data");
		
		for (PresentationType presentation : gesturalCui.getPresentation()) {
			this.createGenericObject( presentation, root, "presentation");
		}

		createAttribute( gesturalCui.getSchemaVersion(),
				root, gesturalCui.getSchemaVersion(),
				DisplayTreeNode.attrType.schemaVersion);

		createAttribute( gesturalCui.getType(),
				root, gesturalCui.getType(),
				DisplayTreeNode.attrType.type);

		for (ExternalFunctionListType list : gesturalCui.getExternalFunctions()) {
			createGenericObject( list, root, "external_functions");
		}
		
		
	}
	

	/**
	 * Prepares the dbf, jaxb context, unmarshaler and marshaller attributes
	 * @return
	 * @throws JAXBException
	 * @throws ParserConfigurationException
	 * @throws PropertyException
	 */
	private DocumentBuilder createMarshaller() 
			throws JAXBException, ParserConfigurationException, PropertyException{


		if(dbf == null){
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// no external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}

		if( jaxbContext == null)
			jaxbContext = JAXBContext.newInstance("it.cnr.isti.giove.cui.gestural:uri.xs");

		if( unmarshaller == null)
			unmarshaller = jaxbContext.createUnmarshaller();

		if( marshaller == null){
			marshaller = jaxbContext.createMarshaller();
			// output pretty printed
			marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true);
			// This property name is specific to the JAXB reference implementation; other providers
			// reject it with PropertyException.
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
		}

		return dbf.newDocumentBuilder();
	}


	/**
	 * Returns a String representation of the current gestural CUI in this document object.
	 * 
	 * @return
	 */
	@Override
	public String toString() {

		try {
			// The model is rebuilt from the display tree first, so edits in the tree appear in the
			// output; on a marshalling error an empty string is returned.
			gesturalCui = displayDocumentToGesturalCui( root);
			StringWriter writer = new StringWriter();
			marshaller.marshal( gesturalCui, writer);
			return writer.toString();

		} catch (JAXBException ex) {
			Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
		}

		return "";
	}
	
	
	
	private void unmarshall(DocumentBuilder db, String fileName) 
		throws JAXBException, IOException, SAXException{

    	File f = new File( fileName);

            // The stream is closed with the reader when this method ends.
            InputStream inputStream = new FileInputStream( f) ;
            // The reader decodes as UTF-8 and setEncoding records this too, so the XML
            // declaration's encoding is not relied on.
            try( Reader reader = new InputStreamReader(inputStream,"UTF-8")){
            
                InputSource is = new InputSource( reader);
                is.setEncoding( "UTF-8");

                // parse the document into a DOM tree
                Document doc = db.parse( is);
                // JAXB unmarshalling from the DOM tree
                JAXBElement<InterfaceType> gesturalElement = unmarshaller.unmarshal( doc, InterfaceType.class); 	
                gesturalCui = gesturalElement.getValue();
                createDisplayTreeNode();
            }
	}
	

	@Override
	public void load( String xmlString) throws Exception {

		DocumentBuilder db = createMarshaller();

		Document doc = db.parse( new InputSource(new StringReader( xmlString) ));

		JAXBElement<InterfaceType> gesturalCuiObject = 
				unmarshaller.unmarshal( doc, InterfaceType.class);

		gesturalCui = gesturalCuiObject.getValue();
		createDisplayTreeNode();
		// load collapses the behaviour nodes itself, whereas the file constructor does so after
		// unmarshall returns.
		collapseBehaviourNodes( root);
	}


	/**
	 * If write is true: 1) create the file if
	 * it does not exist 2) save on file the document content
	 * 
	 * @param f
	 *            the file the Gestural Cui will be saved on
	 * @param write
	 *            if true the file will be saved
	 * @throws IOException if the file cannot be created
	 * @throws JAXBException if the document cannot be written
	 */
	@Override
	public void save( File f, boolean write) throws IOException, JAXBException {
		
		if( write){
			// A null root gives a null model, which marshal rejects with an exception, caught only
			// if it is a JAXBException.
			gesturalCui = displayDocumentToGesturalCui( root);
			try {
				// Exceptions while creating or writing the file are logged and passed on to the
				// caller.
				if( !f.exists())
					f.createNewFile();

	            marshaller.marshal( gesturalCui, f);
	            
			} catch (IOException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw ex;
			} catch (JAXBException ex) {
				Logger.getLogger(GesturalCuiDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw ex;
			}
		}
	}
	
	
	/**
	 * Converts the given display tree back into an {@link it.cnr.isti.giove.cui.gestural.InterfaceType} object.
	 * @return the interface, null if root is null
	 */

	private InterfaceType displayDocumentToGesturalCui( DisplayTreeNode root){
		
		if( root == null)
			return null;
		
		return (InterfaceType) emitGenericObject( root);
	}
}
