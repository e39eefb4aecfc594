package maria.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the expression tree built from the task tree: a leaf bound to one task, or a
 * temporal operator joining two operands.
 */
public abstract class TaskExpression {
	/**
	 * The execution states of an expression.
	 */
	public enum ExecutionState
	{
		Disabled, Enabled, Performing, Complete
	}
	
	/**
	 * What an operand reports to its father.
	 */
	public enum ExecutionResult
	{
		Error, Performing, Complete
	}
	
	/**
	 * Every expression starts Disabled, and reset returns it there.
	 */
	protected ExecutionState executionState = ExecutionState.Disabled;
	protected PreconditionVerifier preconditionVerifier;
	private Taskd task;
	private ComplexTaskExpression father;
	private List<TaskExpressionListener> listeners = new ArrayList<TaskExpressionListener>();
	
	/**
	 * @return the bound task, or null for an inner node that stands for no task
	 */
	public Taskd getTask(){
		return task;
	}
	
	/**
	 * Binds the task.
	 */
	public void setTask(Taskd task){
		this.task = task;
	}
	
	/**
	 * @return the father expression, or null at the root
	 */
	public TaskExpression getFather(){
		return father;
	}
	
	/**
	 * Sets the father expression.
	 */
	public void setFather(ComplexTaskExpression father){
		this.father = father;
	}
	
	/**
	 * @return true for a leaf bound to a single task
	 */
	public abstract boolean isLeaf();
	
	/**
	 * Disables the expression.
	 */
	public void reset(){
		// Sets the field directly, so no override of setExecutionState is involved.
		this.executionState = ExecutionState.Disabled;
	}
	
	/**
	 * @return the current execution state
	 */
	public ExecutionState getExecutionState(){
		return executionState;
	}
	
	/**
	 * Records the state only; subclasses pass it on to their operands.
	 */
	public void setExecutionState(ExecutionState state){
		// No precondition is checked here. SimpleTaskExpression adds that check for Enabled.
		this.executionState = state;
	}
	
	/**
	 * Sets the verifier asked when the expression is enabled.
	 */
	public void setPreconditionVerifier(PreconditionVerifier preconditionVerifier){
		this.preconditionVerifier = preconditionVerifier;
	}
	
	/**
	 * Adds a listener told when the expression completes.
	 */
	public void addTaskExpressionListener(TaskExpressionListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Tells every listener that this expression has completed.
	 */
	protected void raiseTaskCompleted(){
		// Listeners are called in the order added. One added twice is called twice.
		for (TaskExpressionListener listener : listeners){
			listener.onTaskExpressionCompleted(this);
		}
	}
	
	/**
	 * Fills the presentation task sets with the tasks enabled together, starting from current.
	 */
	protected abstract void generatePTS(List<PresentationTaskSet> pts, PresentationTaskSet current, PresentationTaskSet enabling);
	
	/**
	 * @return the expression bound to the task, or null
	 */
	public abstract TaskExpression search(Taskd task);
	
	/**
	 * Collects the expressions that enable this one, climbing the tree.
	 */
	public void getEnablingExpression(List<TaskExpression> enablingList){
		// At the root the list is left unchanged.
		if (father != null)
			father.getEnablingExpression(enablingList, this);
	}
}
