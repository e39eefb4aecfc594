package maria.task;

import java.util.HashMap;
import java.util.Map;
import javax.swing.tree.TreeNode;

/**
 * The variables that the rules of a task tree read, with their current values. A rule
 * "operand1 op operand2" compares the value of the variable operand1 with operand2, as numbers
 * when both are numbers and as strings otherwise; a rule on a variable without a value does not
 * hold.
 */
public class RuntimeHeap {
	/**
	 * An optional minus, digits and an optional fraction, such as "-3" or "2.5". Values such as
	 * "+3", ".5" or "1e3" are compared as strings.
	 */
	private static final String NUMBER = "-?\\d+(\\.\\d+)?";
	private Map<String, String> variables = new HashMap<String, String>();
	
	/**
	 * Declares, without a value, every variable that a precondition in the tree reads.
	 */
	public void buildHeap(Taskd root){
		if (root == null)
			return;
		if (root.getPrecondition() != null)
			declare(root.getPrecondition());
		for (Taskd child : root.getChildren()){
			buildHeap(child);
		}
	}
	
	private void declare(TreeNode node){
		if (node instanceof ConditionRule)
			variables.put(((ConditionRule) node).getOperand1(), null);
		for (int i=0; i<node.getChildCount(); i++){
			declare(node.getChildAt(i));
		}
	}
	
	/**
	 * Assigns a value to a variable.
	 */
	public void setValue(String variable, String value){
		variables.put(variable, value);
	}
	
	/**
	 * @return the value of the variable, or null if it has none
	 */
	public String getValue(String variable){
		return variables.get(variable);
	}
	
	/**
	 * @return true if the task has no precondition or all its rules hold
	 */
	public boolean checkPrecondition(Taskd task){
		return task.getPrecondition() == null || holds(task.getPrecondition());
	}
	
	/**
	 * The tree gives a task one rule group. After the task has run, its rules must still hold on
	 * the heap as the task left it.
	 * @return true if the task has no rules or all of them hold
	 */
	public boolean checkPostcondition(Taskd task){
		// The same rule group is checked before and after the task runs.
		return checkPrecondition(task);
	}
	
	private boolean holds(TreeNode node){
		if (node instanceof ConditionRule)
			return holds((ConditionRule) node);
		// A nested group holds only if all its children hold.
		for (int i=0; i<node.getChildCount(); i++){
			if (!holds(node.getChildAt(i)))
				return false;
		}
		return true;
	}
	
	private boolean holds(ConditionRule rule){
		String value = variables.get(rule.getOperand1());
		// A variable that is only declared fails every operator, neq included.
		if (value == null)
			return false;
		// The string order stands unless both sides are numbers. "10" against "9" is less as
		// strings but greater as numbers.
		int cmp = value.compareTo(rule.getOperand2());
		if (value.matches(NUMBER) && rule.getOperand2().matches(NUMBER))
			cmp = Double.compare(Double.parseDouble(value), Double.parseDouble(rule.getOperand2()));
		switch (rule.getOperator()){
			case eq:
				return cmp == 0;
			case neq:
				return cmp != 0;
			case lt:
				return cmp < 0;
			case leq:
				return cmp <= 0;
			case gt:
				return cmp > 0;
			default:
				return cmp >= 0;
		}
	}
}
