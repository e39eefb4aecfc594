package maria.ws;

import it.cnr.isti.giove.aui.InterfaceType;
import java.io.File;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import maria.task.Simulator;
import maria.task.Taskd;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import maria.task.Taskd.TemporalOperator;

/**
 * Test helper: a task model with its presentation task sets, the bindings of its tasks to a
 * loaded service operation, and the AUI generated from them.
 */
public class WsModel {

    /** The tasks of the model, by name. */
    public final Map<String, Taskd> tasks = new LinkedHashMap<String, Taskd>();
    /** The bindings passed to the generator. */
    public final ArrayList<TaskOperationBinding> bindings = new ArrayList<TaskOperationBinding>();
    /** The root task, once built. */
    public Taskd root;

    /**
     * Adds a task to the model.
     * @param op the operator linking the task to its next sibling
     */
    public Taskd task(String name, TaskType category, TaskCategory type, TemporalOperator op, Taskd... children) {
        Taskd t = new Taskd(name, name, category, type);
        t.setTemporalOperator(op);
        for (Taskd c : children)
            t.addChild(c);
        // A second task with the same name replaces the first in this map, so later lookups by
        // name reach only the newer one.
        tasks.put(name, t);
        // Every call makes the new task the root. Children are built as arguments before their
        // parent, so the outermost call must come last, and any task added after it takes its
        // place.
        return root = t;
    }

    /**
     * @return a new simulator of the model with its presentation task sets calculated
     */
    public Simulator simulate() {
        // A fresh simulator is built from the current root on each call, so tasks or operators
        // changed since an earlier call are seen.
        Simulator s = new Simulator(root);
        s.calculatePTS();
        return s;
    }

    /**
     * Simulates the model and generates its AUI with the bindings, as a caller does.
     */
    public InterfaceType generate() {
        AuiGenerator generator = new AuiGenerator(simulate());
        generator.setBindings(bindings);
        return generator.generateAui();
    }

    /**
     * Loads a service description of the test resources into the repository.
     */
    public static ServiceNode load(String resource) throws URISyntaxException {
        // The resource is looked up relative to this class's package. A missing file makes
        // getResource return null, and toURI then throws a NullPointerException.
        return ServiceRepository.getServiceRepository().loadService(new File(WsModel.class.getResource(resource).toURI()));
    }

    /**
     * @return the descendant of the node reached through children with these names
     */
    public static ServiceNode child(ServiceNode node, String... names) {
        // Only the first child with a matching name is taken. A name no child matches leaves the
        // node where it is, and the next name is searched from there. With no names the node
        // itself comes back.
        for (String name : names)
            for (ServiceNode c : node.getChildren())
                if (c.getName().equals(name)) { node = c; break; }
        return node;
    }

    /**
     * Binds a parameter of the operation to a task.
     * @param path the names of the nodes from the operation down to the parameter
     */
    public ParameterDescriptor bind(TaskOperationBinding b, String task, TaskOperationBinding.TaskFunction function, String... path) {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow the
        // adds below. The list runs from the operation down to the parameter.
        List<ServiceNode> elements = new ArrayList<ServiceNode>(Arrays.asList(b.getOperation()));
        for (String name : path)
            elements.add(child(ServiceRepository.getServiceRepository().resolveType(elements.get(elements.size() - 1)), name));
        return new ParameterDescriptor(b, tasks.get(task), function, elements);
    }

    /**
     * The weather model: the user enters a city, days, a unit and whether to show alerts
     * (concurrently), then the system task "Get weather" calls the getWeather operation of the
     * service in the file, with those inputs bound, and visualizes its results.
     */
    public static WsModel weather(String resource) throws URISyntaxException {
        WsModel m = new WsModel();
        TemporalOperator conc = TemporalOperator.Concurrency;
        m.task("Query", TaskType.Abstraction, TaskCategory.None, TemporalOperator.EnablingInfo,
                m.task("Enter city", TaskType.Interaction, TaskCategory.Edit, conc),
                m.task("Enter days", TaskType.Interaction, TaskCategory.Edit, conc),
                m.task("Choose unit", TaskType.Interaction, TaskCategory.SingleChoice, conc),
                m.task("Alerts", TaskType.Interaction, TaskCategory.Edit, TemporalOperator.Nothing));
        // The Query group is root at this point and is kept before the outer call replaces it.
        Taskd query = m.root;
        m.task("Weather", TaskType.Abstraction, TaskCategory.None, TemporalOperator.Nothing, query,
                m.task("Get weather", TaskType.System, TaskCategory.Visualize, TemporalOperator.Nothing));
        ServiceNode service = load(resource);
        // getWeather is sought under the first child of the loaded service.
        TaskOperationBinding b = new TaskOperationBinding(m.tasks.get("Get weather"), child(service.getChildren().get(0), "getWeather"));
        m.bindings.add(b);
        String[][] inputs = {{"Enter city", "city"}, {"Enter days", "days"}, {"Choose unit", "unit"}, {"Alerts", "alerts"}};
        for (String[] in : inputs)
            m.bind(b, in[0], TaskOperationBinding.TaskFunction.Input, "input", in[1]);
        return m;
    }

    /**
     * @return the AUI as XML
     */
    public static String xml(InterfaceType aui) throws JAXBException {
        // The context path lists both packages, colon separated, so the uri.xs Schema held under
        // data is marshalled with the rest.
        Marshaller marshaller = JAXBContext.newInstance("it.cnr.isti.giove.aui:uri.xs").createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter out = new StringWriter();
        marshaller.marshal(aui, out);
        return out.toString();
    }
}
