package maria.ui.document.display;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * What the documents of the interface languages share: each is read with the JAXB classes of
 * its own package into an object whose class is the root class, shown as a tree of
 * {@link DisplayTreeNode}s and saved back from the tree.
 */
public abstract class JaxbDisplayDocument extends DisplayDocument {

	/**
	 * For every "DocType.SimpleClassName" key this bundle gives an icon, and the ".Color" key
	 * gives a number for Integer.decode. For example, "0x336699" becomes the RGB value 3368601.
	 */
	private static final ResourceBundle icons = ResourceBundle.getBundle("maria.ui.resources.icons");

	/**
	 * One context for each package, so that no two formats share one
	 */
	private static final Map<String, JAXBContext> jaxbContexts = new HashMap<String, JAXBContext>();

	private Class<?> rootClass;

	private Object document;

	private DisplayTreeNode root;

	private Unmarshaller unmarshaller;

	private Marshaller marshaller;

	/**
	 * Creates a document and loads it with the data in the given file
	 * @param fileName the file to load, null for none
	 * @param docType the document type
	 * @param packageName the JAXB package of the language
	 * @param rootClass the class of the root element
	 * @throws Exception if the file cannot be read as a document of the language
	 */
	protected JaxbDisplayDocument( String fileName, DisplayDocumentTypeEnum docType, String packageName,
			Class<?> rootClass) throws Exception{
		super( fileName);
		this.docType = docType;
		this.packageName = packageName;
		this.rootClass = rootClass;
		// Must run before anything is unmarshalled, because createNode looks up the descriptors
		// built here. A package that was already analysed returns at once.
		SchemaAnalyzer.getSchemaAnalyzer().analyzeSchema( packageName);
		if( fileName != null){
			// The file is always decoded as UTF-8, whatever the platform default. The reader is
			// closed even when unmarshalling throws.
			try( Reader reader = new InputStreamReader( new FileInputStream( fileName), "UTF-8")){
				InputSource is = new InputSource( reader);
				is.setEncoding( "UTF-8");
				unmarshall( is);
			}
		}
	}

	/**
	 * Returns the {@link javax.xml.bind.JAXBContext} of the language
	 * @return the context, null before the first load or save
	 */
	@Override
	public JAXBContext getJaxbContext(){
		// The map is a shared static HashMap that createMarshaller also writes, so every access is
		// locked on it.
		synchronized( jaxbContexts){
			return jaxbContexts.get( packageName);
		}
	}

	/**
	 * @return the document type
	 */
	@Override
	public DisplayDocumentTypeEnum getDocumentType(){
		return docType;
	}

	/**
	 * @return the root of the nodes tree
	 */
	@Override
	public DisplayTreeNode getDisplayTreeNodeRoot(){
		return root;
	}

	/**
	 * Annotations are not imported into these documents
	 */
	@Override
	public void importAnnotations( String annotationReference){
	}

	/**
	 * Reads the document from a string and makes its tree again
	 * @param xmlString the XML of the document
	 * @throws Exception if the string cannot be read as a document of the language
	 */
	@Override
	public void load( String xmlString) throws Exception{
		// The root label still comes from the file name given at construction, or "No name" if
		// there was none.
		unmarshall( new InputSource( new StringReader( xmlString)));
	}

