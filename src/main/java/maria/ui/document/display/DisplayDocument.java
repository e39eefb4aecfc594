/*
 * Converts between an object graph of schema-bound elements and a tree of DisplayTreeNode
 * instances for the tree editor. createGenericObject walks an object reflectively, using the
 * SchemaAnalyzer element descriptor for the current docType. It turns scalar properties into
 * attribute leaves through the createAttribute overloads and recurses into child elements.
 * emitGenericObject goes the other way: it builds each element by its no-argument constructor and
 * fills attributes and children from the tree. The docType field is shared state that
 * createGenericObject sets from the parent node and that emitGenericObject and createAttribute
 * read, so emitting relies on docType having been set for this document; Schema objects are handed
 * to XsdDisplayDocument in both directions.
 */
package maria.ui.document.display;

import it.cnr.isti.giove.cui.desktop.Point2DType;
import it.cnr.isti.giove.cui.gestural.BodyComplexGestureType;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;

import uri.xs.Schema;

import xml.Attribute;

/**
 * The basic abstract class for all data objects being edited in the tree viewer
 */
public abstract class DisplayDocument {
    /**
     * Path or URI of the backing file; it may be null for a document never saved, which
     * DisplayDocumentFactory.save handles by writing to a temporary file.
     */
    protected String fileName;
    /**
     * Format used as the prefix of resource keys and as the key for descriptor lookups; each
     * createGenericObject call overwrites it with the parent node's format.
     */
    protected DisplayDocumentTypeEnum docType;
    protected String packageName;
    /**
     * Maps keys of the form "<format>.<SimpleClassName>" to icon names and "<key>.Color" to colour
     * strings read with Integer.decode, plus "DesktopCui.Attribute" for attribute leaves.
     */
    private static final ResourceBundle icons = ResourceBundle.getBundle("maria.ui.resources.icons");

    /**
     * Only records the URI as the file name; reading content is left to load.
     */
    public DisplayDocument(String uri) {
        fileName = uri;
    }

    public DisplayDocument() {

    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fN) {
        fileName = fN;
    }

    public abstract JAXBContext getJaxbContext();

    public abstract DisplayDocumentTypeEnum getDocumentType();

    public abstract DisplayTreeNode getDisplayTreeNodeRoot();

    /**
     * The write flag is passed through unchanged from DisplayDocumentFactory.save and saveAs.
     */
    public abstract void save(java.io.File file, boolean write) throws Exception;

    public abstract void load(String uri) throws Exception;

    public abstract void importAnnotations(String uri);

