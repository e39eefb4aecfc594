import it.cnr.isti.giove.aui.InterfaceType;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import maria.task.Simulator;
import maria.task.Taskd;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import maria.task.Taskd.TemporalOperator;
import maria.ui.document.display.DisplayDocument;
import maria.ui.document.display.DisplayDocumentFactory;
import maria.ui.document.display.DisplayTreeNode;
import maria.ws.AuiGenerator;
import maria.ws.ParameterDescriptor;
import maria.ws.ServiceNode;
import maria.ws.ServiceRepository;
import maria.ws.TaskOperationBinding;

/**
 * The library's jobs end to end: a task model is simulated and split into presentation task
 * sets, its system task is bound to an operation of books.wsdl, the abstract UI is generated and
 * written to target/example-aui.xml, and that file is opened again as a document tree.
 */
public class Example {

    /**
     * The parameter named category receives the TaskType and type receives the TaskCategory,
     * matching the Taskd constructor. The operator links the task to its next sibling, so the last
     * child takes Nothing. Children are appended in the order given.
     */
    static Taskd task(String name, TaskType category, TaskCategory type, TemporalOperator next, Taskd... children) {
        Taskd t = new Taskd(name, name, category, type);
        t.setTemporalOperator(next);
        for (Taskd c : children)
            t.addChild(c);
        return t;
    }

    /** The child of a service node with this name */
    static ServiceNode child(ServiceNode node, String name) {
        for (ServiceNode c : node.getChildren())
            if (c.getName().equals(name))
                return c;
        // Fails when no child has the name, so a WSDL without the operation or one of its
        // parameters stops the example here.
        throw new IllegalArgumentException(name);
    }

    /** Prints the element nodes of a tree down to a depth, attribute nodes left out */
    static void print(DisplayTreeNode node, String indent, int depth) {
        System.out.println(indent + node.getLabel());
        // A depth of 3 prints the root and three levels below it. Only attribute nodes have a
        // non-null attribute, so the test keeps element nodes.
        if (depth > 0)
            for (DisplayTreeNode c : node.getChildren())
                if (c.getAttribute() == null)
                    print(c, indent + "  ", depth - 1);
    }

    public static void main(String[] args) throws Exception {
        // 1. the task model: choose a shop, then enter title and year in any order, then find or cancel
        Taskd title = task("Enter title", TaskType.Interaction, TaskCategory.Edit, TemporalOperator.Concurrency);
        Taskd year = task("Enter year", TaskType.Interaction, TaskCategory.Edit, TemporalOperator.Enabling);
        Taskd find = task("Find books", TaskType.System, TaskCategory.Visualize, TemporalOperator.Choice);
        Taskd root = task("Buy book", TaskType.Abstraction, TaskCategory.None, TemporalOperator.Nothing,
                task("Choose shop", TaskType.Interaction, TaskCategory.SingleChoice, TemporalOperator.Enabling),
                task("Search", TaskType.Abstraction, TaskCategory.None, TemporalOperator.Nothing, title, year, find,
                        task("Cancel", TaskType.Interaction, TaskCategory.Control, TemporalOperator.Nothing)));
        Simulator simulator = new Simulator(root);
        System.out.println("Task model: " + simulator);
        simulator.startSimulation();
        System.out.println("Enabled: " + simulator.getCurrentState().getEnabledTasks());
        simulator.execute("Choose shop");
        System.out.println("After Choose shop: " + simulator.getCurrentState().getEnabledTasks());
        simulator.reset();
        simulator.calculatePTS();
        simulator.printPTS();

        // 2. the service, the binding of the system task and the abstract UI
        File dir = new File(args.length > 0 ? args[0] : "examples");
        ServiceNode service = ServiceRepository.getServiceRepository().loadService(new File(dir, "books.wsdl"));
        // The operation is looked up under the first child of the service node, so a service node
        // with no children throws here.
        ServiceNode operation = child(service.getChildren().get(0), "findBooks");
        TaskOperationBinding binding = new TaskOperationBinding(find, operation);
        ServiceNode input = child(operation, "input");
        // The path runs from the operation through the input node to the parameter node.
        new ParameterDescriptor(binding, title, TaskOperationBinding.TaskFunction.Input, Arrays.asList(operation, input, child(input, "title")));
        new ParameterDescriptor(binding, year, TaskOperationBinding.TaskFunction.Input, Arrays.asList(operation, input, child(input, "year")));
        AuiGenerator generator = new AuiGenerator(simulator);
        // List.of gives an immutable list, so the binding is copied into an ArrayList.
        generator.setBindings(new ArrayList<TaskOperationBinding>(List.of(binding)));
        InterfaceType aui = generator.generateAui();
        File out = new File("target", "example-aui.xml");
        // Marshalling to the file needs the directory. The result of mkdirs is ignored, so a
        // directory that already exists is fine.
        out.getParentFile().mkdirs();
        // The context path joins two packages with a colon: the AUI classes and uri.xs.
        Marshaller marshaller = JAXBContext.newInstance("it.cnr.isti.giove.aui:uri.xs").createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(aui, out);
        System.out.println("AUI written to " + out);

        // 3. the generated file opened as a document tree
        System.out.println("Document type: " + DisplayDocumentFactory.getDocumentType(out.getPath()));
        DisplayDocument document = DisplayDocumentFactory.instantiate(out.getPath());
        print(document.getDisplayTreeNodeRoot(), "", 3);
    }
}
