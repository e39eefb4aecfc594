package maria.task;

/**
 * Decides whether the precondition of a task holds.
 */
public interface PreconditionVerifier {
	
	/**
	 * @return true if the precondition of the task holds
	 */
	boolean verifyPrecondition(Taskd task);
}
