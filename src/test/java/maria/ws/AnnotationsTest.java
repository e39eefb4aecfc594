/*
 * Runs the AUI generator on task models bound to WSDL operations, after annotation trees have been
 * attached to their service nodes, and checks the interactors, handlers and conditions it emits.
 * node wraps a user object with children, and conversion maps an expression identifier to a
 * service node. mappings pairs a from node with a to node, and annotate wraps plain annotation
 * objects in Annotation nodes before attaching them. Generated interfaces are indexed by
 * interactor id through AuiGeneratorTest.byId, with ids such as P0_Enter_city.
 */
package maria.ws;

import static org.junit.jupiter.api.Assertions.*;

import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.BinaryOperationGroup;
import it.cnr.isti.giove.aui.BinaryOperationLiteral;
import it.cnr.isti.giove.aui.BoolOperatorValueType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.IfType;
import it.cnr.isti.giove.aui.InterfaceType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;
import it.cnr.isti.giove.aui.ValidationNotEmptyType;
import it.cnr.isti.giove.aui.ValidationRegexpType;
import it.cnr.isti.giove.aui.ValidationType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import maria.task.Taskd;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import maria.task.Taskd.TemporalOperator;
import maria.ws.AnnotationNode.NodeType;
import maria.ws.TaskOperationBinding.TaskFunction;
import org.junit.jupiter.api.Test;
import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeAction;
import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeRule;
import org.servface.servfaceannotationmodel.v1_2.annotations.DefaultValue;
import org.servface.servfaceannotationmodel.v1_2.annotations.Editable;
import org.servface.servfaceannotationmodel.v1_2.annotations.Enabled;
import org.servface.servfaceannotationmodel.v1_2.annotations.Enumeration;
import org.servface.servfaceannotationmodel.v1_2.annotations.Expression;
import org.servface.servfaceannotationmodel.v1_2.annotations.ExpressionType;
import org.servface.servfaceannotationmodel.v1_2.annotations.Format;
import org.servface.servfaceannotationmodel.v1_2.annotations.Hidden;
import org.servface.servfaceannotationmodel.v1_2.annotations.Mandatory;
import org.servface.servfaceannotationmodel.v1_2.annotations.Unit;
import org.servface.servfaceannotationmodel.v1_2.annotations.Validation;

/**
 * The jobs of the AUI generation guided by annotations on the services, each on a task model
 * bound to a WSDL operation and annotated here as a host annotating the service would.
 */
public class AnnotationsTest {

    /**
     * The data reference through which expressions read the entered days value.
     */
    static final String DAYS = "ns1_weather_WeatherPort_getWeather/input/days";

    static AnnotationNode node(NodeType type, Object userObject, AnnotationNode... children) {
        // The type name doubles as the label, and children are appended in argument order.
        AnnotationNode n = new AnnotationNode(type, type.name(), userObject);
        n.getChildren().addAll(Arrays.asList(children));
        return n;
    }

    /** A Conversion node mapping the identifier of an expression to a service node. */
    static AnnotationNode conversion(String identifier, ServiceNode target) {
        // The identifier sits in the Reference's attributes and the target in its user object,
        // under IdMappings under Conversion; conversion("d", days) lets d * 7 read the days input.
        AnnotationNode reference = node(NodeType.Reference, target);
        reference.getAttributes().add(identifier);
        return node(NodeType.Conversion, null, node(NodeType.IdMappings, null, reference));
    }

    static AnnotationNode mappings(String label, ServiceNode from, ServiceNode to) {
        // Unlike node, the label is given here, and the two mapping lists of a form completion
        // differ only by it.
        AnnotationNode n = new AnnotationNode(NodeType.ParameterMappings, label, null);
        n.getChildren().add(node(NodeType.ParameterMapping, null, node(NodeType.From, from), node(NodeType.To, to)));
        return n;
    }

