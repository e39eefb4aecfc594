package maria.ws;

import java.util.List;

import maria.task.Taskd;

/**
 * Binds one parameter of a bound operation to the task that gives it (input) or shows it
 * (output). The parameter is given by the path of service nodes from the operation down to it;
 * a conditional descriptor also states the value the parameter is compared with.
 */
public class ParameterDescriptor {

    /**
     * The comparison of a conditional descriptor.
     */
    public enum Operator {
        Equals, GreaterThan, LessThan
    }

    private TaskOperationBinding father;
    private Taskd task;
    private TaskOperationBinding.TaskFunction taskFunction;
    private List<ServiceNode> elements;
    private boolean conditional;
    /**
     * Equals until a conditional constructor sets another comparison; it is ignored while
     * conditional is false.
     */
    private Operator operator = Operator.Equals;
    private String value;
    /**
     * -1 until setGroupingIndex is called.
     */
    private int groupingIndex = -1;

    /**
     * Creates the descriptor and adds it to the binding's descriptors.
     * @param father the binding of the operation
     * @param task the task that gives or shows the parameter
     * @param taskFunction Input if the task gives the parameter, Output if it shows it
     * @param elements the nodes from the operation (first) down to the parameter (last)
     */
    public ParameterDescriptor(TaskOperationBinding father, Taskd task, TaskOperationBinding.TaskFunction taskFunction, List<ServiceNode> elements) {
        this.father = father;
        this.task = task;
        this.taskFunction = taskFunction;
        this.elements = elements;
        // Creating a descriptor registers it with its binding, so every construction adds one more
        // entry. The father must not be null.
        father.getParameterDescriptors().add(this);
    }

    /**
     * Creates a conditional descriptor: the parameter is compared with a value, and the binding
     * acts only when the comparison holds.
     * @param operator the comparison
     * @param value the value the parameter is compared with
     */
    public ParameterDescriptor(TaskOperationBinding father, Taskd task, TaskOperationBinding.TaskFunction taskFunction, List<ServiceNode> elements, Operator operator, String value) {
        // The descriptor is registered once, by the delegated constructor, before the conditional
        // fields are set.
        this(father, task, taskFunction, elements);
        this.conditional = true;
        this.operator = operator;
        this.value = value;
    }

    /**
     * @return the binding of the operation
     */
    public TaskOperationBinding getFather() {
        return father;
    }

    /**
     * @return the task that gives or shows the parameter
     */
    public Taskd getTask() {
        return task;
    }

    /**
     * @return Input if the task gives the parameter, Output if it shows it
     */
    public TaskOperationBinding.TaskFunction getTaskFunction() {
        return taskFunction;
    }

    /**
     * @return the path of the parameter below the operation, the names of the elements after the
     * first joined by "/", such as "input/city"
     */
    public String getPath() {
        StringBuilder path = new StringBuilder();
        // Starts at 1 to leave out the operation node. For [op, input, city] the result is
        // "input/city"; a list of one node gives "".
        for (int i = 1; i < elements.size(); i++) {
            if (i > 1) path.append("/");
            path.append(elements.get(i).getName());
        }
        return path.toString();
    }

    /**
     * @return the nodes from the operation (first) down to the parameter (last)
     */
    public List<ServiceNode> getElements() {
        return elements;
    }

    /**
     * @return the parameter node, the last element
     */
    public ServiceNode getParameterElement() {
        // An empty element list throws IndexOutOfBoundsException.
        return elements.get(elements.size() - 1);
    }

    /**
     * @return true if the parameter is compared with a value
     */
    public boolean getConditional() {
        return conditional;
    }

    /**
     * @return the comparison of a conditional descriptor
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * @return the value the parameter is compared with
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the position of the parameter in the ordered grouping of its father, -1 if unknown
     */
    public int getGroupingIndex() {
        return groupingIndex;
    }

    /**
     * @param groupingIndex the position of the parameter in the ordered grouping of its father
     */
    public void setGroupingIndex(int groupingIndex) {
        this.groupingIndex = groupingIndex;
    }
}
