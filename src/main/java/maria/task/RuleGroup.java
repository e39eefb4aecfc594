package maria.task;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A precondition: a group of ConditionRule children (or nested groups), all of which must hold.
 * Children are added with add().
 */
public class RuleGroup extends DefaultMutableTreeNode {
	
	/**
	 * Creates an empty group, which holds no rule.
	 */
	public RuleGroup(){
		// An empty group holds in RuntimeHeap, since all of its zero rules hold.
		super();
	}
}
