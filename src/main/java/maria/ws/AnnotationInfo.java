package maria.ws;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeRule;
import org.servface.servfaceannotationmodel.v1_2.annotations.DefaultValue;
import org.servface.servfaceannotationmodel.v1_2.annotations.Editable;
import org.servface.servfaceannotationmodel.v1_2.annotations.Enabled;
import org.servface.servfaceannotationmodel.v1_2.annotations.Enumeration;
import org.servface.servfaceannotationmodel.v1_2.annotations.Format;
import org.servface.servfaceannotationmodel.v1_2.annotations.Hidden;
import org.servface.servfaceannotationmodel.v1_2.annotations.Mandatory;
import org.servface.servfaceannotationmodel.v1_2.annotations.Validation;

/**
 * Sums up what is known of a service node for the interface: the simple data type of its XML
 * Schema type, which chooses the interactor, and the annotations attached to the node.
 */
public class AnnotationInfo {

    /**
     * The data type an interactor edits.
     */
    public enum SimpleDataType {
        String, Number, Boolean, Enumeration, None
    }

    /**
     * Local names of the XML Schema numeric types. A prefixed name such as "xs:int" does not
     * match, and a simple node with it is treated as String.
     */
    private static final List<String> NUMBERS = Arrays.asList("byte", "short", "int", "integer", "long",
            "float", "double", "decimal", "negativeInteger", "nonNegativeInteger", "nonPositiveInteger",
            "positiveInteger", "unsignedByte", "unsignedShort", "unsignedInt", "unsignedLong");

    /** True if annotations are attached to the node. */
    public boolean filled = false;
    /** The data type of the node: None for a complex type. */
    public SimpleDataType simpleDataType = SimpleDataType.None;
    /** False if the value cannot be edited. */
    public boolean editable = true;
    /** False if the interactor is disabled. */
    public boolean enabled = true;
    /** True if the interactor is hidden. */
    public boolean hidden = false;
    /** The values to choose from, for an enumeration. */
    public List<String> enumValues = new ArrayList<String>();
    /** The value the interactor starts with, or null. */
    public String defaultValue = null;
    /** The units node, whose Unit children give the units the value can be entered in, or null. */
    public AnnotationNode units = null;
    /** The validations the value must pass. */
    public List<Validation> validation = new ArrayList<Validation>();
    /** The mandatory annotation, or null if a value may be left out. */
    public Mandatory mandatory = null;
    /** The format the value is written in, or null. */
    public Format format = null;
    /** The appearance change rule node, or null. */
    public AnnotationNode appearance = null;
    /** The form completion node, or null. */
    public AnnotationNode formCompletion = null;
    /** True if the operation's result is kept up to date. */
    public boolean synchUpdate = false;
    /** A suggestion of values, or null. */
    public Object suggestion = null;
    /** The semantic data type relation node, or null. */
    public AnnotationNode semanticDataTypeRelation = null;
    /** The order of the child elements in their grouping, or null. */
    public List<ServiceNode> groupElements = null;

    /**
     * @param ctx the context the node is shown in: a presentation id, a type name or ""
     * @param node the service node
     */
    public AnnotationInfo(String ctx, ServiceNode node) {
        // Enumeration values come first, so an int restricted to a list of values becomes an
        // Enumeration, not a Number.
        if (!node.enumeration.isEmpty()) {
            simpleDataType = SimpleDataType.Enumeration;
            enumValues.addAll(node.enumeration);
        } else if (NUMBERS.contains(node.simpleType)) {
            simpleDataType = SimpleDataType.Number;
        } else if ("boolean".equals(node.simpleType)) {
            simpleDataType = SimpleDataType.Boolean;
        } else if (node.isSimple()) {
            simpleDataType = SimpleDataType.String;
        }
        // Each annotation sets filled. With no annotations every field keeps its default.
        for (AnnotationNode annotation : node.getAnnotations()) {
            filled = true;
            // Kinds not listed here are ignored.
            switch (annotation.getType()) {
                case Annotation:
                    // A later annotation of the same kind overrides an earlier one, except
                    // validations, which are added up.
                    read(annotation);
                    break;
                case Units:
                    units = annotation;
                    break;
                case FormCompletion:
                    formCompletion = annotation;
                    break;
                case SemanticDataTypeRelation:
                    semanticDataTypeRelation = annotation;
                    break;
                case SynchronousUpdate:
                    // The presence of the node alone turns this on.
                    synchUpdate = true;
                    break;
                case Grouping:
                    // Each Grouping replaces the previous list. Only Reference children count, and
                    // their user object must be a ServiceNode or the cast throws.
                    groupElements = new ArrayList<ServiceNode>();
                    for (AnnotationNode reference : annotation.getChildren())
                        if (reference.getType() == AnnotationNode.NodeType.Reference)
                            groupElements.add((ServiceNode) reference.getUserObject());
                    break;
            }
        }
    }

    /**
     * Reads the ServFace annotation an Annotation node holds; an enumeration replaces the values
     * of the node's type.
     */
    private void read(AnnotationNode annotation) {
        Object o = annotation.getUserObject();
        if (o instanceof Enumeration) {
            simpleDataType = SimpleDataType.Enumeration;
            // The facet values are replaced, not added to. The values are copied into a new list.
            enumValues = new ArrayList<String>(((Enumeration) o).getValues());
        } else if (o instanceof DefaultValue) {
            defaultValue = ((DefaultValue) o).getValue();
        } else if (o instanceof Editable) {
            editable = ((Editable) o).isEditable();
        } else if (o instanceof Enabled) {
            enabled = ((Enabled) o).isEnabled();
        } else if (o instanceof Hidden) {
            hidden = ((Hidden) o).isHidden();
        } else if (o instanceof Validation) {
            validation.add((Validation) o);
        } else if (o instanceof Mandatory) {
            mandatory = (Mandatory) o;
        } else if (o instanceof Format) {
            format = (Format) o;
        } else if (o instanceof AppearanceChangeRule) {
            // The node is kept rather than the rule object, so its children can still be reached.
            appearance = annotation;
        }
    }
}
