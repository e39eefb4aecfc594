package maria.task;

import java.util.List;

/**
 * A leaf of the expression tree, bound to one task.
 */
public class SimpleTaskExpression extends TaskExpression {
	
	/**
	 * @param task the task this leaf stands for
	 */
	public SimpleTaskExpression(Taskd task){
		setTask(task);
	}
	
	/**
	 * @return the father, always a complex expression, or null at the root
	 */
	@Override
	public ComplexTaskExpression getFather(){
		return (ComplexTaskExpression) super.getFather();
	}
	
	@Override
	public boolean isLeaf(){
		return true;
	}
	
	/**
	 * A task whose precondition does not hold is not enabled.
	 */
	@Override
	public void setExecutionState(ExecutionState state){
		// Only Enabled is subject to the precondition. When it fails, the state stays as it was.
		if (state == ExecutionState.Enabled && preconditionVerifier != null && !preconditionVerifier.verifyPrecondition(getTask()))
			return;
		super.setExecutionState(state);
	}
	
	/**
	 * Performs the task if it is enabled: the father hears that it starts and then that it is
	 * complete. An iterative task is enabled again afterwards.
	 */
	public void execute(){
		if (executionState != ExecutionState.Enabled)
			return;
		// The father hears Performing before the state becomes Complete. Listeners are told before
		// the father hears Complete.
		super.setExecutionState(ExecutionState.Performing);
		if (getFather() != null)
			getFather().notifyExecution(this, ExecutionResult.Performing);
		super.setExecutionState(ExecutionState.Complete);
		raiseTaskCompleted();
		if (getFather() != null)
			getFather().notifyExecution(this, ExecutionResult.Complete);
		// Re-enabling goes through the override above, so the precondition is checked again. The
		// state is tested again because the father's notification may have changed it.
		if (getTask().isIterative() && executionState == ExecutionState.Complete)
			setExecutionState(ExecutionState.Enabled);
	}
	
	/**
	 * Adds the task to the current set when it is presented.
	 */
	@Override
	protected void generatePTS(List<PresentationTaskSet> pts, PresentationTaskSet current, PresentationTaskSet enabling){
		// User and abstraction tasks are left out, and so are system tasks of type None.
		if (getTask().insertInPts())
			current.addTask(getTask());
	}
	
	@Override
	public TaskExpression search(Taskd task){
		// Taskd does not override equals, so the match is by identity.
		if (getTask().equals(task))
			return this;
		return null;
	}
	
	/**
	 * @return the task name
	 */
	@Override
	public String toString(){
		return getTask().toString();
	}
}
