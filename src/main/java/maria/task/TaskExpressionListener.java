package maria.task;

/**
 * Hears when a task expression completes.
 */
public interface TaskExpressionListener {
	
	/**
	 * Called when the expression e has completed.
	 */
	void onTaskExpressionCompleted(TaskExpression e);
}
