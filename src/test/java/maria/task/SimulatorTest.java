/*
 * Builds small task trees with helper methods and drives Simulator through each of its jobs. These
 * are printing the tree as a temporal expression, stepping through enabled tasks, reset, optional
 * and iterative tasks, and preconditions checked against the heap. They also cover computing
 * presentation task sets with their connections, reloading those sets onto a second tree, and the
 * heuristics that merge sets. Enabled tasks and sets are compared as strings, so the expected
 * values follow their toString forms.
 */
package maria.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import maria.task.Taskd.TaskCategory;
import maria.task.Taskd.TaskType;
import maria.task.Taskd.TemporalOperator;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the simulator, each run on a task tree built here.
 */
public class SimulatorTest {
	/**
	 * Short names for the temporal operators; END (Nothing) goes on a last child, which has no
	 * next sibling to link to.
	 */
	static final TemporalOperator EN = TemporalOperator.Enabling, INFO = TemporalOperator.EnablingInfo,
			CH = TemporalOperator.Choice, CONC = TemporalOperator.Concurrency, DIS = TemporalOperator.Disabling,
			END = TemporalOperator.Nothing;

	/** An interaction leaf linked to its next sibling by op. */
	static Taskd leaf(String name, TemporalOperator op){
		Taskd t = new Taskd(name, name, TaskType.Interaction, TaskCategory.Control);
		t.setTemporalOperator(op);
		return t;
	}

	/**
	 * An abstraction task whose children are added in the given order; op links the node itself to
	 * its next sibling.
	 */
	static Taskd node(String name, TemporalOperator op, Taskd... children){
		Taskd t = new Taskd(name, name, TaskType.Abstraction, TaskCategory.None);
		t.setTemporalOperator(op);
		for (Taskd c : children)
			t.addChild(c);
		return t;
	}

	static RuleGroup rule(String var, ConditionRule.Operator op, String value){
		RuleGroup g = new RuleGroup();
		g.add(new ConditionRule(var, op, value));
		return g;
	}

	static String enabled(Simulator s){
		return s.getCurrentState().getEnabledTasks().toString();
	}

	/**
	 * Writes each set as its id followed by its own text, which the expected strings show as its
	 * tasks and the ids its connections lead to, then "; ".
	 */
	static String sets(Simulator s){
		StringBuilder b = new StringBuilder();
		for (PresentationTaskSet p : s.getPts())
			b.append(p.getId()).append(p).append("; ");
		return b.toString();
	}

	@Test
	public void simulatesTaskTree(){
		Taskd a = leaf("A", EN);
		Simulator s = new Simulator(node("R", END, a, leaf("B", CH), leaf("C", END)));
		List<String> heard = new ArrayList<String>();
		s.addTaskExpressionListener(e -> heard.add(e.toString()));
		// Operators print as ">>" for Enabling and "[]" for Choice, with the later siblings
		// grouped on the right.
		assertEquals("(A >> (B [] C))", s.toString());
		s.startSimulation();
		assertEquals("[A]", enabled(s));
		s.execute(a);
		assertEquals("[B, C]", enabled(s));
		s.execute("C");
		assertEquals("[]", enabled(s));
		assertEquals(TaskExpression.ExecutionState.Complete, s.getExpression().getExecutionState());
		// The listener hears each executed task, then the whole expression once it completes.
		assertEquals(Arrays.asList("A", "C", "(A >> (B [] C))"), heard);
		s.reset();
		assertEquals("[A]", enabled(s));
		s.execute("B");
		// After reset only A is enabled, so executing B changes nothing.
		assertEquals("[A]", enabled(s), "a task that is not enabled does not run");
	}

