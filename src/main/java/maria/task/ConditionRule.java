package maria.task;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A rule "operand1 operator operand2": operand1 names a variable, operand2 is the value it is
 * compared with.
 */
public class ConditionRule extends DefaultMutableTreeNode {
	/**
	 * The comparison operators of a rule.
	 */
	public enum Operator
	{
		/**
		 * RuntimeHeap treats every constant it does not name as geq, so a constant added here
		 * would be evaluated as geq.
		 */
		eq, neq, lt, leq, gt, geq
	}
	
	private String operand1;
	private Operator operator;
	private String operand2;
	
	/**
	 * @param operand1 the variable name
	 * @param operator the comparison
	 * @param operand2 the value compared with
	 */
	public ConditionRule(String operand1, Operator operator, String operand2){
		// The rule has no user object. Rules are leaves, added to a RuleGroup.
		super();
		this.operand1 = operand1;
		this.operator = operator;
		this.operand2 = operand2;
	}
	
	/**
	 * @return the variable name
	 */
	public String getOperand1(){
		return operand1;
	}
	
	/**
	 * @return the comparison operator
	 */
	public Operator getOperator(){
		return operator;
	}
	
	/**
	 * @return the value compared with
	 */
	public String getOperand2(){
		return operand2;
	}
}
