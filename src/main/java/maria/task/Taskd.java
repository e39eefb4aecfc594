package maria.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the task tree. Each task stores the temporal operator that links it to its next
 * sibling; the children are kept in order.
 */
public class Taskd {
	/**
	 * The CTT temporal operators. Nothing marks the last child, which has no next sibling.
	 */
	public enum TemporalOperator
	{
		Nothing, EnablingInfo, Enabling, SuspendResume, Disabling, Synchronization, Concurrency, OrderIndependence, Choice
	}
	
	/**
	 * Who performs the task, returned by getTaskCategory().
	 */
	public enum TaskType
	{
		/**
		 * Kept in the field taskCategory, although the type is TaskType.
		 */
		Interaction, System, User, Abstraction
	}
	
	/**
	 * What the task does, returned by getType().
	 */
	public enum TaskCategory
	{
		/**
		 * Kept in the field type, although the type is TaskCategory.
		 */
		Control, SingleChoice, MultipleChoice, Edit, Monitoring, Visualize, Feedback, GeneratingAlert, None
	}
	
	private String id;
	private String name;
	private TaskType taskCategory;
	private TaskCategory type;
	/**
	 * A task has no link to a next sibling until the operator is set.
	 */
	private TemporalOperator temporalOperator = TemporalOperator.Nothing;
	private boolean optional;
	private boolean iterative;
	private RuleGroup precondition;
	private List<Taskd> children = new ArrayList<Taskd>();
	private Taskd father;
	private boolean marked;
	/**
	 * Zero until setOrder is called.
	 */
	private int order;
	
	/**
	 * @param id unique identifier of the task in its tree
	 * @param name display name, also the task's string form
	 * @param taskCategory who performs the task (Interaction, System, ...)
	 * @param type what the task does (Control, Edit, SingleChoice, ...)
	 */
	public Taskd(String id, String name, TaskType taskCategory, TaskCategory type){
		this.id = id;
		this.name = name;
		this.taskCategory = taskCategory;
		this.type = type;
	}
	
	/**
	 * Appends a child and makes this task its father.
	 */
	public void addChild(Taskd child){
		// The child is not removed from a former father. Adding it again lists it twice.
		children.add(child);
		child.father = this;
	}
	
	/**
	 * Sets the operator that links this task to its next sibling.
	 */
	public void setTemporalOperator(TemporalOperator temporalOperator){
		this.temporalOperator = temporalOperator;
	}
	
	/**
	 * Marks the task as optional.
	 */
	public void setOptional(boolean optional){
		this.optional = optional;
	}
	
	/**
	 * Marks the task as iterative.
	 */
	public void setIterative(boolean iterative){
		this.iterative = iterative;
	}
	
	/**
	 * Sets the precondition; null or a group without rules means none.
	 */
	public void setPrecondition(RuleGroup precondition){
		this.precondition = precondition;
	}
	
	/**
	 * @return the unique identifier of the task
	 */
	public String getId(){
		return id;
	}
	
	/**
	 * @return the display name of the task
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * @return who performs the task
	 */
	public TaskType getTaskCategory(){
		return taskCategory;
	}
	
	/**
	 * @return what the task does
	 */
	public TaskCategory getType(){
		return type;
	}
	
	/**
	 * @return the operator that links this task to its next sibling
	 */
	public TemporalOperator getTemporalOperator(){
		return temporalOperator;
	}
	
	/**
	 * @return true if the task is optional
	 */
	public boolean isOptional(){
		return optional;
	}
	
	/**
	 * @return true if the task is iterative
	 */
	public boolean isIterative(){
		return iterative;
	}
	
	/**
	 * @return the precondition, or null
	 */
	public RuleGroup getPrecondition(){
		return precondition;
	}
	
	/**
	 * A tree built in code is its own task-model object, so this is the task itself; its
	 * precondition is the "where" condition on the objects the task handles.
	 */
	public Taskd getTaskObject(){
		return this;
	}
	
	/**
	 * @return the children, in order
	 */
	public List<Taskd> getChildren(){
		return children;
	}
	
	/**
	 * @return the number of children
	 */
	public int getChildrenCount(){
		return children.size();
	}
	
	/**
	 * @return the child at the given position
	 */
	public Taskd getChild(int index){
		return children.get(index);
	}
	
	/**
	 * @return the position of the child, or -1 if it is not a child of this task
	 */
	public int getChildIndex(Taskd child){
		// Matching is by identity, and the first position is returned.
		return children.indexOf(child);
	}
	
	/**
	 * @return the father, or null at the root
	 */
	public Taskd getFather(){
		return father;
	}
	
	/**
	 * A task is presented unless it is a user or abstraction task, or a system task with no
	 * output (type None).
	 */
	public boolean insertInPts(){
		// Interaction tasks are always presented. A System task of type Visualize is presented,
		// but one of type None is not, and a User task never is.
		return taskCategory == TaskType.Interaction || (taskCategory == TaskType.System && type != TaskCategory.None);
	}
	
	/**
	 * Sets the position of the task among the leaf tasks.
	 */
	public void setOrder(int order){
		this.order = order;
	}
	
	/**
	 * @return the position of the task among the leaf tasks
	 */
	public int getOrder(){
		return order;
	}
	
	/**
	 * Marks this task only.
	 */
	public void mark(){
		// Unlike resetMark, this does not reach the children.
		marked = true;
	}
	
	/**
	 * @return true if the task is marked
	 */
	public boolean isMarked(){
		return marked;
	}
	
	/**
	 * Clears the mark on this task and on all its descendants.
	 */
	public void resetMark(){
		marked = false;
		for (Taskd child : children){
			child.resetMark();
		}
	}
	
	/**
	 * @return the task name
	 */
	@Override
	public String toString(){
		return name;
	}
}
