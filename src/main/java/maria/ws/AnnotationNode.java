package maria.ws;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree that represents an annotation attached to a {@link ServiceNode}: its kind, a
 * label, the annotation object or referenced service node it stands for, its attributes and its
 * child nodes. A caller annotates a service node by building such a tree and adding its root to
 * {@link ServiceNode#getAnnotations()}.
 */
public class AnnotationNode {

    /**
     * The kind of an annotation node. An annotation attached to a service node is one of:
     * Annotation (the user object is a ServFace annotation: enumeration, default value, editable,
     * enabled, hidden, validation, mandatory, format or appearance change rule), Units (Unit
     * children), FormCompletion, SemanticDataTypeRelation, SynchronousUpdate (on an operation) or
     * Grouping (Reference children giving the order of the elements).
     */
    public enum NodeType {
        Conversion, IdMappings, Reference, AppearanceChangeActionList, ParameterMappings,
        ParameterMapping, From, To, Unit, SemanticDataTypeRelation,
        Annotation, Units, FormCompletion, SynchronousUpdate, Grouping
    }

    private NodeType type;
    private String label;
    private Object userObject;
    private List<Object> attributes = new ArrayList<Object>();
    /**
     * Both lists are created with the node and never replaced, so the lists handed out stay live.
     */
    private List<AnnotationNode> children = new ArrayList<AnnotationNode>();

    /**
     * Creates a node with no attributes and no children; they are added through
     * {@link #getAttributes()} and {@link #getChildren()}.
     * @param type the kind of the node
     * @param label the label of the node
     * @param userObject the annotation object or the referenced service node, or null
     */
    public AnnotationNode(NodeType type, String label, Object userObject) {
        // Nothing is checked for null here. A null type makes the switch in AnnotationInfo throw a
        // NullPointerException.
        this.type = type;
        this.label = label;
        this.userObject = userObject;
    }

    /**
     * @return the kind of the node
     */
    public NodeType getType() {
        return type;
    }

    /**
     * @return the label of the node
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the annotation object or the referenced service node, or null
     */
    public Object getUserObject() {
        return userObject;
    }

    /**
     * @return the live list of attributes (for a reference, the identifier it is known by first)
     */
    public List<Object> getAttributes() {
        // The list is returned without a copy, and callers fill it directly.
        return attributes;
    }

    /**
     * @return the live list of child nodes
     */
    public List<AnnotationNode> getChildren() {
        return children;
    }
}