    static void annotate(ServiceNode node, Object... servfaceAnnotations) {
        // Ready-made annotation nodes such as Units or rules are added as they are; any other
        // object becomes the user object of a new Annotation node.
        for (Object a : servfaceAnnotations)
            node.getAnnotations().add(a instanceof AnnotationNode ? (AnnotationNode) a : node(NodeType.Annotation, a));
    }

    static ServiceNode input(WsModel m, String name) {
        // Always reads the first binding's operation, so in the hotel model only listHotels inputs
        // resolve here.
        return WsModel.child(m.bindings.get(0).getOperation(), "input", name);
    }

    static Object first(List<Object> list) {
        return list.get(0);
    }

    /** The statements of the first handler of an event. */
    static List<Object> script(it.cnr.isti.giove.aui.ActivationEventType event, int handler) {
        // The handler index picks the handler, and its first script item is cast to a sequence
        // whose statements are returned.
        return ((SequenceType) first(event.getHandler().get(handler).getScriptOrChangeProperty())).getStatementGroup();
    }

    @Test
    public void enumerationDefaultAndFlagsShapeTheInteractor() throws Exception {
        WsModel m = WsModel.weather("weather.wsdl");
        // The enumeration turns the string city input into a single choice, and Editable false
        // appears as enabled false.
        annotate(input(m, "city"), new Enumeration(List.of("Pisa", "Rome")), new Editable(false));
        // Days is numeric, so it stays a numerical edit that carries the default value and both
        // flags.
        annotate(input(m, "days"), new DefaultValue("3"), new Enabled(false), new Hidden(true));
        Map<String, Object> ids = AuiGeneratorTest.byId(m.generate());

        SingleChoiceType city = (SingleChoiceType) ids.get("P0_Enter_city");
        assertEquals(List.of("Pisa", "Rome"), AuiGeneratorTest.values(city), "the enumeration turns a string into a single choice");
        assertEquals(Boolean.FALSE, city.isEnabled());
        NumericalEditFullType days = (NumericalEditFullType) ids.get("P0_Enter_days");
        assertEquals("3", days.getValue());
        assertEquals(Boolean.FALSE, days.isEnabled());
        assertEquals(Boolean.TRUE, days.isHidden());
        // An unannotated chooser has hidden left null, not false.
        assertNull(((SingleChoiceType) ids.get("P0_Choose_unit")).isHidden(), "an unannotated parameter keeps the defaults");
    }

    @Test
    public void unitConversionsGiveValueAndUnitChangeHandlers() throws Exception {
        WsModel m = WsModel.weather("weather.wsdl");
        ServiceNode days = input(m, "days");
        // The Unit holds two expressions over d, mapped by the conversion to the days input
        // itself; d * 7 becomes mul and d / 7 becomes div.
        annotate(days, node(NodeType.Units, null,
                node(NodeType.Unit, new Unit("weeks", new Expression("d * 7"), new Expression("d / 7")), conversion("d", days))));
        Map<String, Object> ids = AuiGeneratorTest.byId(m.generate());

        // Editing days runs an if that tests the unit chooser and stores the converted value in a
        // def_unit_val data reference.
        IfType valueChange = (IfType) first(script(((NumericalEditFullType) ids.get("P0_Enter_days")).getEvents().getValueChange(), 0));
        PropertyConditionGroup test = valueChange.getConditionGroup();
        // The condition compares the companion chooser P0_Enter_days_units with the unit name
        // weeks.
        assertEquals("P0_Enter_days_units", ((PropertyConditionLiteral) test.getConditionOrConditionGroup().get(0)).getInteractorId());
        assertEquals("weeks", ((PropertyConditionLiteral) test.getConditionOrConditionGroup().get(1)).getDataValue());
        List<Object> assign = valueChange.getThen().getOperation().getOperandOrOperandGroup();
        assertEquals("P0_Enter_days_def_unit_val", ((BinaryOperationLiteral) assign.get(0)).getDataReference());
        // The first expression becomes the mul group, whose first operand reads the entered value
        // through DAYS.
        BinaryOperationGroup formula = (BinaryOperationGroup) assign.get(1);
        assertEquals("mul", formula.getOperator());
        assertEquals(DAYS, ((BinaryOperationLiteral) formula.getOperandOrOperandGroup().get(0)).getDataReference(),
                "the from-conversion reads the entered value");

        SingleChoiceType units = (SingleChoiceType) ids.get("P0_Enter_days_units");
        // The chooser lists only the declared units, here weeks.
        assertEquals(List.of("weeks"), AuiGeneratorTest.values(units));
        // Changing the unit runs the second expression in reverse, writing the interactor from
        // def_unit_val divided.
        IfType unitChange = (IfType) first(script(units.getEvents().getSelectionChange(), 0));
        List<Object> back = unitChange.getThen().getOperation().getOperandOrOperandGroup();
        assertEquals("P0_Enter_days", ((BinaryOperationLiteral) back.get(0)).getInteractorId());
        BinaryOperationGroup divide = (BinaryOperationGroup) back.get(1);
        assertEquals("div", divide.getOperator());
        assertEquals("P0_Enter_days_def_unit_val", ((BinaryOperationLiteral) divide.getOperandOrOperandGroup().get(0)).getDataReference(),
                "the to-conversion reads the default-unit value");
    }