	@Test
	public void operatorsEnableAsTheirSemantics(){
		// In each row the operator links A to B. For Choice, running A ends the choice, so nothing
		// is left; for Concurrency, running A leaves B still enabled.
		String[][] expected = {
			// operator, enabled at start, after A, after B
			{"Enabling", "[A]", "[B]", "[]"}, {"EnablingInfo", "[A]", "[B]", "[]"},
			{"Choice", "[A, B]", "[]", "[]"}, {"Concurrency", "[A, B]", "[B]", "[]"},
			{"Synchronization", "[A, B]", "[B]", "[]"}, {"Disabling", "[A, B]", "[B]", "[]"},
			{"SuspendResume", "[A, B]", "[]", "[]"}, {"OrderIndependence", "[A, B]", "[B]", "[]"}};
		for (String[] row : expected){
			Simulator s = new Simulator(node("R", END, leaf("A", TemporalOperator.valueOf(row[0])), leaf("B", END)));
			s.startSimulation();
			assertEquals(row[1], enabled(s), row[0]);
			s.execute("A");
			assertEquals(row[2], enabled(s), row[0]);
			s.execute("B");
			assertEquals(row[3], enabled(s), row[0]);
		}
		Simulator s = new Simulator(node("R", END, leaf("A", DIS), leaf("B", END)));
		s.startSimulation();
		s.execute("B");
		assertEquals("[]", enabled(s), "the disabling task ends the disabled one");
		s = new Simulator(node("R", END, node("O", CH, leaf("A", TemporalOperator.OrderIndependence), leaf("B", END)), leaf("C", END)));
		s.startSimulation();
		s.execute("A");
		assertEquals("[B]", enabled(s), "a started order independence disables the other choice");
		s = new Simulator(node("R", END, leaf("A", CONC), leaf("B", END)));
		s.startSimulation();
		s.execute("A");
		s.reset();
		s.execute("B");
		// If reset kept A's run, the concurrency would complete once B ran; Performing shows A is
		// forgotten.
		assertEquals(TaskExpression.ExecutionState.Performing, s.getExpression().getExecutionState(), "reset forgets that A ran");
	}

	@Test
	public void threeOrMoreChildrenFollowOperatorPriority(){
		// Choice binds tighter than Enabling. The next two lines show Concurrency binding tighter
		// than Disabling, and Disabling tighter than Enabling.
		assertEquals("((A [] B) >> C)", new Simulator(node("R", END, leaf("A", CH), leaf("B", EN), leaf("C", END))).toString());
		assertEquals("(A >> (B >> (C ||| D)))", new Simulator(node("R", END, leaf("A", EN), leaf("B", EN), leaf("C", CONC), leaf("D", END))).toString());
		assertEquals("((A [> (B ||| C)) >> D)", new Simulator(node("R", END, leaf("A", DIS), leaf("B", CONC), leaf("C", EN), leaf("D", END))).toString());
		Simulator s = new Simulator(node("R", END, leaf("A", EN), leaf("B", EN), leaf("C", CONC), leaf("D", END)));
		s.startSimulation();
		s.execute("A");
		s.execute("B");
		assertEquals("[C, D]", enabled(s));
	}

	@Test
	public void optionalAndIterativeTasks(){
		Taskd opt = leaf("A", EN);
		opt.setOptional(true);
		Simulator s = new Simulator(node("R", END, opt, leaf("B", END)));
		s.startSimulation();
		// A is optional, so B is enabled from the start as well.
		assertEquals("[A, B]", enabled(s), "an optional task also enables its successor");
		Taskd last = leaf("B", END);
		last.setOptional(true);
		s = new Simulator(node("R", END, leaf("A", EN), last));
		s.startSimulation();
		s.execute("A");
		assertEquals(TaskExpression.ExecutionState.Complete, s.getExpression().getExecutionState(), "an optional last task need not run");
		Taskd it = leaf("A", DIS);
		it.setIterative(true);
		s = new Simulator(node("R", END, it, leaf("B", END)));
		s.startSimulation();
		s.execute("A");
		// A is iterative and disabled by B, so after two runs of A both A and B are still enabled.
		s.execute("A");
		assertEquals("[A, B]", enabled(s));
		Taskd loop = node("N", DIS, leaf("A", EN), leaf("B", END));
		loop.setIterative(true);
		s = new Simulator(node("R", END, loop, leaf("C", END)));
		s.startSimulation();
		s.execute("A");
		s.execute("B");
		assertEquals("[A, C]", enabled(s), "an iterative sequence starts again");
	}