	/**
	 * If write is true, saves the document, made again from the tree, in the given file
	 * @param f the file
	 * @param write if true the file will be saved
	 * @throws IOException if the file cannot be created
	 * @throws JAXBException if the document cannot be written
	 */
	@Override
	public void save( File f, boolean write) throws IOException, JAXBException{
		// When write is false nothing happens: the file is neither created nor checked.
		if( write){
			try {
				if( !f.exists())
					f.createNewFile();
				// The marshaller stays null until the first load or save, so it is prepared here
				// first.
				createMarshaller();
				// The file is written from the tree, not from the object that was read, so edits
				// made in the tree are what get saved.
				marshaller.marshal( emitGenericObject( root), f);
			} catch( IOException ex) {
				// The error is logged and then rethrown, so the caller still sees the failure.
				Logger.getLogger(JaxbDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw ex;
			} catch( JAXBException ex) {
				Logger.getLogger(JaxbDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
				throw ex;
			}
		}
	}

	/**
	 * Returns the XML of the document, made again from the tree
	 */
	@Override
	public String toString(){
		try {
			createMarshaller();
			StringWriter writer = new StringWriter();
			marshaller.marshal( emitGenericObject( root), writer);
			return writer.toString();
		} catch( JAXBException ex) {
			Logger.getLogger(JaxbDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
		}
		// toString cannot throw checked exceptions, so a marshalling failure gives an empty
		// string.
		return "";
	}

	/**
	 * Creates the node of an object with its attributes and children, for the objects that
	 * createGenericObject does not take: the root of a document and an XML Schema.
	 * @param o the object
	 * @param label the text shown
	 * @param parent the parent node, to which the node is not added
	 * @param tag the name of the element
	 * @return the node
	 * @throws Exception if a key is missing in the bundles or an accessor fails
	 */
	DisplayTreeNode createNode( Object o, String label, DisplayTreeNode parent, String tag) throws Exception{
		// For example, docType VocalCui and class InterfaceType give the keys
		// "VocalCui.InterfaceType" and "VocalCui.InterfaceType.Color". A missing key throws
		// MissingResourceException.
		String key = docType.name() + "." + o.getClass().getSimpleName();
		DisplayTreeNode node = new DisplayTreeNode( label, icons.getString( key), o, parent, tag, docType);
		node.setColor( new Color( Integer.decode( icons.getString( key + ".Color"))));
		// Null if the package of o was never analysed. In that case the loop below fails.
		ElementDescriptor elDes = SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor( o.getClass().getName(), docType);
		for( AttributeDescriptor attr : elDes.getAttributes()){
			createAttribute( attr.getGetMethod().invoke( o), node, attr.getName(),
					DisplayTreeNode.attrType.fromValue( attr.getName()));
		}
		for( InnerElementDescriptor inDes : elDes.getChildElements()){
			Object value = inDes.getGetMethod().invoke( o);
			// A single value is wrapped so that one loop serves both cases. A null single value is
			// passed on as a null child.
			for( Object child : inDes.isList() ? (List<?>) value : Collections.singletonList( value)){
				// the name is the one declared for the class of the child
				int i = 0;
				// Picks the first descriptor whose class matches the child. The last name is the
				// fallback and is never tested. For names [a, b, c] and a child of the second
				// class, i is 1. A null child gets name a.
				while( child != null && i < inDes.getNames().size() - 1
						&& !inDes.getElementDescriptors().get( i).getElementClass().isInstance( child))
					i++;
				createGenericObject( child, node, inDes.getNames().get( i));
			}
		}
		return node;
	}

	private void unmarshall( InputSource is) throws Exception{
		// The unmarshaller is created here as well, so this call must come before unmarshal.
		createMarshaller();
		// The XML is parsed into a DOM with the builder below so that its entity settings apply.
		// Unmarshalling with rootClass as the declared type does not depend on a root element
		// declaration.
		document = unmarshaller.unmarshal( documentBuilder().parse( is), rootClass).getValue();
		root = createNode( document, fileName == null ? "No name" : new File( fileName).getName(), null, "interface");
		// Runs only after the whole tree has been built.
		collapseBehaviourNodes( root);
	}

	/**
	 * Recursively sets the "compact" property on the drawn behaviour nodes of the tree
	 */
	private void collapseBehaviourNodes( DisplayTreeNode n){
		// Only these two kinds are made compact. Every node's children are still visited.
		switch( n.getDisplayType()){
			case ActivationHandlerType:
			case FeatureChangeAcceptsType:
				if( n.isDraw())
					n.setCompact( true);
				break;
		}
		for( DisplayTreeNode child : n.getChildren())
			collapseBehaviourNodes( child);
	}

	/**
	 * Prepares the unmarshaller and the marshaller of this document on the context of its package
	 */
	private void createMarshaller() throws JAXBException{
		// The marshaller is built once per document, but the context is shared by all documents of
		// the same package.
		if( marshaller != null)
			return;
		JAXBContext jaxbContext;
		synchronized( jaxbContexts){
			jaxbContext = jaxbContexts.get( packageName);
			if( jaxbContext == null){
				// The context also covers uri.xs, so XML Schema content inside data can be read
				// and written. For example, "it.cnr.isti.giove.cui.vocal:uri.xs".
				jaxbContext = JAXBContext.newInstance( packageName + ":uri.xs");
				jaxbContexts.put( packageName, jaxbContext);
			}
		}
		unmarshaller = jaxbContext.createUnmarshaller();
		marshaller = jaxbContext.createMarshaller();
		marshaller.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true);
		// This property is known only to the JAXB reference implementation.
		marshaller.setProperty( "com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
	}

	private static DocumentBuilder documentBuilder() throws ParserConfigurationException{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that JAXB matches elements by their namespace.
		dbf.setNamespaceAware( true);
		// no external entities or DTDs
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A new builder is made for every parse, because one DocumentBuilder is not meant to be
		// shared between threads.
		return dbf.newDocumentBuilder();
	}
}