    @Test
    public void validationFormatAndMandatoryAreCheckedBeforeTheCall() throws Exception {
        WsModel m = WsModel.weather("weather.wsdl");
        // Each of the three annotations becomes one validation statement on the city interactor.
        annotate(input(m, "city"), new Validation(new Expression(ExpressionType.REGEX, "[A-Z][a-z]+")),
                new Format("[A-Za-z ]*"), new Mandatory());
        Map<String, Object> ids = AuiGeneratorTest.byId(m.generate());

        // The checks sit in the activation script of the activator in the next presentation, the
        // one that performs the call.
        List<Object> script = script(((ActivatorType) ids.get("P1_Get_weather_activator_1")).getEvents().getActivation(), 0);
        List<Object> checks = new ArrayList<Object>();
        // The first three statements follow the annotation order: validation, format, then
        // mandatory.
        for (int i = 0; i < 3; i++) {
            ValidationType v = (ValidationType) script.get(i);
            assertEquals("P0_Enter_city", v.getInteractorId());
            checks.add(first(v.getRegexpOrExternalFunctionOrPropertyCondition()));
        }
        assertEquals("[A-Z][a-z]+", ((ValidationRegexpType) checks.get(0)).getExpression());
        assertEquals("[A-Za-z ]*", ((ValidationRegexpType) checks.get(1)).getExpression());
        assertInstanceOf(ValidationNotEmptyType.class, checks.get(2));
        // The invoke is the last statement, so the checks run before the service call.
        assertInstanceOf(InvokeFunctionType.class, script.get(script.size() - 1), "the call comes after the checks");
    }

    @Test
    public void appearanceRuleChangesTheInteractorWhenItsConditionHolds() throws Exception {
        WsModel m = WsModel.weather("weather.wsdl");
        ServiceNode days = input(m, "days");
        // The rule d > 10 or not d >= 1, with d mapped to days, carries a single hide action.
        annotate(days, node(NodeType.Annotation, new AppearanceChangeRule(new Expression("d > 10 or not d >= 1")),
                conversion("d", days), node(NodeType.AppearanceChangeActionList, new AppearanceChangeAction("hide"))));
        Map<String, Object> ids = AuiGeneratorTest.byId(m.generate());

        IfType rule = (IfType) first(script(((NumericalEditFullType) ids.get("P0_Enter_days")).getEvents().getValueChange(), 0));
        // Precedence is kept: or at the top, gt as its first operand reading DAYS, and not
        // wrapping the second comparison.
        PropertyConditionGroup or = rule.getConditionGroup();
        assertEquals(BoolOperatorValueType.OR, or.getOperator());
        PropertyConditionGroup gt = (PropertyConditionGroup) or.getConditionOrConditionGroup().get(0);
        assertEquals(BoolOperatorValueType.GT, gt.getOperator());
        assertEquals(DAYS, ((PropertyConditionLiteral) gt.getConditionOrConditionGroup().get(0)).getDataReference());
        assertEquals(BoolOperatorValueType.NOT, ((PropertyConditionGroup) or.getConditionOrConditionGroup().get(1)).getOperator());
        // The hide action becomes a change of the hidden property to true on the annotated
        // interactor, inside the then sequence.
        ChangePropertyType hide = (ChangePropertyType) first(rule.getThen().getSequence().getStatementGroup());
        assertEquals("P0_Enter_days", hide.getInteractorId());
        assertEquals("hidden", hide.getPropertyName());
        assertEquals("true", hide.getPropertyValue());
    }

