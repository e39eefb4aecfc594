package maria.ws;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import maria.ws.ServiceNode.NodeType;
import maria.ws.ServiceNode.ServiceDefinitionType;
import net.java.dev.wadl._2009._02.Param;
import net.java.dev.wadl._2009._02.Representation;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.wsdl.TPart;
import uri.xs.Attribute;
import uri.xs.ComplexType;
import uri.xs.Element;
import uri.xs.Schema;

/**
 * The tree of the service descriptions known to the application: under its root, one node per
 * loaded service (its operation lists, operations and parameters) and one node per namespace,
 * which indexes the data elements and types of that namespace.
 */
public class ServiceRepository {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    private static final String WADL = "http://wadl.dev.java.net/2009/02";

    private static ServiceRepository serviceRepository;

    private ServiceNode root = new ServiceNode(NodeType.ServiceRepository, "Service repository");

    /** The named simple types of the loaded schemas, by "namespace:name". */
    private Map<String, org.w3c.dom.Element> simpleTypes = new HashMap<String, org.w3c.dom.Element>();

    private ServiceRepository() {
    }

    /**
     * @return the repository
     */
    public static ServiceRepository getServiceRepository() {
        // Created lazily on first use; every caller then gets the same instance.
        if (serviceRepository == null) serviceRepository = new ServiceRepository();
        return serviceRepository;
    }

    /**
     * @param node a node of the repository
     * @param sep the separator
     * @return the names of the nodes from the root down to the node, joined by the separator
     */
    public String createFullPath(ServiceNode node, String sep) {
        return createPath(null, node, sep);
    }

    /**
     * @param from an ancestor of the node
     * @param to the node
     * @param sep the separator
     * @return the names of the nodes below from down to to, joined by the separator
     */
    public String createPath(ServiceNode from, ServiceNode to, String sep) {
        LinkedList<String> names = new LinkedList<String>();
        // Stops below from, or past the root when from is null or not an ancestor. The full path
        // therefore starts with "Service repository". Example: from an operation to a "city" node
        // under "input" gives "input/city" with "/".
        for (ServiceNode n = to; n != null && n != from; n = n.getParent())
            names.addFirst(n.getName());
        return String.join(sep, names);
    }

    /**
     * @param node a parameter or data node
     * @return the data element or type node that defines the node's element reference or type,
     * or the node itself when it is simple, defines its content inline or the definition is not
     * known
     */
    public ServiceNode resolveType(ServiceNode node) {
        // Simple nodes and nodes whose content is defined inline are already resolved.
        if (node.isSimple() || !node.getChildren().isEmpty()) return node;
        Object c = node.getContent();
        // Representations, parts with an element attribute and element references name an element,
        // so they are looked up as DataElement. Everything else is looked up as DataType.
        boolean element = c instanceof Representation || (c instanceof TPart && ((TPart) c).getElement() != null)
                || (c instanceof Element && ((Element) c).getRef() != null);
        ServiceNode list = searchDataTypeList(getNamespace(node.getNamespace()));
        if (list != null)
            for (ServiceNode n : list.getChildren())
                if (n != node && n.getName().equals(node.getDataName())
                        && n.getType() == (element ? NodeType.DataElement : NodeType.DataType))
                    return n;
        return node;
    }

    /**
     * @param uri a namespace
     * @return the node of the namespace, or null if no loaded schema defines it
     */
    public ServiceNode getNamespace(String uri) {
        for (ServiceNode n : root.getChildren())
            if (n.getType() == NodeType.Namespace && n.getName().equals(uri)) return n;
        return null;
    }

    /**
     * @param namespace a namespace node, or null
     * @return the node listing the data elements and types of the namespace, or null
     */
    public ServiceNode searchDataTypeList(ServiceNode namespace) {
        if (namespace != null)
            for (ServiceNode n : namespace.getChildren())
                if (n.getType() == NodeType.DataTypeList) return n;
        return null;
    }

