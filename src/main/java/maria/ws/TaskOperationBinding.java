package maria.ws;

import java.util.ArrayList;
import java.util.List;

import maria.task.Taskd;

/**
 * Binds a task, usually a system task, to the service operation it performs, with the
 * descriptors that bind the operation's parameters to the tasks that give or show them.
 * Bindings sort by the order of their tasks among the leaf tasks.
 */
public class TaskOperationBinding implements Comparable<TaskOperationBinding> {

    /**
     * What a task does with a bound parameter: gives it to the operation or shows its result.
     */
    public enum TaskFunction {
        Input, Output
    }

    private Taskd task;
    private ServiceNode operation;
    /**
     * Returned as is by getParameterDescriptors, so descriptors are added through that list. It
     * starts empty and is never replaced.
     */
    private List<ParameterDescriptor> parameterDescriptors = new ArrayList<ParameterDescriptor>();

    /**
     * @param task the task that performs the operation
     * @param operation the operation node
     */
    public TaskOperationBinding(Taskd task, ServiceNode operation) {
        this.task = task;
        this.operation = operation;
    }

    /**
     * @return the task that performs the operation
     */
    public Taskd getTask() {
        return task;
    }

    /**
     * @return the operation node
     */
    public ServiceNode getOperation() {
        return operation;
    }

    /**
     * @return the live list of parameter descriptors
     */
    public List<ParameterDescriptor> getParameterDescriptors() {
        return parameterDescriptors;
    }

    /**
     * Compares by the order of the bound tasks among the leaf tasks.
     */
    @Override
    public int compareTo(TaskOperationBinding o) {
        // Only the task order counts. Two bindings whose tasks share an order compare as 0, so a
        // sorted set keeps just one of them.
        return Integer.compare(task.getOrder(), o.task.getOrder());
    }
}