    /**
     * The hotel model: Start enables the concurrent entry of a zip code and a city, which enables
     * listing the hotels of the listHotels operation, showing them and choosing one to book.
     */
    static WsModel hotels() throws Exception {
        WsModel m = new WsModel();
        // conc and end are shorthands; end, Nothing, goes to the last child of each parent.
        TemporalOperator conc = TemporalOperator.Concurrency, end = TemporalOperator.Nothing;
        Taskd query = m.task("Query", TaskType.Abstraction, TaskCategory.None, TemporalOperator.EnablingInfo,
                m.task("Start", TaskType.Interaction, TaskCategory.Control, TemporalOperator.Enabling),
                m.task("Enter zip", TaskType.Interaction, TaskCategory.Edit, conc),
                m.task("Enter city", TaskType.Interaction, TaskCategory.Edit, end));
        // query is the first child of Hotels, so the whole Query subtree sits inside it.
        m.task("Hotels", TaskType.Abstraction, TaskCategory.None, end, query,
                m.task("List hotels", TaskType.System, TaskCategory.Visualize, conc),
                m.task("Show hotels", TaskType.System, TaskCategory.Visualize, conc),
                m.task("Choose hotel", TaskType.Interaction, TaskCategory.SingleChoice, end));
        // The first child of the loaded service is used as the port holding listHotels, book and
        // cityOfZip.
        ServiceNode port = WsModel.load("hotels.wsdl").getChildren().get(0);
        TaskOperationBinding list = new TaskOperationBinding(m.tasks.get("List hotels"), WsModel.child(port, "listHotels"));
        TaskOperationBinding book = new TaskOperationBinding(m.tasks.get("Choose hotel"), WsModel.child(port, "book"));
        // The list binding is added first, so bindings.get(0) and input() refer to listHotels.
        m.bindings.addAll(List.of(list, book));
        // Each bind ties a task to an input parameter by path: the two entries feed listHotels and
        // the choice feeds book.
        m.bind(list, "Enter zip", TaskFunction.Input, "input", "zip");
        m.bind(list, "Enter city", TaskFunction.Input, "input", "city");
        m.bind(book, "Choose hotel", TaskFunction.Input, "input", "hotelId");
        return m;
    }