	@Test
	public void preconditionKeepsTaskDisabledUntilHeapHolds(){
		Taskd p = leaf("P", END);
		p.setPrecondition(rule("x", ConditionRule.Operator.gt, "5"));
		// The second argument turns precondition checking on; the simulator built without it,
		// further down, enables P regardless of x.
		Simulator s = new Simulator(node("R", END, leaf("A", EN), p), true);
		s.startSimulation();
		s.execute("A");
		assertEquals("[]", enabled(s));
		// x is still unassigned, so the rule x > 5 fails; after x is set to 10 it holds.
		assertFalse(s.checkPostcondition(p));
		s.getHeap().setValue("x", "10");
		assertTrue(s.checkPostcondition(p));
		// The heap keeps x = 10 across reset, so P becomes enabled once A has run.
		s.reset();
		s.execute("A");
		assertEquals("[P]", enabled(s));
		s = new Simulator(node("R", END, leaf("A", EN), p));
		s.startSimulation();
		s.execute("A");
		assertEquals("[P]", enabled(s), "without checking every precondition holds");
	}

	@Test
	public void calculatesPrintsAndReloadsPts(){
		Simulator s = new Simulator(node("R", END, node("S", INFO, leaf("A", CONC), leaf("B", END)), node("T", END, leaf("C", EN), leaf("D", END))));
		s.calculatePTS();
		// S (A ||| B) is linked to T (C >> D) by EnablingInfo, which gives set 0 with A and B,
		// then C, then D.
		assertEquals("0[A, B] -> 1; 1[C] -> 2; 2[D]; ", sets(s));
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// printPTS writes to System.out, so the stream is swapped for a buffer and restored in
		// finally even if printing fails.
		System.setOut(new PrintStream(buf));
		try {
			s.printPTS();
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().startsWith("SET 0: [A, B] -> 1"));
		Connection c = s.getPts().get(1).getConnections().get(0);
		// The path names the right operand of the root expression, which is T.
		assertEquals("root/right", c.getExpressionPath());
		assertEquals(2, c.getTargetId());

		// A separate tree equal to the first. The assertSame checks expect the loaded sets to
		// point at this copy's tasks, expressions and sets.
		Taskd copy = node("R", END, node("S", INFO, leaf("A", CONC), leaf("B", END)), node("T", END, leaf("C", EN), leaf("D", END)));
		Simulator loaded = new Simulator(copy);
		loaded.loadPts(s.getPts());
		PresentationTaskSet second = loaded.getPts().get(1);
		assertSame(copy.getChild(1).getChild(0), second.getTask(0));
		assertSame(((ComplexTaskExpression) loaded.getExpression()).getRightOperand(), second.getConnections().get(0).getExpression());
		assertSame(loaded.getPts().get(2), second.getConnections().get(0).getTarget());
	}

	@Test
	public void choiceSplitsSetsOnlyOnIncompatiblePreconditions(){
		Taskd b = leaf("B", EN), c = leaf("C", EN), e = leaf("E", END);
		Taskd root = node("R", END, leaf("X", EN), node("CH", END, node("S", CH, b, leaf("B2", END)), node("T", CH, c, leaf("C2", END)), e));
		b.setPrecondition(rule("x", ConditionRule.Operator.eq, "13"));
		c.setPrecondition(rule("x", ConditionRule.Operator.neq, "11"));
		Simulator s = new Simulator(root);
		s.calculatePTS();
		// x = 13 satisfies both x eq 13 and x neq 11, so B, C and E share one set.
		assertEquals("[B, C, E]", s.getPts().get(1).getTasks().toString(), "x eq 13 and x neq 11 can hold together");
		c.setPrecondition(rule("x", ConditionRule.Operator.eq, "11"));
		s = new Simulator(root);
		s.calculatePTS();
		// x cannot be both 13 and 11, so B and C go to separate sets. E, which has no
		// precondition, joins each of them.
		assertEquals("0[X] -> 1 2; 1[C, E] -> 4; 2[B, E] -> 3; 3[B2]; 4[C2]; ", sets(s),
				"B goes to a set of its own, with E that has no precondition");
	}

