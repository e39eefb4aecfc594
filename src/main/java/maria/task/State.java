package maria.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The expressions of a simulation and a snapshot of their execution states.
 */
public class State {
	private List<SimpleTaskExpression> leafExpressions = new ArrayList<SimpleTaskExpression>();
	private List<ComplexTaskExpression> complexExpressions = new ArrayList<ComplexTaskExpression>();
	/**
	 * The snapshot is keyed by expression object. It changes only when refresh is called.
	 */
	private Map<TaskExpression, TaskExpression.ExecutionState> states = new HashMap<TaskExpression, TaskExpression.ExecutionState>();
	
	/**
	 * Registers a leaf; leaves are kept in the order they are added.
	 */
	public void addLeafExpression(SimpleTaskExpression exp){
		leafExpressions.add(exp);
	}
	
	/**
	 * Registers a complex expression.
	 */
	public void addComplexExpression(ComplexTaskExpression exp){
		complexExpressions.add(exp);
	}
	
	/**
	 * @return the registered leaves, in order
	 */
	public List<SimpleTaskExpression> getLeafExpressions(){
		return leafExpressions;
	}
	
	/**
	 * @return the tasks of the registered leaves, in order
	 */
	public Iterator<Taskd> getLeafTasks(){
		// Built fresh on every call, so the iterator does not change the registered leaves.
		List<Taskd> tasks = new ArrayList<Taskd>();
		for (SimpleTaskExpression exp : leafExpressions){
			tasks.add(exp.getTask());
		}
		return tasks.iterator();
	}
	
	/**
	 * @return the tasks of the leaves that were enabled at the last refresh, in order
	 */
	public List<Taskd> getEnabledTasks(){
		List<Taskd> tasks = new ArrayList<Taskd>();
		for (SimpleTaskExpression exp : leafExpressions){
			// Reads the snapshot, not the live state. Before the first refresh, no task is
			// enabled.
			if (states.get(exp) == TaskExpression.ExecutionState.Enabled)
				tasks.add(exp.getTask());
		}
		return tasks;
	}
	
	/**
	 * Takes a snapshot of the states of the registered expressions.
	 */
	public void refresh(){
		for (SimpleTaskExpression exp : leafExpressions){
			states.put(exp, exp.getExecutionState());
		}
		for (ComplexTaskExpression exp : complexExpressions){
			states.put(exp, exp.getExecutionState());
		}
	}
	
	/**
	 * Writes the snapshot back into the registered expressions.
	 */
	public void refreshExpressions(){
		for (Map.Entry<TaskExpression, TaskExpression.ExecutionState> entry : states.entrySet()){
			// Writes the field directly, so no precondition is checked and nothing reaches the
			// operands. Only expressions in the snapshot are touched.
			entry.getKey().executionState = entry.getValue();
		}
	}
}
