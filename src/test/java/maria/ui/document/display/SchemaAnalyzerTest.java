/*
 * Checks two things: the element descriptors SchemaAnalyzer builds for the generated gestural and
 * Xsd classes, and how edited string attributes in a tree are turned back into typed objects by
 * emitGenericObject. Descriptors are looked up by class name and document type. The find and
 * attribute helpers and the documents come from DisplayDocumentFactoryTest.
 */
package maria.ui.document.display;

import static maria.ui.document.display.DisplayDocumentFactoryTest.attribute;
import static maria.ui.document.display.DisplayDocumentFactoryTest.find;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.cnr.isti.giove.cui.gestural.BodyComplexGestureType;
import it.cnr.isti.giove.cui.gestural.FeatureChangeAcceptsType;
import it.cnr.isti.giove.cui.gestural.GroupingType;
import it.cnr.isti.giove.cui.gestural.InterfaceType;
import it.cnr.isti.giove.cui.gestural.SingleChoiceType;
import it.cnr.isti.giove.cui.gestural.ValidationLevelType;
import it.cnr.isti.giove.cui.gestural.ValidationType;
import maria.ui.document.display.DisplayTreeNode.nodeType;

public class SchemaAnalyzerTest {

    static ElementDescriptor descriptor(Class<?> c) {
        // The lookup is always for the gestural document type, keyed by the fully qualified class
        // name.
        return SchemaAnalyzer.getSchemaAnalyzer().getElementDescriptor(c.getName(), DisplayDocumentTypeEnum.GesturalCui);
    }

    static String names(ElementDescriptor d) {
        // Prints attribute names, a bar, then each child item's accepted tag names; an item
        // accepting several tags prints as [script, change_property].
        return d.getAttributes().stream().map(AttributeDescriptor::getName).collect(Collectors.joining(" ")) + " | "
                + d.getChildElements().stream().map(i -> i.getNames().toString()).collect(Collectors.joining(" "));
    }

    @Test
    void descriptorsFollowTheSchemaWithBaseFirst() throws Exception {
        SchemaAnalyzer analyzer = SchemaAnalyzer.getSchemaAnalyzer();
        analyzer.analyzeSchema("it.cnr.isti.giove.cui.gestural");
        // Analysing the same package twice must not duplicate attributes or child items, which the
        // exact strings below would expose.
        analyzer.analyzeSchema("it.cnr.isti.giove.cui.gestural");
        assertEquals("type schemaVersion | [data] [presentation] [external_functions]", names(descriptor(InterfaceType.class)));
        assertEquals(" | [schema]", names(descriptor(it.cnr.isti.giove.cui.gestural.DataType.class)));
        // The exact attribute order is asserted, so the descriptor must list attributes in a
        // stable order.
        assertEquals("id dataReference hidden enabled focus continuousUpdate continuousUpdateFunction | [events] [feature_change_accepts]",
                names(descriptor(BodyComplexGestureType.class)));
        assertEquals("feature | [script, change_property]", names(descriptor(FeatureChangeAcceptsType.class)));
        // A grouping's first child item accepts any of twelve tags, and their order is asserted
        // too.
        List<String> group = descriptor(GroupingType.class).getChildElements().get(0).getNames();
        assertEquals(List.of("grouping", "repeater", "activator", "navigator", "single_choice", "multiple_choice", "text_edit",
                "numerical_edit_full", "description", "feedback", "alarm", "body_complex_gesture"), group);
        // Lookups also answer for a plain Java type and for the Xsd document type.
        assertNotNull(analyzer.getElementDescriptor("java.lang.String", DisplayDocumentTypeEnum.GesturalCui));
        assertNotNull(analyzer.getElementDescriptor("uri.xs.Schema", DisplayDocumentTypeEnum.Xsd));
    }

    @Test
    void editedAttributesAreReadBackInTheirTypes(@TempDir Path dir) throws Exception {
        DisplayDocument d = DisplayDocumentFactory.instantiate(DisplayDocumentFactoryTest.GESTURAL);
        DisplayTreeNode root = d.getDisplayTreeNodeRoot();
        // Boolean, integer and enum attributes are all set as strings; the emitted object must
        // hold each in its Java type.
        attribute(find(root, nodeType.GroupingType), "hidden").getAttribute().setValue("true");
        attribute(find(root, nodeType.SingleChoiceType), "cardinality").getAttribute().setValue("3");
        attribute(find(root, nodeType.ValidationType), "level").getAttribute().setValue("ERROR");
        InterfaceType cui = (InterfaceType) d.emitGenericObject(root);
        GroupingType grouping = cui.getPresentation().get(0).getGrouping();
        assertEquals(Boolean.TRUE, grouping.isHidden());
        // Index 2 of the interactor list is the single choice and index 1 the gesture, following
        // the sample's order.
        SingleChoiceType choice = (SingleChoiceType) grouping.getInteractorExpressGroup().get(2);
        assertEquals(BigInteger.valueOf(3), choice.getCardinality());
        BodyComplexGestureType gesture = (BodyComplexGestureType) grouping.getInteractorExpressGroup().get(1);
        Object script = gesture.getFeatureChangeAccepts().get(0).getScriptOrChangeProperty().get(0);
        // The first handler's script is a sequence whose first statement is the validation.
        ValidationType validation = (ValidationType) ((it.cnr.isti.giove.cui.gestural.SequenceType) script).getStatementGroup().get(0);
        assertEquals(ValidationLevelType.ERROR, validation.getLevel());

        // The desktop check covers an Integer coordinate, where cardinality above was a
        // BigInteger.
        String desktop = Files.writeString(dir.resolve("d.xml"), DisplayDocumentFactoryTest.doc("cui-desktop", "<position x=\"3\" y=\"4\"/>")).toString();
        DisplayDocument dd = DisplayDocumentFactory.instantiate(desktop);
        attribute(find(dd.getDisplayTreeNodeRoot(), nodeType.Point2DType), "x").getAttribute().setValue("7");
        it.cnr.isti.giove.cui.desktop.InterfaceType dcui = (it.cnr.isti.giove.cui.desktop.InterfaceType) dd.emitGenericObject(dd.getDisplayTreeNodeRoot());
        assertEquals(Integer.valueOf(7), dcui.getPresentation().get(0).getGrouping().getPosition().getX());
    }

    @Test
    void listItemTakesTheMostSpecificElement() throws Exception {
        DisplayDocument d = DisplayDocumentFactory.instantiate(DisplayDocumentFactoryTest.GESTURAL);
        DisplayTreeNode root = d.getDisplayTreeNodeRoot();
        // When a child item accepts several tags, each node keeps the tag of its own class rather
        // than the item's first name.
        assertEquals("body_complex_gesture", find(root, nodeType.BodyComplexGestureType).getTag());
        assertEquals("single_choice", find(root, nodeType.SingleChoiceType).getTag());
        assertEquals("repeater", find(root, nodeType.RepeaterType).getTag());
        assertEquals("feature_change_accepts", find(root, nodeType.FeatureChangeAcceptsType).getTag());
        String xml = d.toString();
        // Serialisation writes those same tags back.
        assertTrue(xml.contains("<body_complex_gesture id=\"wave\">") && xml.contains("<repeater generic_element_alias=\"row\" id=\"rows\"/>"), xml);
    }
}