	@Test
	public void choiceBeforeEnablingGivesOneConnection(){
		Simulator s = new Simulator(node("R", END, node("C", EN, leaf("A", CH), leaf("B", END)), leaf("D", END)));
		s.calculatePTS();
		// Choosing A or B leads to D in the same way, so set 0 has one connection.
		assertEquals("0[A, B] -> 1; 1[D]; ", sets(s), "both leaves of the choice fire the same transition");
	}

	@Test
	public void hiddenFirstTaskLeavesNoEmptySet(){
		Taskd sys = new Taskd("S", "S", TaskType.System, TaskCategory.None);
		sys.setTemporalOperator(EN);
		Simulator s = new Simulator(node("R", END, sys, leaf("A", END)));
		s.calculatePTS();
		// The system task S is not shown, so the set that would hold only S is dropped and
		// numbering starts at 1.
		assertEquals("1[A]; ", sets(s));
	}

	@Test
	public void singleTaskHeuristicFoldsLoneTasks(){
		Simulator s = new Simulator(node("R", END, leaf("A", EN), leaf("B", EN), leaf("C", CONC), leaf("D", END)));
		s.calculatePTS();
		s.applySingleTaskHeuristic();
		// Set 0 held A alone and set 1 held B alone; folding them leaves A and B together in set
		// 1, which leads to the set with C and D.
		assertEquals("1[A, B] -> 2; 2[C, D]; ", sets(s));
	}

	@Test
	public void sharingMostTaskHeuristicMergesSimilarSets(){
		Taskd root = node("R", END, node("S", DIS, leaf("A", EN), leaf("B", EN), leaf("C", END)), leaf("D", END));
		Simulator s = new Simulator(root);
		s.calculatePTS();
		assertEquals("0[A, D] -> 1; 1[B, D] -> 2; 2[C, D]; ", sets(s));
		// Neighbouring sets share D, which is 1 of their 2 tasks, a ratio of 0.5. That is below
		// 0.6, so nothing merges; at 0.5 all three sets merge into set 2.
		s.applySharingMostTaskEuristic(0.6);
		assertEquals(3, s.getPts().size(), "1 of 2 shared tasks stays under 0.6");
		s.applySharingMostTaskEuristic(0.5);
		assertEquals("2[A, B, C, D]; ", sets(s));
	}

	@Test
	public void joiningWhenEnablingMergesAdjacentSiblings(){
		Simulator s = new Simulator(node("R", END, node("S", EN, leaf("A", EN), leaf("B", END)), node("T", END, leaf("C", EN), leaf("D", END))));
		s.calculatePTS();
		assertEquals("0[A] -> 1; 1[B] -> 2; 2[C] -> 3; 3[D]; ", sets(s));
		s.applyJoiningWhenEnabling();
		// A and B are enabling siblings under S, and so are C and D under T, so each pair merges.
		// B and C have different parents and stay apart.
		assertEquals("1[A, B] -> 3; 3[C, D]; ", sets(s), "B and C are not siblings");
	}

	@Test
	public void infoExchangeMovesTargetIntoSource(){
		Simulator s = new Simulator(node("R", END, node("S", INFO, leaf("A", CONC), leaf("B", END)), node("T", END, leaf("C", EN), leaf("D", END))));
		s.calculatePTS();
		s.applyInfoExchangeHeuristic();
		// The EnablingInfo connection from set 0 to the set holding C moves C into set 0, which
		// then connects to set 2.
		assertEquals("0[A, B, C] -> 2; 2[D]; ", sets(s));
	}
}
