package maria.ws;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBResult;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import uri.xs.ComplexType;
import uri.xs.Element;

/**
 * A node of the tree of service descriptions held by the {@link ServiceRepository}: a service,
 * its operation lists and operations, their parameters, and the data elements and types of the
 * services' XML Schemas. Each node keeps the object it was read from (its content) and the
 * annotations attached to it.
 */
public class ServiceNode {

    /**
     * The kind of a node.
     */
    public enum NodeType {
        ServiceRepository, Service, OperationList, Operation, ParameterList, InputParam, OutputParam,
        DataType, DataElement, Namespace, DataTypeList
    }

    /**
     * The language of the service description a node was read from.
     */
    public enum ServiceDefinitionType {
        Wsdl, Wadl
    }

    private static JAXBContext xsContext;

    private NodeType type;
    private String name;
    private String label;
    String namespace;
    String dataNamespace;
    String dataName;
    /** Local name of the XML Schema built-in type behind a simple node, null for a complex one. */
    String simpleType;
    /** The values allowed by the enumeration facets of a simple node's type. */
    List<String> enumeration = new ArrayList<String>();
    boolean dataList;
    Object content;
    ServiceDefinitionType serviceDefinitionType;
    private ServiceNode parent;
    private List<ServiceNode> children = new ArrayList<ServiceNode>();
    private List<AnnotationNode> annotations = new ArrayList<AnnotationNode>();

    /**
     * The label starts equal to the name.
     */
    ServiceNode(NodeType type, String name) {
        this.type = type;
        this.name = name;
        this.label = name;
    }

    /**
     * @return the kind of the node
     */
    public NodeType getType() {
        return type;
    }

    /**
     * @return the father node, or null at the root
     */
    public ServiceNode getParent() {
        return parent;
    }

    /**
     * @return the child nodes, in order
     */
    public List<ServiceNode> getChildren() {
        return children;
    }

    /**
     * @return the XML name of the node ("complex content" for an anonymous complex type)
     */
    public String getName() {
        return name;
    }

    /**
     * @return the label shown for the node
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the namespace the node's type or referenced element is defined in
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @return the namespace of the node's data
     */
    public String getDataNamespace() {
        return dataNamespace;
    }

    /**
     * @return the local name of the node's type or referenced element
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * @return true if the node's type is an XML Schema simple type
     */
    public boolean isSimple() {
        // A node is simple exactly when a built-in type name has been recorded for it.
        return simpleType != null;
    }

    /**
     * @return true if the element repeats
     */
    public boolean isDataList() {
        return dataList;
    }

    /**
     * @return the object the node was read from: a WSDL part, a WADL param or representation, an
     * XML Schema element or complex type
     */
    public Object getContent() {
        return content;
    }

    /**
     * @return the language of the service description the node was read from
     */
    public ServiceDefinitionType getServiceDefinitionType() {
        return serviceDefinitionType;
    }

    /**
     * The annotations attached to the node; a caller annotates the node by adding to this list.
     * @return the live list of annotations
     */
    public List<AnnotationNode> getAnnotations() {
        return annotations;
    }

    /**
     * Appends a child node and makes this node its parent.
     */
    void addChild(ServiceNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Copies the node with its subtree. A deep copy also copies the XML Schema content, and each
     * copied child holds the matching part of the copied content, so the copy can be changed
     * without changing this node; a shallow copy shares content and annotations.
     * @param deep true to copy the content too
     * @return the copy, with the same parent but not among its children
     */
    public Object clone(boolean deep) {
        // Only Element and ComplexType contents are really copied; any other content is shared by
        // the copy.
        return copy(deep ? copyContent(content) : content, deep);
    }

    private ServiceNode copy(Object newContent, boolean deep) {
        ServiceNode c = new ServiceNode(type, name);
        c.label = label;
        c.namespace = namespace;
        c.dataNamespace = dataNamespace;
        c.dataName = dataName;
        c.simpleType = simpleType;
        // Even a deep copy shares the enumeration list and the annotation list with this node, so
        // adding to either shows in both.
        c.enumeration = enumeration;
        c.dataList = dataList;
        c.serviceDefinitionType = serviceDefinitionType;
        c.annotations = annotations;
        // The copy points to the same parent but is not added to its children, so walking down
        // from that parent never reaches it.
        c.parent = parent;
        c.content = newContent;
        List<Object> parts = parts(newContent);
        for (int i = 0; i < children.size(); i++) {
            ServiceNode child = children.get(i);
            Object childContent = child.content;
            // The i-th child takes the i-th part of the copied content. This holds because data
            // nodes get their children from parts() in the same order. Children beyond the parts
            // copy their own content.
            if (deep) childContent = (i < parts.size()) ? parts.get(i) : copyContent(child.content);
            c.addChild(child.copy(childContent, deep));
        }
        return c;
    }

    /**
     * The parts of an XML Schema content that are nodes of their own: the anonymous complex type
     * of an element, or the elements in the sequence of a complex type.
     */
    static List<Object> parts(Object content) {
        List<Object> parts = new ArrayList<Object>();
        // An element with an anonymous complex type yields one part. Only direct Element entries
        // of a sequence count; groups and choices are skipped.
        if (content instanceof Element && ((Element) content).getComplexType() != null) {
            parts.add(((Element) content).getComplexType());
        } else if (content instanceof ComplexType && ((ComplexType) content).getSequence() != null) {
            for (Object o : ((ComplexType) content).getSequence().getElementOrGroupOrChoice())
                if (o instanceof Element) parts.add(o);
        }
        return parts;
    }

    private static Object copyContent(Object content) {
        // Contents other than schema elements and complex types are returned unchanged.
        if (!(content instanceof Element) && !(content instanceof ComplexType)) return content;
        try {
            // Created on the first deep copy and reused afterwards.
            if (xsContext == null) xsContext = JAXBContext.newInstance("uri.xs");
            JAXBResult result = new JAXBResult(xsContext);
            // Round-tripping through a JAXB source and result builds a separate object tree. The
            // result can come back wrapped in a JAXBElement, which is unwrapped.
            TransformerFactory.newInstance().newTransformer().transform(new JAXBSource(xsContext, content), result);
            Object copy = result.getResult();
            return (copy instanceof JAXBElement) ? ((JAXBElement) copy).getValue() : copy;
        } catch (JAXBException | TransformerException ex) {
            Logger.getLogger(ServiceNode.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the original is returned, so that part of the copy shares its content.
            return content;
        }
    }

    /**
     * @return the label
     */
    @Override
    public String toString() {
        return label;
    }
}
