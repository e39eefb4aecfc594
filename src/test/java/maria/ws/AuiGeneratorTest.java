/*
 * Builds small task models through WsModel, runs the AUI generator on them and checks the
 * presentations, groupings, interactors, connections, data schema and external functions it
 * produces. Each model is built bottom-up, so children exist before their parent and the last task
 * built becomes the root the simulator starts from. The static helpers flatten every
 * presentation's grouping tree into a map keyed by element id, so the assertions can look
 * interactors up by their expected ids, such as P1_Card. Ids take the form P, the index of the
 * presentation counted from 0, an underscore and the task name.
 */
package maria.ws;

import static org.junit.jupiter.api.Assertions.*;

import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.ConditionalConnType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.ElementaryConnType;
import it.cnr.isti.giove.aui.ExternalFunctionEnum;
import it.cnr.isti.giove.aui.ExternalFunctionType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.InterfaceType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.PresentationType;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TargetType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import maria.task.ConditionRule;
import maria.task.RuleGroup;
import maria.task.Taskd;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import maria.task.Taskd.TemporalOperator;
import org.junit.jupiter.api.Test;
import uri.xs.Attribute;
import uri.xs.ComplexType;
import uri.xs.Element;
import uri.xs.Schema;

/**
 * The jobs of the AUI generator, each on a task model built here, and the rules they rest on.
 */
public class AuiGeneratorTest {

    /**
     * EN makes a task enable its next sibling; END (Nothing) goes on the last child, which has no
     * sibling to link to.
     */
    static final TemporalOperator EN = TemporalOperator.Enabling, END = TemporalOperator.Nothing;

    /**
     * Kind enables a choice between Card then Pay and Cash then Done; Card and Cash have
     * preconditions on "type" that can hold together, so they share a set.
     */
    static WsModel payment(TaskCategory kindType) {
        // The parameter sets only the category of Kind, so one model can make Kind an activator
        // (Control) or a single choice whose value the conditional targets can test.
        WsModel m = new WsModel();
        // Children are built first as arguments, so each call below needs them already made; R is
        // built last and becomes the model's root.
        Taskd kind = m.task("Kind", TaskType.Interaction, kindType, EN);
        Taskd s = m.task("S", TaskType.Abstraction, TaskCategory.None, TemporalOperator.Choice,
                m.task("Card", TaskType.Interaction, TaskCategory.Edit, EN), m.task("Pay", TaskType.Interaction, TaskCategory.Control, END));
        Taskd t = m.task("T", TaskType.Abstraction, TaskCategory.None, END,
                m.task("Cash", TaskType.Interaction, TaskCategory.Edit, EN), m.task("Done", TaskType.Interaction, TaskCategory.Control, END));
        m.task("R", TaskType.Abstraction, TaskCategory.None, END, kind, m.task("CH", TaskType.Abstraction, TaskCategory.None, END, s, t));
        // With type equal to "card", Card's rule (eq card) and Cash's rule (neq cash) both hold,
        // so the two can be enabled together.
        m.tasks.get("Card").setPrecondition(rule(ConditionRule.Operator.eq, "card"));
        m.tasks.get("Cash").setPrecondition(rule(ConditionRule.Operator.neq, "cash"));
        return m;
    }

    /**
     * Wraps one condition on the variable "type" in a group, the form a precondition takes.
     */
    static RuleGroup rule(ConditionRule.Operator op, String value) {
        RuleGroup g = new RuleGroup();
        g.add(new ConditionRule("type", op, value));
        return g;
    }

    /** The interactors and groupings of the AUI by id. */
    static Map<String, Object> byId(InterfaceType aui) {
        // A LinkedHashMap keeps the order of a depth-first walk; an id met twice keeps the last
        // element put under it.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (PresentationType p : aui.getPresentation())
            collect(p.getGrouping(), map);
        return map;
    }

