/*
 * Tests how display documents are detected, opened into trees of DisplayTreeNode, edited and
 * written back. It uses the gestural sample under test resources and small XML files written to a
 * JUnit temporary folder. The helpers do three jobs: build a minimal interface document of a given
 * type, find nodes by display type or attribute name, and flatten either a tree or a parsed XML
 * Schema element into a string. Two loads, or a load and a save, can then be compared by plain
 * string equality. write replaces a file of the same name, so a test that reuses a name sees only
 * the last content.
 */
package maria.ui.document.display;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import maria.ui.document.display.DisplayTreeNode.nodeType;
import maria.ws.WsModel;

public class DisplayDocumentFactoryTest {

    /**
     * The path is relative to the working directory, so the tests expect to run from the project
     * root; the tests shown only read this file, and the save test copies it first.
     */
    static final String GESTURAL = "src/test/resources/maria/ui/document/display/gestural.xml";

    /**
     * JUnit injects a fresh folder for each test method, so files written by one test are not seen
     * by another.
     */
    @TempDir
    Path dir;

    /**
     * Wraps one presentation P holding grouping g with activator a in the default namespace; the
     * grouping argument is extra markup placed after the activator, such as the position element
     * used for the desktop type. The type text is inserted as is, with no escaping.
     */
    static String doc(String type, String grouping) {
        return "<interface xmlns=\"http://giove.isti.cnr.it\" type=\"" + type + "\"><presentation name=\"P\">"
                + "<grouping id=\"g\"><activator id=\"a\"/>" + grouping + "</grouping></presentation></interface>";
    }

    /**
     * Returns the path as a string because the factory methods take file names.
     */
    String write(String name, String xml) throws Exception {
        return Files.writeString(dir.resolve(name), xml).toString();
    }

    /** The first node of a type, depth first */
    static DisplayTreeNode find(DisplayTreeNode n, nodeType type) {
        // The node itself is checked before its children, so an ancestor of the wanted type wins
        // over a descendant; the result is null when nothing in the subtree matches.
        if (n.getDisplayType() == type)
            return n;
        for (DisplayTreeNode c : n.getChildren()) {
            DisplayTreeNode f = find(c, type);
            if (f != null)
                return f;
        }
        return null;
    }

    /**
     * Only direct children are searched, and element children are passed over because their
     * getAttribute is null; the first matching name wins, or null.
     */
    static DisplayTreeNode attribute(DisplayTreeNode n, String name) {
        return n.getChildren().stream().filter(c -> c.getAttribute() != null && c.getAttribute().getName().equals(name))
                .findFirst().orElse(null);
    }

    /** Labels, tags and attribute values of a subtree, the root label left out */
    static String shape(DisplayTreeNode n) {
        StringBuilder sb = new StringBuilder();
        // Attribute children print as name=value and element children as label<tag>( subtree ),
        // each followed by a space; for example grouping g prints as Grouping<grouping>(id=g ...).
        // An unset attribute prints as name= so it still counts in comparisons.
        for (DisplayTreeNode c : n.getChildren())
            sb.append(c.getAttribute() != null ? c.getAttribute().getName() + "=" + c.getAttribute().getValue()
                    : c.getLabel() + "<" + c.getTag() + ">(" + shape(c) + ")").append(' ');
        return sb.toString();
    }

    /** An element as a string of its name, attributes and child elements, whitespace left out */
    static String canonical(Node n) {
        List<String> attrs = new ArrayList<>();
        // The null check covers nodes with no attribute map; xmlns declarations are skipped so a
        // schema compares equal whether the xs prefix is declared on it or on an enclosing
        // element.
        for (int i = 0; n.getAttributes() != null && i < n.getAttributes().getLength(); i++)
            if (!n.getAttributes().item(i).getNodeName().startsWith("xmlns"))
                attrs.add(n.getAttributes().item(i).toString());
        // Sorting the Attr strings makes attribute order irrelevant.
        attrs.sort(null);
        // Using the local name ignores prefixes; the attribute list prints in the List bracket
        // form.
        StringBuilder sb = new StringBuilder(n.getLocalName() + attrs + "(");
        // Only element children are walked, so text, whitespace and comments never affect the
        // result.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE)
                sb.append(canonical(c));
        return sb.append(")").toString();
    }

