package maria.ui.document.display;

import java.util.logging.Level;
import java.util.logging.Logger;

import uri.xs.Schema;

/**
 * An XML Schema shown as a tree; other documents use it for the schema in their data.
 */
public class XsdDisplayDocument extends JaxbDisplayDocument {

	private XsdDisplayDocument() throws Exception{
		// No file is given, so nothing is read, but the constructor still analyses uri.xs.
		super( null, DisplayDocumentTypeEnum.Xsd, "uri.xs", Schema.class);
	}

	/**
	 * Adds to parent the subtree that shows an XML Schema
	 * @param schema the schema
	 * @param parent the parent node
	 * @return the root of the subtree, null if it cannot be made
	 */
	public static DisplayTreeNode createDisplayTreeNode( Schema schema, DisplayTreeNode parent){
		try {
			// A new instance is made only to reach createNode with docType Xsd. On failure nothing
			// is added to parent.
			DisplayTreeNode node = new XsdDisplayDocument().createNode( schema,
					LanguageManager.getString( "Xsd.Schema"), parent, "schema");
			// createNode does not attach the node to parent, so it is attached here.
			parent.addChild( node);
			return node;
		} catch( Exception ex) {
			Logger.getLogger(XsdDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}

	/**
	 * Makes the XML Schema shown by a subtree
	 * @param node the root of the subtree
	 * @return the schema, null if it cannot be made
	 */
	public static Object DisplayTreeNodeToSchema( DisplayTreeNode node){
		try {
			// A new instance is made on each call.
			return new XsdDisplayDocument().emitGenericObject( node);
		} catch( Exception ex) {
			Logger.getLogger(XsdDisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
}
