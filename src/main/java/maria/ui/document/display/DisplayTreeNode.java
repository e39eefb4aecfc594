package maria.ui.document.display;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import xml.Attribute;

/**
 * A node of the tree that shows a document: an element, with the object it was read from, or
 * one of its attributes.
 */
public class DisplayTreeNode {

	/**
	 * The kinds of node: one for each class of the schema packages that becomes a node, named
	 * after its simple name, plus the text and integer elements and the attributes.
	 */
	public enum nodeType {
		/**
		 * String and BigInteger match the simple names of java.lang.String and
		 * java.math.BigInteger. The element constructor looks up constants by simple class name.
		 */
		String,
		BigInteger,
		Attribute,
		// uri.xs; an xs:attribute element is an Attribute too
		Schema, Element, ComplexType, Sequence, Choice, Group, SimpleType, Restriction, Enumeration,
		// the interface languages
		ActivationEventType, ActivationHandlerType, ActivatorType, AlarmType, BinaryOperationGroup,
		BinaryOperationLiteral, BodyComplexGestureType, ChangePropertyType, ChoiceElementType,
		ComplexConnType, ConditionalConnType, ConnectionType, DataType, DescriptionType,
		ElementaryConnType, Events, ExternalFunctionListType, ExternalFunctionType,
		FeatureChangeAcceptsType, FeedbackType, GroupingType, IfType, Input, InterfaceType,
		InvokeFunctionType, MultipleChoiceType, NavigatorType, NumericalEditFullType,
		OriginalGroupingType, Output, Parameter, Point2DType, PresentationType, PropertyConditionGroup,
		PropertyConditionLiteral, RepeaterType, Result, SequenceType, SingleChoiceType, TargetType,
		TextEditType, Then, ValidationExternalFunctionType, ValidationNotEmptyType,
		ValidationRegexpType, ValidationType
	}

	/**
	 * The attributes of the schema elements, named as the properties of their classes.
	 */
	public enum attrType {
		/**
		 * Each name must equal the property exactly, since fromValue matches names as they are.
		 */
		attributeFormDefault, base, cardinality, continuousUpdate, continuousUpdateFunction, dataListReference, dataRef,
		dataReference, dataValue, elementFormDefault, enabled, expression, feature, focus, genericElementAlias, hidden, id,
		interactorId, level, maxOccurs, minOccurs, name, namespace, operator, presentationName,
		presentationToLoad, propertyName, propertyValue, ref, reference, schemaVersion,
		targetNamespace, type, use, value, x, y;

		/**
		 * @param v the name of an attribute
		 * @return the constant named v
		 */
		public static attrType fromValue( java.lang.String v){
			// The match is case-sensitive. An unknown name throws IllegalArgumentException.
			return valueOf( v);
		}
	}

	private String label;

	private String icon;

	private Object userObject;

	private DisplayTreeNode parent;

	private String tag;

	private Attribute attribute;

	private DisplayDocumentTypeEnum docType;

	/**
	 * Null until setColor is called.
	 */
	private Color color;

	/**
	 * By default a node is expanded and drawn.
	 */
	private boolean compact = false;

	private boolean draw = true;

	nodeType displayType;

	private List<DisplayTreeNode> children = new ArrayList<DisplayTreeNode>();

	/**
	 * Creates an element node; its display type is the one named after the class of the object.
	 * The node is not added to the parent.
	 * @param label the text shown
	 * @param icon the icon file name
	 * @param userObject the object the element was read from
	 * @param parent the parent node
	 * @param tag the name of the element in the parent
	 * @param docType the type of the document
	 */
	public DisplayTreeNode( String label, String icon, Object userObject, DisplayTreeNode parent,
			String tag, DisplayDocumentTypeEnum docType){
		this.label = label;
		this.icon = icon;
		this.userObject = userObject;
		// Only the link upward is set. Without a separate addChild on the parent, the node cannot
		// be reached from the root.
		this.parent = parent;
		this.tag = tag;
		this.docType = docType;
		// A class with no constant of the same simple name throws IllegalArgumentException, and a
		// null object throws NullPointerException. Classes sharing a simple name map to one
		// constant, as both InterfaceType classes do.
		this.displayType = nodeType.valueOf( userObject.getClass().getSimpleName());
	}

	/**
	 * Creates an attribute node. The node is not added to the parent.
	 * @param label the text shown
	 * @param icon the icon file name
	 * @param userObject the attribute value
	 * @param parent the parent node
	 * @param attribute the attribute
	 * @param docType the type of the document
	 */
	public DisplayTreeNode( String label, String icon, Object userObject, DisplayTreeNode parent,
			Attribute attribute, DisplayDocumentTypeEnum docType){
		this.label = label;
		this.icon = icon;
		this.userObject = userObject;
		this.parent = parent;
		this.attribute = attribute;
		this.docType = docType;
		// Attribute nodes are always of kind Attribute, whatever the class of the value. Their tag
		// stays null.
		this.displayType = nodeType.Attribute;
	}

	/**
	 * @return the text shown
	 */
	public String getLabel(){
		return label;
	}

	/**
	 * @return the icon file name
	 */
	public String getIcon(){
		return icon;
	}

	/**
	 * @return the object the element was read from, the value for an attribute
	 */
	public Object getUserObject(){
		return userObject;
	}

	/**
	 * @return the parent node
	 */
	public DisplayTreeNode getParent(){
		return parent;
	}

	/**
	 * @return the attribute, null for an element node
	 */
	public Attribute getAttribute(){
		return attribute;
	}

	/**
	 * @return the type of the document the node belongs to
	 */
	public DisplayDocumentTypeEnum getDocumentType(){
		return docType;
	}

	/**
	 * @return the name of the element in the parent
	 */
	public String getTag(){
		return tag;
	}

	/**
	 * @param tag the name of the element in the parent
	 */
	public void setTag( String tag){
		this.tag = tag;
	}

	/**
	 * @return the colour of the node
	 */
	public Color getColor(){
		return color;
	}

	/**
	 * @param color the colour of the node
	 */
	public void setColor( Color color){
		this.color = color;
	}

	/**
	 * @return true if the node is shown collapsed
	 */
	public boolean isCompact(){
		return compact;
	}

	/**
	 * @param compact true to show the node collapsed
	 */
	public void setCompact( boolean compact){
		this.compact = compact;
	}

	/**
	 * @return true if the node is drawn
	 */
	public boolean isDraw(){
		return draw;
	}

	/**
	 * @param draw false to keep the node out of drawing
	 */
	public void setDraw( boolean draw){
		this.draw = draw;
	}

	/**
	 * @return the kind of node
	 */
	public nodeType getDisplayType(){
		return displayType;
	}

	/**
	 * @param displayType the kind of node
	 */
	public void setDisplayType( nodeType displayType){
		this.displayType = displayType;
	}

	/**
	 * Appends a child node
	 * @param child
	 */
	public void addChild( DisplayTreeNode child){
		// Duplicates are not checked, and the parent of the child is not changed.
		children.add( child);
	}

	/**
	 * @return the child nodes, in order
	 */
	public List<DisplayTreeNode> getChildren(){
		// The live list, so changes to it change the tree.
		return children;
	}
}