    static String schemaOf(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match and for getLocalName
        // to return names.
        dbf.setNamespaceAware(true);
        // Takes the first XML Schema schema element anywhere in the document; if there is none,
        // item(0) is null and canonical fails on it.
        return canonical(dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "schema").item(0));
    }

    @Test
    void documentTypeIsReadFromTheTypeAttribute() throws Exception {
        // The keys mix dashed, underscored and upper-case spellings such as cui_desktop and
        // CUI-VOCAL, each expecting the same constant as its dashed lower-case form.
        Map<String, DisplayDocumentTypeEnum> types = Map.ofEntries(Map.entry("aui", DisplayDocumentTypeEnum.Aui),
                Map.entry("cui-desktop", DisplayDocumentTypeEnum.DesktopCui), Map.entry("cui_desktop", DisplayDocumentTypeEnum.DesktopCui),
                Map.entry("cui-mobile-large", DisplayDocumentTypeEnum.MobileCuiLarge), Map.entry("cui_mobile_small", DisplayDocumentTypeEnum.MobileCuiSmall),
                Map.entry("cui-multimodal-desktop", DisplayDocumentTypeEnum.MultimodalDesktopCui),
                Map.entry("cui_multimodal_mobile", DisplayDocumentTypeEnum.MultimodalMobileCui), Map.entry("CUI-VOCAL", DisplayDocumentTypeEnum.VocalCui),
                Map.entry("cui-distributed", DisplayDocumentTypeEnum.DistributedCui), Map.entry("cui-gestural", DisplayDocumentTypeEnum.GesturalCui),
                Map.entry("cui_gestural", DisplayDocumentTypeEnum.GesturalCui), Map.entry("xhtml", DisplayDocumentTypeEnum.Xhtml),
                Map.entry("vxml", DisplayDocumentTypeEnum.Vxml), Map.entry("xv", DisplayDocumentTypeEnum.XV));
        // Every case overwrites t.xml, and the key is the failure message so a failing spelling is
        // named.
        for (Map.Entry<String, DisplayDocumentTypeEnum> e : types.entrySet())
            assertEquals(e.getValue(), DisplayDocumentFactory.getDocumentType(write("t.xml", doc(e.getKey(), ""))), e.getKey());
        // The same aui type with no default namespace is reported as UnManaged, so detection
        // depends on the namespace as well as the type attribute.
        assertEquals(DisplayDocumentTypeEnum.UnManaged,
                DisplayDocumentFactory.getDocumentType(write("t.xml", "<interface type=\"aui\"/>")));
    }

    @Test
    void newGesturalDocumentHasOnePresentation() {
        // A document built without a file starts with an interface root, its type and
        // schemaVersion attributes, and one empty presentation named Presentation 1.
        GesturalCuiDisplayDocument d = new GesturalCuiDisplayDocument();
        DisplayTreeNode root = d.getDisplayTreeNodeRoot();
        assertEquals(nodeType.InterfaceType, root.getDisplayType());
        assertEquals("Presentation 1", attribute(find(root, nodeType.PresentationType), "name").getAttribute().getValue());
        assertNotNull(attribute(root, "schemaVersion"));
        assertEquals("cui-gestural", attribute(root, "type").getAttribute().getValue());
        // The string form is the serialised XML, so the empty presentation shows up as a
        // self-closing element.
        assertTrue(d.toString().contains("<presentation name=\"Presentation 1\"/>"), d.toString());
    }

    @Test
    void gesturalFileOpensAsTree() throws Exception {
        // Besides structure, nodes carry display settings: label, icon, color, and the draw and
        // compact flags.
        DisplayDocument d = DisplayDocumentFactory.instantiate(GESTURAL);
        assertInstanceOf(GesturalCuiDisplayDocument.class, d);
        DisplayTreeNode presentation = find(d.getDisplayTreeNodeRoot(), nodeType.PresentationType);
        assertEquals("Presentation", presentation.getLabel());
        assertEquals("presentation.png", presentation.getIcon());
        // getRGB packs alpha into the top byte; masking with 0xFFFFFF compares only the red, green
        // and blue bytes.
        assertEquals(0x4A6FA5, presentation.getColor().getRGB() & 0xFFFFFF);
        DisplayTreeNode name = attribute(presentation, "name");
        assertEquals("Home", name.getAttribute().getValue());
        assertEquals("attribute.png", name.getIcon());
        // Attribute nodes take the attribute icon and are not drawn.
        assertFalse(name.isDraw());
        // Activation handlers and feature change accepts are compact, while activators are not.
        assertTrue(find(d.getDisplayTreeNodeRoot(), nodeType.ActivationHandlerType).isCompact());
        assertTrue(find(d.getDisplayTreeNodeRoot(), nodeType.FeatureChangeAcceptsType).isCompact());
        assertFalse(find(d.getDisplayTreeNodeRoot(), nodeType.ActivatorType).isCompact());

        // An unclosed presentation makes loading fail, and the exception carries a fixed message
        // rather than the parser's own.
        Exception ex = assertThrows(Exception.class,
                () -> DisplayDocumentFactory.instantiate(write("bad.xml", "<interface xmlns=\"http://giove.isti.cnr.it\" type=\"cui-gestural\"><presentation>")));
        assertEquals("Impossible to load data", ex.getMessage());
    }

    @Test
    void savedDocumentOpensToTheSameTree() throws Exception {
        // Works on a copy so that saving leaves the shared sample untouched.
        String copy = write("copy.xml", Files.readString(Path.of(GESTURAL)));
        DisplayDocument d = DisplayDocumentFactory.instantiate(copy);
        // The value is edited in place through the tree, and the edit has to survive both save
        // paths.
        attribute(find(d.getDisplayTreeNodeRoot(), nodeType.ActivatorType), "id").getAttribute().setValue("purchase");
        String edited = shape(d.getDisplayTreeNodeRoot());
        assertTrue(edited.contains("id=purchase"));

        // save writes back to the file the document was opened from.
        DisplayDocumentFactory.save(d, true);
        assertEquals(edited, shape(DisplayDocumentFactory.instantiate(copy).getDisplayTreeNodeRoot()));
        String other = dir.resolve("other.xml").toString();
        // saveAs also repoints the document's file name, so a later save would go to other.xml.
        DisplayDocumentFactory.saveAs(d, true, other);
        assertEquals(other, d.getFileName());
        assertEquals(edited, shape(DisplayDocumentFactory.instantiate(other).getDisplayTreeNodeRoot()));

        GesturalCuiDisplayDocument loaded = new GesturalCuiDisplayDocument();
        // load takes XML text rather than a path and must give the same tree as opening the file.
        loaded.load(Files.readString(Path.of(other)));
        assertEquals(edited, shape(loaded.getDisplayTreeNodeRoot()));
    }

    @Test
    void schemaInDataIsShownAndWrittenBackUnchanged() throws Exception {
        DisplayDocument d = DisplayDocumentFactory.instantiate(GESTURAL);
        // The XML Schema inside data becomes a single Schema child.
        DisplayTreeNode data = find(d.getDisplayTreeNodeRoot(), nodeType.DataType);
        assertEquals(1, data.getChildren().size());
        DisplayTreeNode schema = data.getChildren().get(0);
        assertEquals(nodeType.Schema, schema.getDisplayType());
        // Attributes absent from the file still appear with empty values, such as
        // elementFormDefault=, and nesting follows the complexType, sequence and element
        // structure.
        assertEquals("targetNamespace=urn:shop elementFormDefault= attributeFormDefault= Complex type<complexType>(name=cart Sequence<sequence>(minOccurs=1 maxOccurs=1 "
                + "Element<element>(name=item type=xs:string ref= minOccurs= maxOccurs=unbounded ) ) ) "
                + "Element<element>(name=order type=cart ref= minOccurs= maxOccurs= ) ", shape(schema));
        // Serialising the tree must write the schema back with the same elements and attributes,
        // ignoring whitespace, prefixes and namespace declarations.
        assertEquals(schemaOf(Files.readString(Path.of(GESTURAL))), schemaOf(d.toString()));
    }

    @Test
    void schemaFacetsAttributesAndFormDefaultsAreShownAndSaved() throws Exception {
        // This schema has a simple type with a restriction and enumeration facets, a complex type
        // with an attribute and use, and an explicit elementFormDefault; none of these appear in
        // the gestural sample's schema.
        String file = write("shop.xml", "<interface xmlns=\"http://giove.isti.cnr.it\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" type=\"aui\"><data>"
                + "<xs:schema targetNamespace=\"urn:shop\" elementFormDefault=\"qualified\"><xs:simpleType name=\"size\">"
                + "<xs:restriction base=\"xs:string\"><xs:enumeration value=\"S\"/><xs:enumeration value=\"M\"/></xs:restriction></xs:simpleType>"
                + "<xs:complexType name=\"item\"><xs:sequence><xs:element name=\"label\" type=\"xs:string\"/></xs:sequence>"
                + "<xs:attribute name=\"code\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:schema></data></interface>");
        String original = schemaOf(Files.readString(Path.of(file)));
        DisplayDocument d = DisplayDocumentFactory.instantiate(file);
        String tree = shape(find(d.getDisplayTreeNodeRoot(), nodeType.Schema));
        // Only the first enumeration is matched in full; the expected text stops after value=S ),
        // so the rest of the restriction is not pinned.
        assertTrue(tree.contains("Simple type<simpleType>(name=size Restriction<restriction>(base=xs:string Enumeration<enumeration>(value=S ) "), tree);
        assertTrue(tree.contains("Attribute<attribute>(name=code type=xs:string use=required )"), tree);
        DisplayDocumentFactory.save(d, true);
        // Canonical equality after saving over the same file also means the empty attributes shown
        // in the tree were not written out as empty XML attributes.
        assertEquals(original, schemaOf(Files.readString(Path.of(file))));
    }

    @Test
    void everyDocumentTypeOpensAndSaves() throws Exception {
        // The two multimodal classes end in DocumentDisplay rather than DisplayDocument, and the
        // simple names are compared exactly as written.
        Map<String, String> classes = Map.of("aui", "AuiDisplayDocument", "cui-desktop", "DesktopCuiDisplayDocument",
                "cui-mobile-large", "MobileLargeCuiDisplayDocument", "cui-mobile-small", "MobileSmallCuiDisplayDocument",
                "cui-multimodal-desktop", "MultimodalDesktopCuiDocumentDisplay", "cui-multimodal-mobile", "MultimodalMobileCuiDocumentDisplay",
                "cui-vocal", "VocalCuiDisplayDocument", "cui-distributed", "DistributedCuiDisplayDocument",
                "cui-gestural", "GesturalCuiDisplayDocument");
        for (Map.Entry<String, String> e : classes.entrySet()) {
            // Each type writes its own file; only the desktop type gets a position child.
            String file = write(e.getKey() + ".xml", doc(e.getKey(), e.getKey().equals("cui-desktop") ? "<position x=\"3\" y=\"4\"/>" : ""));
            DisplayDocument d = DisplayDocumentFactory.instantiate(file);
            assertEquals(e.getValue(), d.getClass().getSimpleName());
            String tree = shape(d.getDisplayTreeNodeRoot());
            assertTrue(tree.contains("Presentation<presentation>(name=P Grouping<grouping>(id=g "), tree);
            assertTrue(tree.contains("Activator<activator>(id=a "), tree);
            DisplayDocumentFactory.save(d, true);
            // Reopening the saved file must give the tree seen before saving, and the type key
            // names any failure.
            assertEquals(tree, shape(DisplayDocumentFactory.instantiate(file).getDisplayTreeNodeRoot()), e.getKey());
        }
    }

    @Test
    void saveIntoAMissingFolderFails() throws Exception {
        DisplayDocument d = DisplayDocumentFactory.instantiate(write("desktop.xml", doc("cui-desktop", "")));
        // Points the document at a folder that does not exist, so save has to throw rather than
        // create it.
        d.setFileName(dir.resolve("missing/desktop.xml").toString());
        assertThrows(Exception.class, () -> DisplayDocumentFactory.save(d, true));
    }

    @Test
    void gesturalSaveIntoAMissingFolderFails() {
        File f = dir.resolve("missing/gestural.xml").toFile();
        // The same holds when a gestural document saves directly to a File.
        assertThrows(Exception.class, () -> new GesturalCuiDisplayDocument().save(f, true));
    }

    @Test
    void missingGesturalFileFailsToOpen() {
        // Passing the type explicitly still fails on an absent file.
        assertThrows(Exception.class, () -> DisplayDocumentFactory.instantiate(dir.resolve("missing.xml").toString(), DisplayDocumentTypeEnum.GesturalCui));
    }

    @Test
    void generatedAuiOpensAsAuiDocument() throws Exception {
        // An interface generated from the weather service description is serialised, written and
        // reopened through normal detection.
        String file = write("generated.xml", WsModel.xml(WsModel.weather("weather.wsdl").generate()));
        DisplayDocument d = DisplayDocumentFactory.instantiate(file);
        assertInstanceOf(AuiDisplayDocument.class, d);
        DisplayTreeNode root = d.getDisplayTreeNodeRoot();
        // The generated data section holds a schema as its first child, as in hand-written
        // documents.
        assertEquals(nodeType.Schema, find(root, nodeType.DataType).getChildren().get(0).getDisplayType());
        assertEquals("Enter_city_presentation", attribute(find(root, nodeType.PresentationType), "name").getAttribute().getValue());
        assertNotNull(find(root, nodeType.ExternalFunctionType));
    }
}