    /**
     * @param localName the local name of a data element or type
     * @param list the list of the namespace, or null
     * @return the first data element or type of the list with that name, or null
     */
    public ServiceNode searchDataType(String localName, ServiceNode list) {
        if (list != null)
            for (ServiceNode n : list.getChildren())
                if (n.getName().equals(localName)) return n;
        return null;
    }

    /**
     * Loads a WSDL 1.1 or WADL 2009/02 file into the repository: a service node (named after
     * the WSDL file, or the base of the WADL resources) with one operation list per WSDL port
     * type or WADL resource, their operations, each with an "input" and an "output" parameter
     * list of parameters (WSDL parts, or WADL params and representations), and the data
     * elements and types of the XML Schemas in the WSDL types, in the WADL grammars or included
     * by them, indexed by namespace. A service or data definition loaded before under the same
     * name is replaced.
     * @param file the WSDL or WADL file
     * @return the service node (the first one for a WADL file with several resources), or null
     * if the file cannot be read
     */
    public ServiceNode loadService(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Needed because children() matches on getNamespaceURI and getLocalName, which are
            // null without namespace awareness.
            factory.setNamespaceAware(true);
            org.w3c.dom.Element top = factory.newDocumentBuilder().parse(file).getDocumentElement();
            boolean wadl = WADL.equals(top.getNamespaceURI());
            ServiceDefinitionType kind = wadl ? ServiceDefinitionType.Wadl : ServiceDefinitionType.Wsdl;

            List<org.w3c.dom.Element> schemas = new ArrayList<org.w3c.dom.Element>();
            for (org.w3c.dom.Element types : children(top, wadl ? WADL : WSDL, wadl ? "grammars" : "types")) {
                schemas.addAll(children(types, XSD, "schema"));
                // Only WADL includes are followed; href is resolved against the directory of the
                // loaded file.
                for (org.w3c.dom.Element include : children(types, WADL, "include"))
                    schemas.add(factory.newDocumentBuilder().parse(new File(file.getParentFile(), include.getAttribute("href"))).getDocumentElement());
            }
            // Every simple type is registered before any schema is unmarshalled, so that setType
            // and restrict can resolve types declared later or in another schema. A schema without
            // targetNamespace gives keys like ":name".
            for (org.w3c.dom.Element schema : schemas)
                for (org.w3c.dom.Element simple : children(schema, XSD, "simpleType"))
                    simpleTypes.put(schema.getAttribute("targetNamespace") + ":" + simple.getAttribute("name"), simple);
            Binder<Node> binder = JAXBContext.newInstance("uri.xs").createBinder();
            for (org.w3c.dom.Element schema : schemas) {
                String tns = schema.getAttribute("targetNamespace");
                ServiceNode list = searchDataTypeList(getNamespace(tns));
                // A namespace node and its data type list are created once and reused by later
                // schemas and files with the same target namespace.
                if (list == null) {
                    ServiceNode ns = add(root, NodeType.Namespace, tns, null);
                    ns.namespace = tns;
                    list = add(ns, NodeType.DataTypeList, "data types", null);
                }
                for (Object o : ((Schema) binder.unmarshal(schema)).getSimpleTypeOrComplexTypeOrElement()) {
                    if (o instanceof Element || o instanceof ComplexType) {
                        ServiceNode data = dataNode(o, tns, binder, kind);
                        // A definition with the same name and kind is replaced. An element and a
                        // type with one name can coexist.
                        list.getChildren().removeIf(n -> n.getName().equals(data.getName()) && n.getType() == data.getType());
                        add(list, data);
                    }
                }
            }

            List<ServiceNode> services = new ArrayList<ServiceNode>();
            if (wadl) {
                Unmarshaller u = JAXBContext.newInstance(Param.class, Representation.class).createUnmarshaller();
                for (org.w3c.dom.Element resources : children(top, WADL, "resources")) {
                    ServiceNode service = new ServiceNode(NodeType.Service, resources.getAttribute("base"));
                    service.serviceDefinitionType = kind;
                    // A WADL service takes the namespace of the first schema, or the resources
                    // base when there is none.
                    service.namespace = schemas.isEmpty() ? resources.getAttribute("base") : schemas.get(0).getAttribute("targetNamespace");
                    readResources(service, resources, "", u);
                    services.add(service);
                }
            } else {
                ServiceNode service = new ServiceNode(NodeType.Service, file.getName());
                service.serviceDefinitionType = kind;
                service.namespace = top.getAttribute("targetNamespace");
                readPortTypes(service, top);
                services.add(service);
            }
            for (ServiceNode service : services) {
                service.dataNamespace = service.namespace;
                // A service loaded before under the same name is replaced; the new node is
                // appended at the end.
                root.getChildren().removeIf(n -> n.getType() == NodeType.Service && n.getName().equals(service.getName()));
                add(root, service);
            }
            // A WSDL file always gives one service. A WADL file with no resources element gives
            // null.
            return services.isEmpty() ? null : services.get(0);
        } catch (ParserConfigurationException | SAXException | IOException | JAXBException ex) {
            Logger.getLogger(ServiceRepository.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private void readPortTypes(ServiceNode service, org.w3c.dom.Element definitions) throws JAXBException {
        Unmarshaller u = JAXBContext.newInstance(TPart.class).createUnmarshaller();
        for (org.w3c.dom.Element portType : children(definitions, WSDL, "portType")) {
            ServiceNode list = add(service, NodeType.OperationList, portType.getAttribute("name"), null);
            for (org.w3c.dom.Element operation : children(portType, WSDL, "operation")) {
                ServiceNode op = add(list, NodeType.Operation, operation.getAttribute("name"), null);
                for (String io : new String[] {"input", "output"})
                    for (org.w3c.dom.Element ref : children(operation, WSDL, io)) {
                        // Each input or output element gets its own parameter list.
                        ServiceNode params = add(op, NodeType.ParameterList, io, null);
                        // The message is matched by local name only; the prefix's namespace is not
                        // checked.
                        String message = qname(ref, ref.getAttribute("message")).getLocalPart();
                        for (org.w3c.dom.Element m : children(definitions, WSDL, "message"))
                            if (m.getAttribute("name").equals(message))
                                for (org.w3c.dom.Element part : children(m, WSDL, "part")) {
                                    TPart p = u.unmarshal(part, TPart.class).getValue();
                                    ServiceNode param = add(params, io.equals("input") ? NodeType.InputParam : NodeType.OutputParam, p.getName(), p);
                                    // The element attribute takes precedence over the type
                                    // attribute.
                                    setType(param, p.getElement() != null ? p.getElement() : p.getType());
                                }
                    }
            }
        }
    }

    private void readResources(ServiceNode service, org.w3c.dom.Element parent, String base, Unmarshaller u) throws JAXBException {
        for (org.w3c.dom.Element resource : children(parent, WADL, "resource")) {
            // Nested resources get the parent path and "/" in front: "users" containing "{id}"
            // gives "users/{id}". Every resource becomes an operation list directly under the
            // service.
            String path = base + resource.getAttribute("path");
            ServiceNode list = add(service, NodeType.OperationList, path, null);
            for (org.w3c.dom.Element method : children(resource, WADL, "method")) {
                String id = method.getAttribute("id");
                // The method id names the operation; without one, the HTTP method name is used.
                ServiceNode op = add(list, NodeType.Operation, id.isEmpty() ? method.getAttribute("name") : id, null);
                readMessages(op, children(method, WADL, "request"), "input", NodeType.InputParam, u);
                readMessages(op, children(method, WADL, "response"), "output", NodeType.OutputParam, u);
            }
            readResources(service, resource, path + "/", u);
        }
    }

    private void readMessages(ServiceNode op, List<org.w3c.dom.Element> messages, String name, NodeType type, Unmarshaller u) throws JAXBException {
        for (org.w3c.dom.Element message : messages) {
            ServiceNode params = add(op, NodeType.ParameterList, name, null);
            for (org.w3c.dom.Element p : children(message, WADL, "param")) {
                Param param = u.unmarshal(p, Param.class).getValue();
                setType(add(params, type, param.getName(), param), param.getType());
            }
            for (org.w3c.dom.Element r : children(message, WADL, "representation")) {
                Representation rep = u.unmarshal(r, Representation.class).getValue();
                // A representation with no element is read as a string named "result".
                QName element = rep.getElement() != null ? rep.getElement() : new QName(XSD, "string");
                setType(add(params, type, rep.getElement() != null ? element.getLocalPart() : "result", rep), element);
            }
        }
    }

    private ServiceNode dataNode(Object content, String tns, Binder<Node> binder, ServiceDefinitionType kind) {
        ServiceNode n;
        if (content instanceof Element) {
            Element e = (Element) content;
            org.w3c.dom.Element dom = (org.w3c.dom.Element) binder.getXMLNode(e);
            QName type = null;
            // Prefixes are resolved on the element's own DOM node, which the binder keeps, so
            // declarations on that element or its ancestors apply.
            if (e.getRef() != null) type = qname(dom, e.getRef());
            else if (e.getType() != null) type = qname(dom, e.getType());
            // A reference is named after the element it refers to and takes that element's
            // namespace, so resolveType can find the definition.
            n = new ServiceNode(NodeType.DataElement, e.getRef() != null ? type.getLocalPart() : e.getName());
            n.content = e;
            n.namespace = tns;
            n.dataName = n.getName();
            if (e.getRef() != null) {
                n.namespace = type.getNamespaceURI();
            } else if (type != null) {
                setType(n, type);
            } else if (!children(dom, XSD, "simpleType").isEmpty()) {
                restrict(n, children(dom, XSD, "simpleType").get(0));
            }
            String max = e.getMaxOccurs();
            // Repeats when maxOccurs is "unbounded" or a number above 1; "3" repeats, "1" or a
            // missing value does not.
            n.dataList = max != null && (max.equals("unbounded") || (max.matches("[0-9]+") && Integer.parseInt(max) > 1));
        } else {
            // An anonymous complex type gets this placeholder name and keeps a null dataName.
            n = new ServiceNode(NodeType.DataType, ((ComplexType) content).getName() != null ? ((ComplexType) content).getName() : "complex content");
            n.namespace = tns;
            n.dataName = ((ComplexType) content).getName();
            // Attribute nodes only resolve the attribute's type and are not added to the tree. An
            // attribute typed by a named simple type has its type in the content rewritten as
            // "xs:" plus the built-in name.
            for (Attribute a : ((ComplexType) content).getAttribute()) {
                ServiceNode typed = new ServiceNode(NodeType.DataElement, a.getName());
                if (a.getType() != null) setType(typed, qname(binder.getXMLNode(a), a.getType()));
                if (typed.simpleType != null) a.setType("xs:" + typed.simpleType);
            }
        }
        // Set only now, after setType or the reference has fixed the final namespace.
        n.dataNamespace = n.namespace;
        n.content = content;
        n.serviceDefinitionType = kind;
        // Children follow the order of parts(); ServiceNode.copy relies on that order.
        for (Object part : ServiceNode.parts(content))
            add(n, dataNode(part, tns, binder, kind));
        return n;
    }

    /**
     * Gives the node the type or element it refers to; a type of XML Schema, or a named simple
     * type of a loaded schema, makes it simple. A part, param or element typed by a named simple
     * type is typed by the built-in type that the simple type restricts.
     */
    private void setType(ServiceNode n, QName type) {
        n.namespace = type.getNamespaceURI();
        n.dataNamespace = n.namespace;
        n.dataName = type.getLocalPart();
        if (XSD.equals(n.namespace)) n.simpleType = n.dataName;
        else if (simpleTypes.containsKey(n.namespace + ":" + n.dataName)) {
            restrict(n, simpleTypes.get(n.namespace + ":" + n.dataName));
            // A part keeps its element reference untouched; only a part typed by a simple type is
            // retyped. For parts and params, namespace and dataName still name the named simple
            // type.
            if (n.content instanceof TPart && ((TPart) n.content).getType() != null)
                ((TPart) n.content).setType(new QName(XSD, n.simpleType));
            else if (n.content instanceof Param)
                ((Param) n.content).setType(new QName(XSD, n.simpleType));
            else if (n.content instanceof Element) {
                ((Element) n.content).setType("xs:" + n.simpleType);
                // For an element, the node is retyped as well, so its namespace and data name
                // point to the built-in type. This recursion ends because the XSD branch is taken.
                setType(n, new QName(XSD, n.simpleType));
            }
        }
    }

    /**
     * Makes the node simple with the built-in type a simple type restricts and the values of its
     * enumeration; a list or union is read as a string.
     */
    private void restrict(ServiceNode n, org.w3c.dom.Element simpleType) {
        // Stays "string" for a list or union, or when the base cannot be resolved.
        n.simpleType = "string";
        for (org.w3c.dom.Element restriction : children(simpleType, XSD, "restriction")) {
            // Enumerations are read only while none are known, so the outermost restriction with
            // values wins over those of its bases.
            if (n.enumeration.isEmpty())
                for (org.w3c.dom.Element value : children(restriction, XSD, "enumeration"))
                    n.enumeration.add(value.getAttribute("value"));
            if (restriction.hasAttribute("base")) {
                QName base = qname(restriction, restriction.getAttribute("base"));
                // A base of XML Schema ends the walk; a named simple type base is followed
                // recursively.
                if (XSD.equals(base.getNamespaceURI())) n.simpleType = base.getLocalPart();
                else if (simpleTypes.containsKey(base.getNamespaceURI() + ":" + base.getLocalPart()))
                    restrict(n, simpleTypes.get(base.getNamespaceURI() + ":" + base.getLocalPart()));
            } else {
                // A restriction without a base attribute defines its base inline.
                for (org.w3c.dom.Element inner : children(restriction, XSD, "simpleType"))
                    restrict(n, inner);
            }
        }
    }

    private static ServiceNode add(ServiceNode father, NodeType type, String name, Object content) {
        ServiceNode n = new ServiceNode(type, name);
        // A new node inherits namespace, data namespace and description language from its father.
        n.namespace = father.getNamespace();
        n.dataNamespace = father.getDataNamespace();
        n.serviceDefinitionType = father.getServiceDefinitionType();
        n.content = content;
        return add(father, n);
    }

    private static ServiceNode add(ServiceNode father, ServiceNode child) {
        father.addChild(child);
        return child;
    }

    private static QName qname(Node context, String prefixed) {
        int i = prefixed.indexOf(':');
        // Without a prefix, i is -1: the default namespace is looked up and the whole string
        // becomes the local name. "tns:City" gives the namespace bound to "tns" and "City".
        return new QName(context.lookupNamespaceURI(i < 0 ? null : prefixed.substring(0, i)), prefixed.substring(i + 1));
    }

    /**
     * Only direct children are returned, in document order, matching both namespace and local
     * name.
     */
    private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String ns, String name) {
        List<org.w3c.dom.Element> list = new ArrayList<org.w3c.dom.Element>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof org.w3c.dom.Element && ns.equals(c.getNamespaceURI()) && name.equals(c.getLocalName()))
                list.add((org.w3c.dom.Element) c);
        return list;
    }
}