    @Test
    public void formCompletionFillsTheFormFromTheCompletionOperation() throws Exception {
        WsModel m = hotels();
        // cityOfZip is reached through the parent of listHotels, so it must be on the same port.
        ServiceNode completion = WsModel.child(m.bindings.get(0).getOperation().getParent(), "cityOfZip");
        // Key mappings send the form's zip to the cityOfZip input, result mappings send its output
        // city to the city input, and the Reference names the operation to call.
        annotate(input(m, "zip"), node(NodeType.FormCompletion, null,
                mappings("Key mappings", input(m, "zip"), WsModel.child(completion, "input", "zip")),
                mappings("Result mappings", WsModel.child(completion, "output", "city"), input(m, "city")),
                node(NodeType.Reference, completion)));
        Map<String, Object> ids = AuiGeneratorTest.byId(m.generate());

        // Editing the zip runs a value change handler: the invoke comes first, then the fill.
        List<Object> script = script(((TextEditType) ids.get("P1_Enter_zip")).getEvents().getValueChange(), 0);
        InvokeFunctionType invoke = (InvokeFunctionType) script.get(0);
        assertEquals("input/zip", invoke.getParameter().get(0).getName());
        assertEquals("ui:P1_Enter_zip/value", invoke.getParameter().get(0).getDataRef(), "the key is read from the form");
        ChangePropertyType fill = (ChangePropertyType) script.get(1);
        assertEquals("P1_Enter_city", fill.getInteractorId());
        // The city field is filled from the completion operation's output path.
        assertEquals("ns1_hotels_HotelPort_cityOfZip/output/city", fill.getDataValue());
    }

    @Test
    public void pickFromListGroupingOrderAndSynchronousUpdate() throws Exception {
        WsModel m = hotels();
        TaskOperationBinding list = m.bindings.get(0);
        ServiceNode hotels = WsModel.child(list.getOperation(), "output", "hotels");
        // resolveType walks from the hotels output to its element hotel, then to the hotel's type
        // holding the fields.
        ServiceNode hotel = ServiceRepository.getServiceRepository().resolveType(hotels).getChildren().get(0);
        ServiceNode hotelType = ServiceRepository.getServiceRepository().resolveType(hotel);
        // The descriptors are discarded, so the test relies on the constructor to record each full
        // path from operation to field as an output of Show hotels.
        for (String field : new String[] {"id", "name", "stars"})
            new ParameterDescriptor(list, m.tasks.get("Show hotels"), TaskFunction.Output, new ArrayList<ServiceNode>(List.of(
                    list.getOperation(), WsModel.child(list.getOperation(), "output"), hotels, hotel, WsModel.child(hotelType, field))));
        // Grouping on the hotel element names name and stars, which are expected ahead of the
        // ungrouped id.
        annotate(hotel, node(NodeType.Grouping, null,
                node(NodeType.Reference, WsModel.child(hotelType, "name")), node(NodeType.Reference, WsModel.child(hotelType, "stars"))));
        // The pick from list relation ties book's hotelId input to the hotels list, so the choice
        // becomes part of the repeater.
        AnnotationNode pick = node(NodeType.SemanticDataTypeRelation, null, node(NodeType.Reference, hotels));
        pick.getAttributes().add("pick from list");
        annotate(WsModel.child(m.bindings.get(1).getOperation(), "input", "hotelId"), pick);
        // SynchronousUpdate on listHotels is expected to set continuous update, naming that
        // operation, on the results grouping.
        annotate(list.getOperation(), node(NodeType.SynchronousUpdate, null));
        InterfaceType aui = m.generate();
        Map<String, Object> ids = AuiGeneratorTest.byId(aui);

        RepeaterType repeater = (RepeaterType) ids.get("P2_Show_hotels_output_hotels_hotel");
        List<String> order = new ArrayList<String>();
        // The repeater is expected to hold only descriptions and the choice activator; any other
        // type fails the cast.
        for (Object o : repeater.getInteractorExpressGroup())
            order.add(o instanceof DescriptionType ? ((DescriptionType) o).getId() : ((ActivatorType) o).getId());
        assertEquals(List.of("P2_Show_hotels_name", "P2_Show_hotels_stars", "P2_Show_hotels_id", "P2_Choose_hotel"), order,
                "the grouping annotation puts name and stars first; the choice picks from the list it shows");
        GroupingType results = (GroupingType) ids.get("P2_Hotels");
        assertEquals(Boolean.TRUE, results.isContinuousUpdate());
        assertEquals("listHotels", results.getContinuousUpdateFunction());
        // The flag must also reach the serialised XML as continuous_update.
        assertTrue(WsModel.xml(aui).contains("continuous_update=\"true\""));
    }
}
