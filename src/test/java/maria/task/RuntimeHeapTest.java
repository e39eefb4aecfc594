/*
 * Checks how RuntimeHeap.checkPrecondition judges a task's precondition, a RuleGroup of
 * ConditionRules, against the values set in the heap. Three small helpers build a task, a group
 * and a rule. One test covers how values compare. The other covers assigned and unassigned
 * variables, nested groups, and a task with no precondition or an empty one.
 */
package maria.task;

import static org.junit.jupiter.api.Assertions.*;

import maria.task.ConditionRule.Operator;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import org.junit.jupiter.api.Test;

/**
 * How the heap evaluates the rules of a precondition.
 */
public class RuntimeHeapTest {

	static Taskd task(RuleGroup precondition){
		Taskd t = new Taskd("T", "T", TaskType.Interaction, TaskCategory.Edit);
		t.setPrecondition(precondition);
		return t;
	}

	static RuleGroup group(ConditionRule... rules){
		RuleGroup g = new RuleGroup();
		for (ConditionRule r : rules)
			g.add(r);
		return g;
	}

	static ConditionRule r(String var, Operator op, String value){
		return new ConditionRule(var, op, value);
	}

	@Test
	public void comparesNumbersAsNumbersAndTextAsText(){
		RuntimeHeap heap = new RuntimeHeap();
		heap.setValue("n", "10");
		heap.setValue("s", "b");
		assertTrue(heap.checkPrecondition(task(group(r("n", Operator.gt, "9")))));
		// Heap value "10" equals "10.0" only if both are read as numbers, since the texts differ;
		// against "9" the number 10 is greater.
		assertTrue(heap.checkPrecondition(task(group(r("n", Operator.eq, "10.0")))));
		// Neither "b" nor "c" is a number, so this comparison is between texts, and "b" sorts
		// before "c".
		assertTrue(heap.checkPrecondition(task(group(r("s", Operator.lt, "c")))));
		assertFalse(heap.checkPrecondition(task(group(r("s", Operator.neq, "b")))));
		// Both rules hold at exactly 10, so this shows that a group of two rules passes when each
		// of its rules passes.
		assertTrue(heap.checkPrecondition(task(group(r("n", Operator.leq, "10"), r("n", Operator.geq, "10")))));
	}

	@Test
	public void everyRuleMustHoldOnAssignedVariables(){
		Taskd root = task(group(r("x", Operator.eq, "1")));
		RuleGroup nested = group(r("y", Operator.eq, "2"));
		// The nested group is added as a member of the root's precondition, so y must hold as well
		// as x.
		root.getPrecondition().add(nested);
		RuntimeHeap heap = new RuntimeHeap();
		heap.buildHeap(root);
		assertFalse(heap.checkPrecondition(root), "an unassigned variable fails its rule");
		heap.setValue("x", "1");
		assertFalse(heap.checkPrecondition(root), "the nested group must hold too");
		heap.setValue("y", "2");
		assertTrue(heap.checkPrecondition(root));
		// A task with no precondition passes, and so does one with an empty group.
		assertTrue(heap.checkPrecondition(task(null)));
		assertTrue(heap.checkPrecondition(task(new RuleGroup())));
	}
}