    /**
     * Creates a DisplayTreeNode tree from a generic Object and its parent
     * @param o the object which should form the node
     * @param parent the parent node
     * @param tag the name of the element in the parent with refers to the object data
     * @return the root node
     */
    public DisplayTreeNode createGenericObject(Object o, DisplayTreeNode parent, String tag) {
        // A null object or parent yields null, so an absent optional child simply produces no
        // node.
        if (o == null || parent == null)
            return null;
        // Exact class comparison: subclasses of Schema take the generic path below.
        if (o.getClass() == Schema.class) {
            return XsdDisplayDocument.createDisplayTreeNode((Schema)o, parent);
        }
        if (o.getClass() == BodyComplexGestureType.class)
            System.out.println();
        try {
            DisplayTreeNode root;
            // The parent's format drives all lookups for this subtree and is kept in docType for
            // later emission.
            docType = parent.getDocumentType();
            ElementDescriptor elDes = SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor(o.getClass().getName(), docType);

            Class<?> clazz = o.getClass();
            // For an object of class a.b.FooType inside an Aui document the key is "Aui.FooType",
            // which supplies the label through LanguageManager, the icon and, with ".Color", the
            // node colour.
            String s = docType.name() + "." + clazz.getSimpleName();

            DisplayTreeNode node = new DisplayTreeNode(LanguageManager.getString(s), icons.getString(s), o, parent, tag, docType);
            // A missing resource key, a colour that Integer.decode rejects, or any reflective
            // failure below is caught at the end, logged, and null is returned; failures after
            // addChild leave the partly built node attached to the parent.
            node.setColor(new Color(Integer.decode(icons.getString(s + ".Color"))));

            node.setCompact(false);
            // The class's simple name must equal a nodeType constant, otherwise valueOf throws and
            // the node is not built.
            node.setDisplayType(DisplayTreeNode.nodeType.valueOf(clazz.getSimpleName()));
            node.setTag(tag);

            parent.addChild(node);
            root = node;
            // Without a descriptor the node stays a leaf with no attribute or element children.
            if (elDes != null) {
                for (AttributeDescriptor attr : elDes.getAttributes()) {
                    // Attributes without a getter are reported on standard output and skipped.
                    if (attr.getGetMethod() == null) {
                        System.out.println("null : " + elDes.getElementClass().getName() + " : " + attr.getName());
                        continue;
                    }
                    Object val = attr.getGetMethod().invoke(o);
                    // Enum values are stored as the string returned by their value() method, with
                    // the descriptor's declared class kept as attribute type; other values,
                    // including null, go through the overload that uses the value's runtime class.
                    if (val != null && val.getClass().isEnum()) {
                        Method m = val.getClass().getMethod("value");
                        String val2 = m.invoke(val).toString();
                        createAttribute(val2, node, attr.getName(), attr.getAttributeClass(),
                                DisplayTreeNode.attrType.fromValue(attr.getName()));
                    } else {
                        createAttribute(val, node, attr.getName(),
                                DisplayTreeNode.attrType.fromValue(attr.getName()));
                    }
                }
                // List-valued children contribute one subtree per item; single-valued children
                // contribute one subtree, or none when the getter returns null.
                for (InnerElementDescriptor inDes : elDes.getChildElements()) {
                    if (inDes.isList()) {
                        List<ElementDescriptor> assignable = new ArrayList<>();
                        List<String> assignableNames = new ArrayList<>();
                        // The getter must return a non-null list; iterating over null throws and
                        // ends in the catch below.
                        List objList = (List) inDes.getGetMethod().invoke(o);
                        for (Object o1 : objList) {
                            assignableNames.clear();
                            assignable.clear();
                            // Gathers every descriptor whose class accepts the item, keeping the
                            // names index-aligned with getElementDescriptors.
                            for (int i = 0; i < inDes.getElementDescriptors().size(); i++) {
                                ElementDescriptor childEl = inDes.getElementDescriptors().get(i);
                                if (childEl.getElementClass().isAssignableFrom(o1.getClass())) {
                                    assignable.add(inDes.getElementDescriptors().get(i));
                                    assignableNames.add(inDes.getNames().get(i));
                                }

                            }
                            // Items that match no descriptor produce no node.
                            if (!assignable.isEmpty()) {
                                // pick the most specific matching element descriptor
                                ElementDescriptor min = assignable.get(0);
                                String minName = assignableNames.get(0);
                                // A later candidate replaces min when it is a subclass of min; for
                                // candidates [Base, Derived] and a Derived item the result is
                                // Derived with its name, which becomes the child node's tag.
                                for (int i = 1; i < assignable.size(); i++) {
                                    ElementDescriptor current = assignable.get(i);
                                    if (min.getElementClass().isAssignableFrom(current.getElementClass())) {
                                        min = current;
                                        minName = assignableNames.get(i);
                                    }
                                }

                                createGenericObject(o1, node, minName);
                            }
                        }
                    } else {
                        Object o1 = inDes.getGetMethod().invoke(o);
                        // Single-valued children always take the first declared name as their tag.
                        createGenericObject(o1, node, inDes.getNames().get(0));
                    }
                }
            }
            return root;
        } catch (Exception ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Creates an object from its representation as a DisplayTreeNode
     * @param node the root of the node tree
     * @return an assemblage of objects created from the tree
     */
    public Object emitGenericObject(DisplayTreeNode node) {
        try {
            // String and BigInteger leaves are returned as their user object without any
            // descriptor.
            switch (node.displayType) {
                case String:
                case BigInteger:
                    return node.getUserObject();
                case BodyComplexGestureType:
                    System.out.println();
                    break;
            }
            // The lookup uses the node's user object class together with the docType field, not
            // the node's own format.
            ElementDescriptor elDes = SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor(node.getUserObject().getClass().getName(), docType);
            // An unknown class emits null, and the parent then skips this child.
            if (elDes == null)
                return null;
            if (elDes.getElementClass().equals(Point2DType.class)) {
                System.out.println("");
            }
            Constructor constructor = null;
            try {
                // Element classes need a public no-argument constructor; without one the error is
                // logged and null returned.
                constructor = elDes.getElementClass().getConstructor();
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (constructor == null)
                return null;
            Object o = constructor.newInstance();
            // DataType nodes hold schema subtrees: the first child converted by XsdDisplayDocument
            // is passed to setAny and the object is returned at once, so later children are not
            // used.
            if (node.getDisplayType() == DisplayTreeNode.nodeType.DataType) {


                for (DisplayTreeNode schema : node.getChildren()) {
                    Object schemaObject = XsdDisplayDocument.DisplayTreeNodeToSchema(schema);
                    Method m = o.getClass().getMethod("setAny", Object.class);
                    if (m != null) {
                        m.invoke(o, schemaObject);
                        return o;
                    }
                }

                return o;
            }
            // Children carrying an Attribute are leaves made by createAttribute; all others are
            // element subtrees.
            for (DisplayTreeNode child : node.getChildren()) {
                Attribute attribute = child.getAttribute();
                if (attribute != null) {
                    // Attributes unknown to this element's descriptor are ignored.
                    AttributeDescriptor attrDes = elDes.getAttributeByName(attribute.getName());
                    if (attrDes != null) {
                        Object attrValue = null;
                        Method m;
                        // Null or empty text leaves the property at its constructed default; since
                        // createAttribute stores null as "", unset values stay unset after a round
                        // trip.
                        if (attribute.getValue() != null && !attribute.getValue().equals("")) {
                            // Enums are rebuilt through their static fromValue(String), first with
                            // the lower-cased text and, if that yields nothing, with the text
                            // unchanged; e.g. "Left" is tried as "left" first. invoke ignores the
                            // receiver for static methods.
                            if (attrDes.getAttributeClass().isEnum()) {
                                m = null;
                                try {
                                    m = attrDes.getAttributeClass().getMethod("fromValue", String.class);
                                } catch (NoSuchMethodException ex) {
                                    Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (Exception otherEx) {
                                    Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, otherEx);
                                }
                                try {
                                    if (m != null)
                                        attrValue = m.invoke(o, attribute.getValue().toLowerCase());
                                } catch (InvocationTargetException targetEx) {
                                }
                                try {
                                    if (attrValue == null)
                                        attrValue = m.invoke(o, attribute.getValue());
                                } catch (InvocationTargetException targetEx) {
                                    Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, targetEx);
                                }
                            } else if (attrDes.getAttributeClass().equals(String.class)) {
                                attrValue = attribute.getValue();
                            } else if (attrDes.getAttributeClass().equals(Float.class) ||
                                       attrDes.getAttributeClass().equals(float.class)) {
                                attrValue = Float.parseFloat(attribute.getValue());
                            } else if (attrDes.getAttributeClass().equals(Integer.class) ||
                                       attrDes.getAttributeClass().equals(int.class)) {
                                attrValue = Integer.parseInt(attribute.getValue());
                            } else if (attrDes.getAttributeClass().equals(BigInteger.class)) {
                                attrValue = new BigInteger(attribute.getValue());
                            } else if (attrDes.getAttributeClass().equals(Boolean.class) ||
                                       attrDes.getAttributeClass().equals(boolean.class)) {
                                // Any text other than "true", ignoring case, gives false.
                                attrValue = Boolean.parseBoolean(attribute.getValue());
                            }
                            // Attribute classes not listed above leave attrValue null and are not
                            // set.
                            if (attrValue != null) {
                                attrDes.getSetMethod().invoke(o, attrValue);
                            }
                        }
                    }
                } else {
                    Object childObj;
                    // The child's descriptor comes from its user object's class; String leaves
                    // with none fall back to the descriptor registered under "java.lang.String".
                    ElementDescriptor childElementDescriptor = SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor(child.getUserObject().getClass().getName(), docType);
                    if (childElementDescriptor == null) {
                        String primitiveKey = "";
                        switch (child.displayType) {
                            case String:
                                primitiveKey = "java.lang.String";
                                break;
                        }
                        childElementDescriptor = SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor(primitiveKey, docType);
                    }
                    if (childElementDescriptor != null) {
                        // The inner element is chosen by both class and the child's tag, so the
                        // tag given while building selects the same property when emitting.
                        InnerElementDescriptor inDes = elDes.getInnerElement(childElementDescriptor.getElementClass(), child.getTag());
                        if (inDes != null) {
                            childObj = emitGenericObject(child);
                            if (childObj != null)
                                if (inDes.isList()) {
                                    List list = (List) inDes.getGetMethod().invoke(o);
                                    list.add(childObj);
                                } else {
                                    inDes.getSetMethod().invoke(o, childObj);
                                }
                        }

                    }
                }
            }

            return o;
        } catch (InstantiationException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(DisplayDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * The cast reaches the Object overload, which turns null into "" and uses the value's runtime
     * class as attribute type.
     */
    protected void createAttribute(String s, DisplayTreeNode parent, String label, DisplayTreeNode.attrType type) {
        createAttribute((Object)s, parent, label, type);
    }

    /**
     * Null becomes "", so a missing value is typed as String.
     */
    protected void createAttribute(Object o, DisplayTreeNode parent, String label, DisplayTreeNode.attrType type) {
        if (o == null) {
            o = "";
        }
        createAttribute(o, parent, label, o.getClass(), type, icons.getString("DesktopCui.Attribute"));
    }

    /**
     * Keeps the caller's declared class, such as the enum type for an enum's string form, with the
     * default attribute icon.
     */
    protected void createAttribute(String s, DisplayTreeNode parent, String label, Class<?> clazz, DisplayTreeNode.attrType type) {
        createAttribute(s, parent, label, clazz, type, icons.getString("DesktopCui.Attribute"));
    }

    /**
     * Builds an Attribute named after the attrType constant, holding both the string and object
     * forms of the value, and attaches it to the parent as a leaf node that emitGenericObject
     * later reads back.
     */
    protected void createAttribute(Object o, DisplayTreeNode parent, String label, Class<?> clazz, DisplayTreeNode.attrType type, String icon) {
        if (o == null) {
            o = "";
        }
        Attribute attribute = new Attribute(type.name(), o.getClass(), false);
        attribute.isRef(false);
        attribute.setValue(o.toString());
        attribute.setObjectValue(o);
        attribute.setDefaultValue(o.getClass());
        attribute.setType(clazz);

        DisplayTreeNode node = new DisplayTreeNode(label,
            icon, o, parent, attribute, docType);
        node.setDraw(false);
        parent.addChild(node);
    }
}
