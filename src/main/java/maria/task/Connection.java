package maria.task;

/**
 * A transition from one presentation task set to another, fired by an enabling expression.
 */
public class Connection {
	private TaskExpression expression;
	private PresentationTaskSet target;
	
	/**
	 * @param expression the enabling expression that fires the transition
	 * @param target the set the transition leads to
	 */
	public Connection(TaskExpression expression, PresentationTaskSet target){
		this.expression = expression;
		this.target = target;
	}
	
	/**
	 * @return the enabling expression
	 */
	public TaskExpression getExpression(){
		return expression;
	}
	
	/**
	 * Sets the enabling expression.
	 */
	public void setExpression(TaskExpression expression){
		this.expression = expression;
	}
	
	/**
	 * @return the target set, or null
	 */
	public PresentationTaskSet getTarget(){
		return target;
	}
	
	/**
	 * Sets the target set.
	 */
	public void setTarget(PresentationTaskSet target){
		this.target = target;
	}
	
	/**
	 * @return the id of the target set, or -1 without a target
	 */
	public int getTargetId(){
		if (target == null)
			return -1;
		return target.getId();
	}
	
	/**
	 * @return the path of the expression from the root of its tree, such as "root/left/right"
	 */
	public String getExpressionPath(){
		String path = "";
		TaskExpression exp = expression;
		// Climbs to the root, casting each father to ComplexTaskExpression. An operand that is not
		// the left one by identity is recorded as right. For example, a leaf that is the right
		// operand of the root's left operand gives "root/left/right". Needs a non-null expression.
		while (exp.getFather() != null){
			ComplexTaskExpression father = (ComplexTaskExpression) exp.getFather();
			path = (father.getLeftOperand() == exp ? "/left" : "/right") + path;
			exp = father;
		}
		return "root" + path;
	}
	
	/**
	 * @return a new connection with the same expression and target
	 */
	@Override
	public Connection clone(){
		// The new connection shares the same expression and target objects.
		return new Connection(expression, target);
	}
}
