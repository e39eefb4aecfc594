package maria.task;

import java.util.ArrayList;
import java.util.List;

/**
 * A presentation task set: the tasks enabled together, shown in one presentation, and the
 * connections to the sets that follow.
 */
public class PresentationTaskSet {
	/**
	 * One counter is shared by every set, so ids are unique only since the last resetIdentifiers
	 * call.
	 */
	private static int nextId = 0;
	private int id;
	private List<Taskd> tasks = new ArrayList<Taskd>();
	private List<Connection> connections = new ArrayList<Connection>();
	private PresentationTaskSet mergeFlag;
	
	/**
	 * Creates an empty set with the next identifier.
	 */
	public PresentationTaskSet(){
		// Three sets created after a reset get ids 0, 1 and 2.
		id = nextId++;
	}
	
	/**
	 * Restarts the identifiers from 0.
	 */
	public static void resetIdentifiers(){
		nextId = 0;
	}
	
	/**
	 * @return the identifier; a lower one means created earlier
	 */
	public int getId(){
		return id;
	}
	
	/**
	 * @return the live task list
	 */
	public List<Taskd> getTasks(){
		return tasks;
	}
	
	/**
	 * @return the live task list, as getTasks()
	 */
	public List<Taskd> getTask(){
		return tasks;
	}
	
	/**
	 * @return the task at the given position
	 */
	public Taskd getTask(int index){
		return tasks.get(index);
	}
	
	/**
	 * Replaces the task list.
	 */
	public void setTasks(List<Taskd> tasks){
		this.tasks = tasks;
	}
	
	/**
	 * Replaces the task list, as setTasks().
	 */
	public void setTask(List<Taskd> tasks){
		setTasks(tasks);
	}
	
	/**
	 * Appends the task unless the set already holds it.
	 */
	public void addTask(Taskd task){
		// Taskd does not override equals, so duplicates are found by identity.
		if (!tasks.contains(task))
			tasks.add(task);
	}
	
	/**
	 * @return the number of tasks
	 */
	public int getCount(){
		return tasks.size();
	}
	
	/**
	 * @return true if the set holds no task
	 */
	public boolean isEmpty(){
		return tasks.isEmpty();
	}
	
	/**
	 * @return the live list of outgoing connections
	 */
	public List<Connection> getConnections(){
		return connections;
	}
	
	/**
	 * Appends a connection.
	 */
	public void addConnection(Connection c){
		// Unlike the two-argument overload, this one does not check for duplicates.
		connections.add(c);
	}
	
	/**
	 * Appends a connection fired by exp that leads to target, unless the set already holds one.
	 */
	public void addConnection(TaskExpression exp, PresentationTaskSet target){
		for (Connection c : connections){
			// Both the expression and the target are compared by identity.
			if (c.getExpression() == exp && c.getTarget() == target)
				return;
		}
		connections.add(new Connection(exp, target));
	}
	
	/**
	 * @return true if the set holds a login task, i.e. one whose name contains "login"
	 */
	public boolean checkLogin(){
		for (Taskd t : tasks){
			// The test ignores case, so "Login" and "LOGIN form" count. Tasks with no name are
			// skipped.
			if (t.getName() != null && t.getName().toLowerCase().contains("login"))
				return true;
		}
		return false;
	}
	
	/**
	 * Marks this set to be merged into other.
	 */
	public void markForMerging(PresentationTaskSet other){
		mergeFlag = other;
	}
	
	/**
	 * @return the set this one is to be merged into, or null
	 */
	public PresentationTaskSet getMergeFlag(){
		return mergeFlag;
	}
	
	/**
	 * Adds the tasks and the connections of this set to the set it is marked to be merged into.
	 */
	public void merge(){
		// Needs a merge mark, otherwise mergeFlag is null. Tasks are added without duplicates, but
		// connections are appended unchecked. This set itself is left unchanged.
		for (Taskd t : tasks){
			mergeFlag.addTask(t);
		}
		for (Connection c : connections){
			mergeFlag.addConnection(c);
		}
	}
	
	/**
	 * Clears the merge mark.
	 */
	public void resetMerging(){
		mergeFlag = null;
	}
	
	/**
	 * @return the task names, then the ids of the target sets, e.g. "[A, B] -> 1 2"
	 */
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(tasks.toString());
		// Without connections the arrow is left out, giving only "[A, B]".
		if (!connections.isEmpty())
			builder.append(" ->");
		for (Connection c : connections){
			builder.append(" ").append(c.getTargetId());
		}
		return builder.toString();
	}
}