    static void collect(Object o, Map<String, Object> map) {
        try {
            // Reads the id reflectively so any generated type with a getId method can be keyed; a
            // type without one fails the test through the AssertionError.
            map.put((String) o.getClass().getMethod("getId").invoke(o), o);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        // Only groupings have children, so the walk stops at every other interactor.
        if (o instanceof GroupingType)
            for (Object c : ((GroupingType) o).getInteractorExpressGroup())
                collect(c, map);
    }

    static String kinds(Map<String, Object> map, String... ids) {
        List<String> kinds = new ArrayList<String>();
        for (String id : ids)
            kinds.add(map.containsKey(id) ? map.get(id).getClass().getSimpleName() : null);
        // Joins the simple class names with single spaces in the order of the ids asked for.
        return String.join(" ", kinds);
    }

    static List<String> values(SingleChoiceType single) {
        List<String> values = new ArrayList<String>();
        for (Object c : single.getChoiceElement())
            values.add(((ChoiceElementType) c).getValue());
        return values;
    }

    /**
     * Returns null when no presentation has that name, so a caller chaining on the result fails
     * with a NullPointerException rather than a clear assertion.
     */
    static PresentationType presentation(InterfaceType aui, String name) {
        for (PresentationType p : aui.getPresentation())
            if (p.getName().equals(name)) return p;
        return null;
    }

    @Test
    public void noServicesGivesPresentationsInteractorsAndConnections() throws Exception {
        // With no bindings, only the task model shapes the AUI; Kind is a Control task here, so it
        // becomes an activator.
        InterfaceType aui = new AuiGenerator(payment(TaskCategory.Control).simulate()).generateAui();
        List<String> names = new ArrayList<String>();
        for (PresentationType p : aui.getPresentation())
            names.add(p.getName());
        // Card and Cash share one presentation, named after Card, so T adds no presentation of its
        // own and only four remain.
        assertEquals(List.of("Kind_presentation", "Card_presentation", "Pay_presentation", "Done_presentation"), names);

        GroupingType root = presentation(aui, "Card_presentation").getGrouping();
        // The shared set is the second presentation, so its root grouping for R carries the prefix
        // P1.
        assertEquals("P1_R", root.getId());
        GroupingType s = (GroupingType) root.getInteractorExpressGroup().get(0);
        assertEquals("P1_S", s.getId(), "a grouping per task of the hierarchy");
        Map<String, Object> ids = byId(aui);
        // Card and Cash are Edit tasks, so they give text edits; each is followed by a navigator
        // named Go_to plus the presentation its Enabling leads to.
        assertEquals("ActivatorType TextEditType NavigatorType TextEditType NavigatorType ActivatorType",
                kinds(ids, "P0_Kind", "P1_Card", "P1_Go_to_Pay_presentation", "P1_Cash", "P1_Go_to_Done_presentation", "P3_Done"));
        assertTrue(s.getInteractorExpressGroup().contains(ids.get("P1_Go_to_Pay_presentation")), "the navigator sits beside the task that enables the next set");

        // The first connection runs from Card's navigator to Pay, the second from Cash's navigator
        // to Done.
        List<Object> conns = presentation(aui, "Card_presentation").getConnections().getElementaryConnOrComplexConnOrConditionalConn();
        ElementaryConnType toPay = (ElementaryConnType) conns.get(0);
        assertEquals("P1_Go_to_Pay_presentation", toPay.getInteractorId());
        assertEquals("Pay_presentation", toPay.getPresentationName());
        assertEquals("Done_presentation", ((ElementaryConnType) conns.get(1)).getPresentationName());

        ConditionalConnType conditional = (ConditionalConnType) presentation(aui, "Kind_presentation").getConnections().getElementaryConnOrComplexConnOrConditionalConn().get(0);
        assertEquals("P0_Kind", conditional.getInteractorId(), "the precondition turns the elementary connection into a conditional one");
        assertEquals("Card_presentation", conditional.getTarget().get(0).getPresentationToLoad());
        // Marshalling checks that the conditional connection is written with the interactor_id
        // attribute in the XML.
        assertTrue(WsModel.xml(aui).contains("<conditional_conn interactor_id=\"P0_Kind\">"));
    }

    /**
     * Checks the AUI of the weather model bound to a service: data schema, external function,
     * interactors by simple type, and the activator that calls the service.
     */
    static void assertWeatherAui(InterfaceType aui, String call, String reference, String output, String outputType) throws Exception {
        // The data part holds a whole XML schema; its first type describes the call, and the first
        // element of that type's sequence wraps the inputs, led by city.
        Schema schema = (Schema) aui.getData().getAny();
        ComplexType callData = (ComplexType) schema.getSimpleTypeOrComplexTypeOrElement().get(0);
        assertEquals(call, callData.getName());
        Element in = (Element) callData.getSequence().getElementOrGroupOrChoice().get(0);
        assertEquals("city", ((Element) in.getComplexType().getSequence().getElementOrGroupOrChoice().get(0)).getName());

        ExternalFunctionType f = aui.getExternalFunctions().get(0).getFunction().get(0);
        assertEquals(ExternalFunctionEnum.WEB_SERVICE, f.getType());
        // The function name is the call type's name without its first four characters, e.g.
        // ns1_weather_WeatherPort_getWeather gives weather_WeatherPort_getWeather.
        assertEquals(call.substring(4), f.getName());
        assertEquals(reference, f.getReference());
        List<String> inputs = new ArrayList<String>();
        for (ExternalFunctionType.Input i : f.getInput())
            inputs.add(i.getName() + ":" + i.getType());
        // The inputs keep the operation's order, each with its XML Schema built-in type.
        assertEquals(List.of("city:xs:string", "days:xs:int", "unit:xs:string", "alerts:xs:boolean"), inputs);
        assertEquals(output + ":" + outputType, f.getOutput().get(0).getName() + ":" + f.getOutput().get(0).getType());

        Map<String, Object> ids = byId(aui);
        // Enter days is an Edit task but becomes a numerical edit because days is an int, and
        // Alerts, also Edit, becomes a single choice because alerts is a boolean.
        assertEquals("TextEditType NumericalEditFullType SingleChoiceType SingleChoiceType",
                kinds(ids, "P0_Enter_city", "P0_Enter_days", "P0_Choose_unit", "P0_Alerts"));
        assertEquals("data:" + call + "/input/days", ((it.cnr.isti.giove.aui.NumericalEditFullType) ids.get("P0_Enter_days")).getDataReference());
        assertEquals(List.of("C", "F"), values((SingleChoiceType) ids.get("P0_Choose_unit")));
        // A boolean input offers exactly true then false.
        assertEquals(List.of("true", "false"), values((SingleChoiceType) ids.get("P0_Alerts")));

        // Get weather follows the query's EnablingInfo, so its activator sits in the second
        // presentation, P1.
        ActivatorType act = (ActivatorType) ids.get("P1_Get_weather_activator_1");
        // The first handler statement is a sequence that copies the inputs into the call data and
        // then invokes the function.
        List<Object> script = ((SequenceType) act.getEvents().getActivation().getHandler().get(0).getScriptOrChangeProperty().get(0)).getStatementGroup();
        ChangePropertyType city = (ChangePropertyType) script.get(0);
        assertEquals("ui:P0_Enter_city/value", city.getDataValue());
        assertEquals(call + "/input/city", city.getDataReference());
        // Four change-property statements, one for each of city, days, unit and alerts, come first
        // at positions 0 to 3, so the invoke is at position 4.
        InvokeFunctionType invoke = (InvokeFunctionType) script.get(4);
        assertEquals(f.getName(), invoke.getName());
        assertEquals(call + "/input/city", invoke.getParameter().get(0).getDataRef());
        assertEquals(call + "/output/" + output, invoke.getResult().get(0).getDataRef());
        // Get weather is a Visualize task, so each field of the result, such as temperature, gets
        // a description reading it from the output.
        assertEquals("data:" + call + "/output/" + output + "/temperature",
                ((DescriptionType) ids.get("P1_Get_weather_temperature")).getDataReference(), "the visualized result");
        assertTrue(WsModel.xml(aui).contains("<invoke_function name=\"" + f.getName() + "\""));
    }

    @Test
    public void systemTaskBoundToWsdlOperation() throws Exception {
        InterfaceType aui = WsModel.weather("weather.wsdl").generate();
        // For a WSDL operation the reference is the file, the port and the operation joined by
        // slashes.
        assertWeatherAui(aui, "ns1_weather_WeatherPort_getWeather", "weather.wsdl/WeatherPort/getWeather", "forecast", "ns1_Forecast");
        // The second schema type is the operation's result type, copied under a prefixed name.
        ComplexType forecast = (ComplexType) ((Schema) aui.getData().getAny()).getSimpleTypeOrComplexTypeOrElement().get(1);
        assertEquals("ns1_Forecast", forecast.getName());
        List<String> fields = new ArrayList<String>();
        for (Object o : forecast.getSequence().getElementOrGroupOrChoice())
            fields.add(((Element) o).getName() + ":" + ((Element) o).getType());
        for (Attribute a : forecast.getAttribute())
            fields.add("@" + a.getName() + ":" + a.getType());
        // Elements are listed before attributes; unit and @scale, typed by the simple type Unit,
        // show xs:string, the base of that type.
        assertEquals(List.of("temperature:xs:float", "sky:xs:string", "unit:xs:string", "@station:xs:string", "@scale:xs:string"), fields,
                "a field or attribute typed by the simple type Unit gets its built-in base");
        ServiceRepository repo = ServiceRepository.getServiceRepository();
        // Looks up the repository's own Forecast type in the weather namespace to compare it with
        // the renamed copy.
        ServiceNode original = repo.searchDataType("Forecast", repo.searchDataTypeList(repo.getNamespace("http://example.org/weather")));
        assertEquals("Forecast", ((ComplexType) original.getContent()).getName(), "the copy in the AUI leaves the repository's type as it is");
    }

    @Test
    public void systemTaskBoundToWadlMethod() throws Exception {
        InterfaceType aui = WsModel.weather("forecast.wadl").generate();
        // For a WADL method the reference is the resource URL, and the call name is built from the
        // resource and the method.
        assertWeatherAui(aui, "ns1_forecast_forecast_getWeather", "http://example.org/forecast/forecast", "forecast", "ns1_forecast");
        // The WADL result is a top-level element in the schema rather than a complex type.
        assertEquals("ns1_forecast", ((Element) ((Schema) aui.getData().getAny()).getSimpleTypeOrComplexTypeOrElement().get(1)).getName());
    }

    @Test
    public void interactorPerTaskType() {
        // Every child but the last is linked by Concurrency, so all of them share one presentation
        // and their ids start with P0.
        WsModel m = new WsModel();
        TemporalOperator c = TemporalOperator.Concurrency;
        m.task("R", TaskType.Abstraction, TaskCategory.None, END,
                m.task("Edit", TaskType.Interaction, TaskCategory.Edit, c),
                m.task("One", TaskType.Interaction, TaskCategory.SingleChoice, c),
                m.task("Many", TaskType.Interaction, TaskCategory.MultipleChoice, c),
                m.task("Go", TaskType.Interaction, TaskCategory.Control, c),
                m.task("Watch", TaskType.Interaction, TaskCategory.Monitoring, c),
                m.task("Show", TaskType.System, TaskCategory.Visualize, c),
                m.task("Saved", TaskType.System, TaskCategory.Feedback, c),
                m.task("Low", TaskType.System, TaskCategory.GeneratingAlert, END));
        Map<String, Object> ids = byId(m.generate());
        // Monitoring and Visualize both give a description, whereas Feedback and GeneratingAlert
        // each give their own interactor type.
        assertEquals("TextEditType SingleChoiceType MultipleChoiceType ActivatorType DescriptionType DescriptionType FeedbackType AlarmType",
                kinds(ids, "P0_Edit", "P0_One", "P0_Many", "P0_Go", "P0_Watch", "P0_Show", "P0_Saved", "P0_Low"));
    }

    @Test
    public void conditionalConnectionTargetsTheSetAfterEachPreconditionTask() throws Exception {
        WsModel m = payment(TaskCategory.SingleChoice);
        // The choice reads its values from a service, so the targets can test the chosen value.
        TaskOperationBinding b = new TaskOperationBinding(new Taskd("Get", "Get", TaskType.System, TaskCategory.None),
                WsModel.child(WsModel.load("weather.wsdl"), "WeatherPort", "getWeather"));
        m.bindings.add(b);
        m.bind(b, "Kind", TaskOperationBinding.TaskFunction.Input, "input", "unit");
        ConditionalConnType conditional = (ConditionalConnType) presentation(m.generate(), "Kind_presentation").getConnections()
                .getElementaryConnOrComplexConnOrConditionalConn().get(0);
        List<String> targets = new ArrayList<String>();
        // Concatenation writes a null data value as "null"; a target whose condition is missing
        // would throw here.
        for (TargetType t : conditional.getTarget())
            targets.add(t.getPresentationToLoad() + "=" + t.getCondition().getDataValue());
        // The first target loads the shared set itself; the next two lead to the sets after Card
        // and Cash, and only Card's eq rule gives a value to test, "card".
        assertEquals(List.of("Card_presentation=null", "Pay_presentation=card", "Done_presentation=null"), targets,
                "Card and Cash share a set, and each leads to its own");
    }

    @Test
    public void outputBoundBelowItsPartGetsTheFullPath() throws Exception {
        WsModel m = WsModel.weather("weather.wsdl");
        // Top becomes the new root over Weather, with a Monitoring task Temperature after it.
        m.task("Top", TaskType.Abstraction, TaskCategory.None, END, m.tasks.get("Weather"),
                m.task("Temperature", TaskType.Interaction, TaskCategory.Monitoring, END));
        // EnablingInfo moves Temperature into a third presentation, which is why its id starts
        // with P2.
        m.tasks.get("Weather").setTemporalOperator(TemporalOperator.EnablingInfo);
        // The path reaches one field below the output part, and the descriptor joins the names
        // with slashes.
        ParameterDescriptor d = m.bind(m.bindings.get(0), "Temperature", TaskOperationBinding.TaskFunction.Output, "output", "forecast", "temperature");
        assertEquals("output/forecast/temperature", d.getPath());
        Map<String, Object> ids = byId(m.generate());
        DescriptionType shown = (DescriptionType) ids.get("P2_Temperature");
        assertEquals("data:ns1_weather_WeatherPort_getWeather/output/forecast/temperature", shown.getDataReference());
    }

    @Test
    public void inputListIsEditedThroughAChoiceOfItsElements() throws Exception {
        // The same check runs twice, binding the edit to the list hotels and then to its item
        // hotel.
        for (String[] path : new String[][] {{"input", "hotels"}, {"input", "hotels", "hotel"}}) {
            WsModel m = new WsModel();
            m.task("R", TaskType.Abstraction, TaskCategory.None, END,
                    m.task("Edit", TaskType.Interaction, TaskCategory.Edit, EN), m.task("Save", TaskType.System, TaskCategory.None, END));
            TaskOperationBinding b = new TaskOperationBinding(m.tasks.get("Save"), WsModel.child(WsModel.load("hotels.wsdl").getChildren().get(0), "saveHotels"));
            m.bindings.add(b);
            m.bind(b, "Edit", TaskOperationBinding.TaskFunction.Input, path);
            InterfaceType aui = m.generate();
            // Binding the list gives the id prefix P0_Edit_hotel, while binding its item gives
            // P0_Edit_, so the element ids there hold a double underscore.
            String list = path.length == 2 ? "P0_Edit_hotel" : "P0_Edit_";
            SingleChoiceType elements = (SingleChoiceType) byId(aui).get(list + "_elements");
            // The choice offers _new_ for adding an element, then item/id for picking an existing
            // one.
            assertEquals(List.of("_new_", "item/id"), values(elements), "the user picks an element of " + String.join("/", path) + " or a new one");
            assertEquals("ActivatorType ActivatorType", kinds(byId(aui), list + "_save", list + "_remove"));

            // The second schema type is the hotel list; the element at position 1 of its sequence
            // comes from an element reference in the service.
            ComplexType hotelList = (ComplexType) ((Schema) aui.getData().getAny()).getSimpleTypeOrComplexTypeOrElement().get(1);
            Element note = (Element) hotelList.getSequence().getElementOrGroupOrChoice().get(1);
            assertEquals("note", note.getName(), "a referenced element is copied under its local name");
        }
    }

    @Test
    public void wadlRequestWithoutElementIsNamedResult() throws Exception {
        WsModel m = new WsModel();
        m.task("Report", TaskType.System, TaskCategory.None, END);
        // The report method sits under the first resource of the WADL file, and its request
        // declares no element.
        ServiceNode report = WsModel.child(WsModel.load("forecast.wadl").getChildren().get(0), "report");
        m.bindings.add(new TaskOperationBinding(m.tasks.get("Report"), report));
        ExternalFunctionType.Input in = m.generate().getExternalFunctions().get(0).getFunction().get(0).getInput().get(0);
        // Without a request element, the single input is named result and typed as a string.
        assertEquals("result:xs:string", in.getName() + ":" + in.getType());
    }
}
