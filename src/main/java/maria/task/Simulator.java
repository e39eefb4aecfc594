/*
 * Builds a binary expression tree from a task tree, records every leaf and complex node in a
 * State, runs leaves by task identity or by name, and passes completion events on to registered
 * listeners. It also builds a list of presentation task sets (pts) from that expression, joined by
 * Connection objects. Several heuristics merge those sets and rewire their connections afterwards.
 * The heuristics work on pts, which must first come from calculatePTS, loadPts or setPts. After a
 * merge pass, tasks inside each set are reordered to follow the leaf order of the current state.
 */
package maria.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Simulator implements TaskExpressionListener{
	/**
	 * Root of the task tree: the heap is built from it, the expression tree is built from it, and
	 * loadTask searches it for ids.
	 */
	private Taskd rootTask;
	private TaskExpression expression;
	/**
	 * Filled by createTaskExpression with every leaf and complex node it creates; its leaf-task
	 * order drives sortTaskInPts.
	 */
	private State currentState;
	private List<TaskExpressionListener> listeners;
	/**
	 * Stays null until calculatePTS, loadPts or setPts runs; calculatePTS builds a new list only
	 * while this is null.
	 */
	private ArrayList<PresentationTaskSet> pts;
	/**
	 * Handed to each expression node when createTaskExpression creates it, so it must be assigned
	 * before the tree is built.
	 */
	private PreconditionVerifier verifier;
	private RuntimeHeap heap;
	
	/**
	 * Tells applySingleTaskHeuristic which neighbour takes in a set that holds a single task.
	 */
	private enum MergeCandidate
	{
		Incoming, Outcoming
	}
	
	public Simulator(Taskd rootTask)
	{
		this(rootTask, false);
	}
	
	/**
	 * Order matters here: the heap is built before the checking verifier that reads it, and the
	 * verifier is set before createTaskExpression, which copies it into every node.
	 */
	public Simulator(Taskd rootTask, boolean checkPreconditions)
	{
		this.rootTask = rootTask;
		currentState = new State();
		listeners = new ArrayList<TaskExpressionListener>();
		heap = new RuntimeHeap();
		heap.buildHeap(rootTask);
		if (checkPreconditions){
			// Delegates to the heap; if no heap is present, every precondition passes.
			verifier = new PreconditionVerifier() {				
				@Override
				public  boolean verifyPrecondition(Taskd taskd) {
					if (heap != null){
						return heap.checkPrecondition(taskd);
					}
					return true;
				}
			};
		}
		else{
		verifier = new PreconditionVerifier() {				
			@Override
			public  boolean verifyPrecondition(Taskd t) {
				return true;
			}
		};
		}
		// Built last, so the state, the listeners list and the verifier already exist when nodes
		// register with them.
		expression = createTaskExpression(rootTask);
	}
	
	public RuntimeHeap getHeap(){
		return this.heap;
	}
	
	public void addTaskExpressionListener(TaskExpressionListener e){
		listeners.add(e);
	}
	
	public Taskd getRootTask(){
		return this.rootTask;
	}
	
	public void removeTaskExpressionListener(TaskExpressionListener e){
		listeners.remove(e);
	}

	public TaskExpression getExpression() {
		return expression;
	}
	
	public List<PresentationTaskSet> getPts()
	{
		return pts;
	}
	
	public void setPts(ArrayList<PresentationTaskSet> pts)
	{
		this.pts = pts;
	}
	
	/**
	 * Clears the tree's execution state and then enables the root again.
	 */
	public void reset(){
		expression.reset();
		startSimulation();
	}
	
	/**
	 * A null argument is ignored, so a verifier is always present.
	 */
	public void setPreconditionVerifier(PreconditionVerifier verifier){
		if (verifier != null){
			this.verifier = verifier;
		}
	}
	
	@Override
	public String toString(){
		return expression.toString();
	}
	
	/**
	 * Refreshes the state before returning it, so callers see the current enabled leaves.
	 */
	public State getCurrentState(){
		currentState.refresh();
		return currentState;
	}
	
	public void setCurrentState(State state)
	{
		this.currentState = state;
		currentState.refreshExpressions();
	}
	
	public void startSimulation(){
		expression.setExecutionState(TaskExpression.ExecutionState.Enabled);
	}
	
	/**
	 * Matches by reference; every leaf bound to this task runs, and nothing happens when none
	 * matches.
	 */
	public void execute(Taskd task){
		for (SimpleTaskExpression exp : currentState.getLeafExpressions()){
			if (exp.getTask() == task){
				exp.execute();
			}
		}
	}
	
	/**
	 * Matches on the task's toString; if several leaves share the name, all of them run.
	 */
	public void execute(String taskName){
		for (SimpleTaskExpression exp : currentState.getLeafExpressions()){
			if (exp.getTask().toString().equals(taskName)){
				exp.execute();
			}
		}
	}
	
	public boolean checkPostcondition(Taskd t){
		return heap.checkPostcondition(t);
	}
	
	/**
	 * The list is built only once. Later calls return the cached list until pts is set back to
	 * null. Generation starts from a single empty set that generatePTS fills and extends. Then
	 * empty sets are gathered, and connections to missing or empty targets are dropped. The index
	 * steps back after each removal, so the element that moves into slot i is still checked.
	 */
	public List<PresentationTaskSet> calculatePTS(){
		PresentationTaskSet.resetIdentifiers();
		if (expression != null && pts == null){
			pts = new ArrayList<PresentationTaskSet>();
			PresentationTaskSet first = new PresentationTaskSet();
			pts.add(first);
			expression.generatePTS(pts, first, null);
			List<PresentationTaskSet> toRemove = new ArrayList<PresentationTaskSet>();
			for (PresentationTaskSet s : pts){
				if (s.isEmpty()){
					toRemove.add(s);
				}
				for (int i=0; i < s.getConnections().size() ; i++){
					Connection c = s.getConnections().get(i);
					if (c.getTarget() == null || c.getTarget().getTasks().isEmpty()){
						s.getConnections().remove(i);
						i--;
					}
				}
			}
			// Removes the empty sets and reattaches their outgoing connections to the sets that
			// now hold the relevant tasks.
			adjustPtsConnections(toRemove);
		}
		return pts;
	}
	
	/**
	 * Rebinds stored sets to live objects. Each task is replaced by the task with the same id in
	 * the rootTask tree, or by null if none has it. Each connection's expression is resolved from
	 * its path string, and its target is the loaded set whose id matches. The list is copied, but
	 * the sets inside it are shared with the caller.
	 */
	public void loadPts(List<PresentationTaskSet> ptsList){
		this.pts = new ArrayList<PresentationTaskSet>();
		this.pts.addAll(ptsList);
		for (PresentationTaskSet presTaskSet : ptsList){
			//loading tasks
			List<Taskd> taskL = new ArrayList<Taskd>();
			for (Taskd t : presTaskSet.getTasks()){
				String taskId = t.getId();
				taskL.add(loadTask(taskId));
			}
			presTaskSet.setTask(taskL);
			//loading expression
			for (Connection c : presTaskSet.getConnections()){
				// Only the first set with a matching id becomes the target; if none matches, the
				// target is left as it was.
				c.setExpression(getTaskExpr(c.getExpressionPath()));
				//loading correct pts				
				for (PresentationTaskSet pts_ : ptsList){
					if (pts_.getId() == c.getTargetId()){
						c.setTarget(pts_);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Walks the tree from the root: "root/left/right" gives the right operand of the root's left
	 * operand. Segments other than these three words leave the current node unchanged.
	 */
	private TaskExpression getTaskExpr(String expPath){
		String [] path = expPath.split("/");
		TaskExpression tmp = null;
		for (int i=0; i<path.length; i++){
			if (path[i].equals("root"))
				tmp = getExpression();
			else if (path[i].equals("left"))
				tmp = ((ComplexTaskExpression) tmp).getLeftOperand();
			else if (path[i].equals("right"))
				tmp = ((ComplexTaskExpression) tmp).getRightOperand();
		}
		return tmp;
	}
	
	private Taskd loadTask(String id){ 
		return loadTask(id, rootTask);
	}
	
	/**
	 * Depth-first, pre-order search. It returns the first node whose id equals the given id, or
	 * null if no node has it.
	 */
	private Taskd loadTask(String id, Taskd t){
		Taskd taskFind = null;
		if (t.getId().equals(id))
			return t;
		for (Taskd t_ : t.getChildren()){
			taskFind = loadTask(id,t_);
			if (taskFind != null)
				return taskFind;
		}
		return null;
	}
	
	public void printPTS(){
		for (PresentationTaskSet s : pts){
			System.out.print("SET "+s.getId()+": ");
			System.out.println(s.toString());
			System.out.println("---------------------------------------------");
		}
	}
	
	/**
	 * Handles each set that holds exactly one task marked insertInPts, folding it into a
	 * neighbouring set. If any set points to it, it goes into those sets; otherwise it goes into
	 * the set it points to. Merged sets are removed only after the loop, because removing from pts
	 * while iterating it would throw ConcurrentModificationException.
	 */
	public void applySingleTaskHeuristic(){
		if (pts == null)
			return;
		List<PresentationTaskSet> toRemove = new ArrayList<PresentationTaskSet>();
		for (PresentationTaskSet currentSet : pts){
			if (currentSet.getCount() != 1)
				continue;
			if (currentSet.getTask(0).insertInPts()){
				// A set is added once for each connection that targets currentSet, so it can
				// appear more than once.
				List<PresentationTaskSet> incoming = new ArrayList<PresentationTaskSet>();
				for (PresentationTaskSet set : pts){
					for (Connection c : set.getConnections()){
						if (c.getTarget() == currentSet){
							incoming.add(set);
						}
					}
				}
				// A task with a precondition, or an incoming set that needs login, empties the
				// incoming list. That stops the task from joining any predecessor.
				boolean clearIncoming = false;
				if (!hasPrecondition(currentSet.getTask(0))){
					for (PresentationTaskSet in : incoming)
						if (in.checkLogin())
							clearIncoming = true;
				}else
					clearIncoming = true;
				if (clearIncoming)
					incoming.clear();
				// When there are several connections, the target of the last one wins; with none,
				// this stays null.
				PresentationTaskSet outcoming = null;
				for (Connection c : currentSet.getConnections()){
					outcoming = c.getTarget();
				}
				boolean toRemoveInserted = false;
				switch(singleTaskHeuristicMergeCandidate(incoming, outcoming)){
					// The task and all of currentSet's outgoing connections are copied into each
					// incoming set. Then each incoming set drops its first connection that points
					// at currentSet.
					case Incoming:{
						for (PresentationTaskSet in : incoming){
							in.addTask(currentSet.getTask(0));
							if (!toRemoveInserted){
								toRemove.add(currentSet);
								toRemoveInserted = true;
							}
							for (Connection c : currentSet.getConnections())
								in.addConnection(c);
							int i = 0;
							boolean found = false;
							while (i < in.getConnections().size() && !found){
								if (in.getConnections().get(i).getTarget() == currentSet){
									in.getConnections().remove(in.getConnections().get(i));
									found = true;
								}
								i++;
							}
						}
						break;
					}
					case Outcoming:{
						// A task with a precondition is never pushed forward, so currentSet stays
						// in place.
						if (outcoming != null && !hasPrecondition(currentSet.getTask(0))){
							outcoming.addTask(currentSet.getTask(0));
							if (!toRemoveInserted){
								toRemove.add(currentSet);
								toRemoveInserted = true;
							}
							for (PresentationTaskSet set : incoming){
								for (Connection c : set.getConnections()){
									c.setTarget(outcoming);
								}
							}
						}
						break;
					}
				}
			}
		}
		safelyRemovePts(toRemove);
	}
	
	/**
	 * An empty rule group counts as no precondition; only a group with at least one child counts.
	 */
	private boolean hasPrecondition(Taskd task){
		if ((task.getPrecondition() != null) && (task.getPrecondition().getChildCount() > 0))
			return true;
		return false;
	}
	
	/**
	 * Connections into a removed set are redirected to the first remaining set holding all of its
	 * tasks, and dropped if there is none. Null targets and self-loops are also dropped, and then
	 * the tasks inside each set are re-sorted.
	 */
	private void safelyRemovePts(List<PresentationTaskSet> toRemove){
		pts.removeAll(toRemove);
		//After the join, and since we have deleted some PTS, we have to re-direct the connections
		//toward the correct PTS
		for (PresentationTaskSet set : pts){
			for (int i=0; i < set.getConnections().size() ; i++){
				Connection c = set.getConnections().get(i);
				if (toRemove.contains(c.getTarget())){
					PresentationTaskSet p = searchContainingPts(c.getTarget());
					if (p != null){
						c.setTarget(p);
					}
					else{
						set.getConnections().remove(c);
						i--;
					}
				}
				//Delete loops
				if ((c.getTarget() == null) || (c.getTarget().equals(set))){
					set.getConnections().remove(c);
					i--;
				}
			}
		}	
		sortTaskInPts();
	}
	
	/**
	 * For each removed set, each outgoing connection is reattached to a surviving set, chosen from
	 * the connection's expression. A leaf uses the set holding its task. A complex expression uses
	 * the set holding its left leaf, or else the set holding all of its leaf tasks. Connections
	 * with no such set are dropped.
	 */
	private void adjustPtsConnections(List<PresentationTaskSet> toRemove){
		pts.removeAll(toRemove);
		for (PresentationTaskSet set : toRemove){
			for (Connection c : set.getConnections()){
				PresentationTaskSet p = null;
				if (c.getExpression().isLeaf()){
					p = searchContainingPts(c.getExpression().getTask());
				}
				else{
					ComplexTaskExpression cexp = (ComplexTaskExpression) c.getExpression();
					if (cexp.getLeftOperand().isLeaf())
						p = searchContainingPts(cexp.getLeftOperand().getTask());
					else{
						List<Taskd> leafs = new ArrayList<Taskd>();
						cexp.getLeafTasks(leafs);
						p = searchContainingPts(leafs);
					}
				}
				if (p != null)
					p.addConnection(c);
			}
		}
		sortTaskInPts();
	}
	
	/**
	 * Returns the first set in pts order whose tasks include all of the given set's tasks; a set
	 * with no tasks matches the first entry.
	 */
	private PresentationTaskSet searchContainingPts(PresentationTaskSet set){
		for (PresentationTaskSet p : pts){
			if (p.getTasks().containsAll(set.getTasks()))
				return p;
		}
		return null;
	}
	
	private PresentationTaskSet searchContainingPts(List<Taskd> set){
		for (PresentationTaskSet p : pts){
			if (p.getTasks().containsAll(set))
				return p;
		}
		return null;
	}
	
	private PresentationTaskSet searchContainingPts(Taskd task){
		for (PresentationTaskSet p : pts){
			if (p.getTasks().contains(task))
				return p;
		}
		return null;
	}
	
	/**
	 * Pairs whose similarity ratio reaches the threshold are marked and then merged, pass after
	 * pass until no pair reaches it. Sets containing any task with a precondition are never merged.
	 */
	public void applySharingMostTaskEuristic(double similarity){
		if (pts == null)
			return;
		boolean setMerged = false;
		do{
			setMerged = false;
			// With j starting at i+1, each unordered pair is compared once per pass.
			for (int i=0; i < pts.size(); i++){
				PresentationTaskSet one = pts.get(i);
				if (hasPrecondition(one))
					continue;
				for (int j=i+1; j<pts.size(); j++){
					PresentationTaskSet two = pts.get(j);
					if (hasPrecondition(two))
						continue;
					double currentSimilarity = calculateSimilarity(one, two);
					// Example: {A,B,C} and {B,C} score 2/2 = 1.0, so any threshold up to 1.0 marks
					// them.
					if (currentSimilarity >= similarity){
						markForMerging(one, two);
						setMerged = true;
					}
				}
			}
			// Merging can make new pairs reach the threshold, so passes repeat until one marks
			// nothing.
			updateMergedPts();
		}while(setMerged);
		sortTaskInPts();
	}
	
	private boolean hasPrecondition(PresentationTaskSet set){
		for (Taskd t1 : set.getTask()){
			if (hasPrecondition(t1))
				return true;
		}
		return false;
	}
	
	/**
	 * Reports a conflict when a task in one set and a task in the other both test the same first
	 * operand with "eq" against different values. Example: x eq 1 against x eq 2. It returns false
	 * as soon as a compared pair has a null precondition.
	 */
	private boolean checkPrecondition(PresentationTaskSet one, PresentationTaskSet two){
		RuleGroup r1, r2 = null;
		for(Taskd t1 : one.getTasks()){
			r1 = t1.getPrecondition();
			for(Taskd t2 : two.getTasks()){
				r2 = t2.getPrecondition();
				if ((r1 == null) || (r2 == null)){
					return false;
				}
				for (int i=0; i<r1.getChildCount(); i++){
					ConditionRule c = (ConditionRule) r1.getChildAt(i);
					String op1 = c.getOperand1();
					String op2 = c.getOperand2();
					String operator1 = c.getOperator().name();
					for (int j=0; j<r2.getChildCount(); j++){
						ConditionRule _c = (ConditionRule) r2.getChildAt(j);
						if (_c.getOperand1().equals(op1)){
							if (areIncompatibleValues(op2, _c.getOperand2(), operator1, _c.getOperator().name()))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only two "eq" rules with unequal values count as incompatible; any other operator pairing
	 * does not.
	 */
	private boolean areIncompatibleValues(String val1, String val2, String operator1, String operator2) {
		if (operator1.equals("eq") && operator1.equals(operator2) && ! val1.equals(val2))
			return true;
		return false;
	}
	
	/**
	 * Merges two sets of equal size when each holds exactly one task the other lacks, and those
	 * two tasks are siblings next to each other. Example: {A,B} and {A,C}, where B and C are
	 * children 2 and 3 of the same father. As in the similarity heuristic, passes repeat until
	 * none merges.
	 */
	public void applyJoiningWhenEnabling(){
		if (pts == null)
			return;
		boolean setMerged = false;
		do{
			setMerged = false;
			for (int i=0; i < pts.size(); i++)
			{
				PresentationTaskSet one = pts.get(i);
				if (hasPrecondition(one))
					continue;
				for (int j=i+1; j<pts.size(); j++){
					PresentationTaskSet two = pts.get(j);
					if (hasPrecondition(two))
						continue;
					//Merge if the two PTSs differ only by one task each, and these are adjacent siblings
					List<Taskd> differentTask = new ArrayList<Taskd>();
					if (one.getTasks().size() == two.getTasks().size())
					{
						Taskd first = null;
						Taskd second = null;
						differentTask.clear();
						differentTask.addAll(one.getTasks());
						// List.removeAll removes every equal element, so this leaves the tasks of
						// one that two lacks.
						differentTask.removeAll(two.getTasks());
						if (differentTask.size() == 1){
							first = differentTask.get(0);
						}
						differentTask.clear();
						differentTask.addAll(two.getTasks());
						differentTask.removeAll(one.getTasks());
						if (differentTask.size() == 1){
							second = differentTask.get(0);
						}
						if (first != null && second != null){
							// Read from first only; the check below ensures second has the same
							// father.
							Taskd father = first.getFather();
							if (first.getFather() == second.getFather()){
								if (Math.abs(father.getChildIndex(first) - father.getChildIndex(second)) == 1){	
									markForMerging(one, two);
									setMerged = true;
								}
							}
						}
					}
				}
			}
			updateMergedPts();
		}while(setMerged);
		sortTaskInPts();
	}
	
	/**
	 * Walks pts from the end. For an EnablingInfo connection, the target set's tasks move into
	 * this set, and the target's connections are queued on this set. This is skipped when this set
	 * needs login or has a precondition, or when the left operand is complex and its insertInPts
	 * leaves sit in more than one set. The walk stops after the first set that absorbs a target.
	 */
	public void applyInfoExchangeHeuristic(){
		List<PresentationTaskSet> emptySets = new ArrayList<PresentationTaskSet>();
		List<Connection> addInPts = new ArrayList<Connection>();
		List<SimpleTaskExpression> leafs = new ArrayList<SimpleTaskExpression>();
		for (int i=pts.size()-1; i >= 0 ; i--){
			PresentationTaskSet set = pts.get(i);
			boolean stop = false;
			addInPts.clear();
			for (Connection c : set.getConnections()){
				if (!c.getExpression().isLeaf()){
					ComplexTaskExpression exp = ((ComplexTaskExpression) c.getExpression());
					if (exp.getOperator() == Taskd.TemporalOperator.EnablingInfo){
						if (set.checkLogin() || hasPrecondition(set))
							continue;
						boolean isHomogeneus = true;
						leafs.clear();
						boolean leftIsComplex = !exp.getLeftOperand().isLeaf();
						// All leaves marked insertInPts must lie in the set that holds the first
						// such leaf; a leaf found in no set also breaks this.
						if (leftIsComplex){
							//find unique tasksetpool
							ComplexTaskExpression _exp = (ComplexTaskExpression) exp.getLeftOperand();
							_exp.getLeafs(leafs);
							PresentationTaskSet uniqueSet = null;
							for (SimpleTaskExpression se : leafs){
								if (se.getTask().insertInPts()){
									uniqueSet = getContainingSet(se);
									break;
								}
							}
							for (SimpleTaskExpression se : leafs){
								if (!se.getTask().insertInPts())
									continue;
								PresentationTaskSet currentSet = getContainingSet(se);
								if ((currentSet == null) || (!currentSet.equals(uniqueSet))){
									isHomogeneus = false;
									break;
								}
							}
						}
						if (!isHomogeneus){
							continue;
						}
						//Info Exchange: add the target to the first pts
						PresentationTaskSet toMerge = c.getTarget();
						if ((toMerge != null) && !hasPrecondition(toMerge)){
							for (Taskd mergeTask : toMerge.getTasks()){
								set.addTask(mergeTask);
							}
							for (Connection conn : toMerge.getConnections()){
								if (!addInPts.contains(conn) && !set.getConnections().contains(conn))
								addInPts.add(conn);
							}
							//delete all task inside PTS
							toMerge.getTasks().removeAll(toMerge.getTasks());
							stop = true;
						}
					}
				}
			}
			// Added after the loop over this set's connections, because adding inside the for-each
			// would change the list being iterated.
			set.getConnections().addAll(addInPts);
			if (stop)
				break;
		}
		// Removes emptied sets and any connection whose target is null or empty.
		for (PresentationTaskSet p : pts){
			if (p.isEmpty())
				emptySets.add(p);
			for (int i=0; i < p.getConnections().size(); i++){
				Connection c = p.getConnections().get(i);
				if ((c.getTarget() == null) || (c.getTarget().isEmpty())){
					p.getConnections().remove(c);
					i--;
				}
			}
		}
		pts.removeAll(emptySets);
		sortTaskInPts();
	}
	
	/**
	 * Returns the first set in pts order holding the expression's task, or null.
	 */
	private PresentationTaskSet getContainingSet(SimpleTaskExpression s){
		for (PresentationTaskSet set : pts){
			if (set.getTasks().contains(s.getTask()))
				return set;
		}
		return null;
	}
	
	private PresentationTaskSet getContainingSet(Taskd s){
		for (PresentationTaskSet set : pts){
			if (set.getTasks().contains(s))
				return set;
		}
		return null;
	}
	
	/**
	 * The number of tasks in one that also occur in two, divided by the smaller set size. Example:
	 * {A,B,C} and {B,D} give 1/2 = 0.5. If either set is empty, the result is 0, which avoids
	 * dividing by zero.
	 */
	private double calculateSimilarity(PresentationTaskSet one, PresentationTaskSet two){
		int count = 0;
		int minElements = Math.min(one.getCount(), two.getCount());
		if (minElements == 0)
			return 0;
		for (Taskd t : one.getTasks()){
			boolean found = false;
			for (int i=0; i<two.getTasks().size() && !found; i++){
				if (t.equals(two.getTask(i))){
					count++;
					found = true;
				}
			}
		}
		return 1.0*count/minElements;
	}
	
	/**
	 * The set with the smaller id is flagged, naming the larger one; on equal ids, one is flagged.
	 */
	private void markForMerging(PresentationTaskSet one, PresentationTaskSet two){				
		if (one.getId() > two.getId()){
			two.markForMerging(one);
		}
		else{
			one.markForMerging(two);
		}
	}
	
	/**
	 * The Incoming case is chosen whenever any incoming set remains.
	 */
	private MergeCandidate singleTaskHeuristicMergeCandidate(List<PresentationTaskSet> incoming, PresentationTaskSet outcoming){
		if (incoming.isEmpty())
			return MergeCandidate.Outcoming;
		return MergeCandidate.Incoming;
	}
	
	/**
	 * Rebuilds each set's list in the order the state's leaf iterator gives. A task the iterator
	 * never yields does not appear in the rebuilt list.
	 */
	private void sortTaskInPts(){
		for (PresentationTaskSet set : pts){
			List<Taskd> sortedSet = new ArrayList<Taskd>(set.getCount());
			Iterator<Taskd> iterator = currentState.getLeafTasks();
			while (iterator.hasNext()){
				Taskd t = iterator.next();
				if (set.getTasks().contains(t))
					sortedSet.add(t);
			}
			set.setTasks(sortedSet);
		}
	}
	
	/**
	 * A task with 0 or 1 children becomes a leaf, and a single child is not descended into. With 2
	 * children, the node's operator is the first child's temporal operator. With 3 or more,
	 * operator priorities decide the nesting. Every node is recorded in currentState and reports
	 * completion to this simulator.
	 */
	private TaskExpression createTaskExpression(Taskd task){
		switch(task.getChildrenCount()){
			case 0: case 1:{
				//Leaf expression
				SimpleTaskExpression toReturn = new SimpleTaskExpression(task);
				toReturn.setPreconditionVerifier(verifier);
				currentState.addLeafExpression(toReturn);
				toReturn.addTaskExpressionListener(this);
				return toReturn;
			}
			case 2:{
				//Complex expression with two operands
				ComplexTaskExpression toReturn = new ComplexTaskExpression();
				toReturn.setPreconditionVerifier(verifier);
				toReturn.setTask(task);
				toReturn.setOperator(task.getChild(0).getTemporalOperator());
				toReturn.setLeftOperand(createTaskExpression(task.getChild(0)));
				toReturn.setRightOperand(createTaskExpression(task.getChild(1)));
				currentState.addComplexExpression(toReturn);
				toReturn.addTaskExpressionListener(this);
				return toReturn;
			}
			default:{
				//Complex expression with 3+ operands
				ComplexTaskExpression toReturn = (ComplexTaskExpression) streamLineOperations(task);
				toReturn.setPreconditionVerifier(verifier);
				currentState.addComplexExpression(toReturn);
				toReturn.addTaskExpressionListener(this);
				return toReturn;
			}
		}
	}

	/**
	 * Each child's temporal operator links it to the next sibling. The last child's operator is
	 * never read. A larger getPriority value binds more tightly, and equal values nest to the
	 * right. Example: with A.op=Enabling and B.op=Choice (1 ≤ 7), the result is A >> (B [] C).
	 * With A.op=Choice and B.op=Enabling (7 > 1), the result is (A [] B) >> C, and the new node
	 * becomes the root.
	 */
	private TaskExpression streamLineOperations(Taskd task) {
        ComplexTaskExpression toReturn = new ComplexTaskExpression();
        ComplexTaskExpression currentExp = toReturn;
        int currentPriority = -1;
        int nextPriority = -1;
        int childrenCount = task.getChildrenCount();
        for (int i=0;i<childrenCount;i++){
            TaskExpression exp = createTaskExpression(task.getChild(i)); //crea il sottoalbero che ha come radice il task passato come parametro
            if (i == 0){
                //operatore iniziale
                //toReturn è la prima espressione
                toReturn.setLeftOperand(exp);
                toReturn.setOperator(exp.getTask().getTemporalOperator());
                currentPriority = getPriority(exp.getTask().getTemporalOperator());
                currentExp = toReturn;
            }
            else if (i == childrenCount-1) {
                //ultimo operatore
                currentExp.setRightOperand(exp);
            }
            else {
                //operatore intermedio
            	nextPriority = getPriority(exp.getTask().getTemporalOperator());
                // The new operator binds at least as tightly, so it opens a deeper node on the
                // right that starts with this child.
                if (currentPriority <= nextPriority){
                    ComplexTaskExpression nextExp = new ComplexTaskExpression();
                    nextExp.setOperator(exp.getTask().getTemporalOperator());
                    nextExp.setLeftOperand(exp);
                    currentPriority = nextPriority;
                    currentExp.setRightOperand(nextExp);
                    currentExp = nextExp;
                }
                else{
                    // The new operator binds more loosely, so this child closes the current node.
                    // The new node then wraps the highest ancestor that binds more tightly.
                    currentExp.setRightOperand(exp);
                    currentPriority = nextPriority;
                    ComplexTaskExpression nextExp = new ComplexTaskExpression();
                    nextExp.setOperator(exp.getTask().getTemporalOperator());
                    //climb up while the ancestors bind more tightly than the new operator
                    while (currentExp.getFather() != null && getPriority(currentExp.getFather().getOperator()) > nextPriority){
                        currentExp = currentExp.getFather();
                    }
                    // With no father left, the new node replaces the root; otherwise it takes the
                    // climbed node's place under its father.
                    if (currentExp.getFather() == null)
                        toReturn = nextExp;
                    else 
                        if (currentExp == currentExp.getFather().getLeftOperand())
                            currentExp.getFather().setLeftOperand(nextExp);
                        else
                            currentExp.getFather().setRightOperand(nextExp);
                    nextExp.setLeftOperand(currentExp);
                    currentExp = nextExp;
                }
            }
        }
        // Only the top node is tied to the parent task; the inner nodes made here carry no task.
        toReturn.setTask(task);
        return toReturn;
	}
	
	/**
	 * Gives the binding strength used by streamLineOperations, where larger binds tighter.
	 * Enabling and EnablingInfo share 1, and any other operator gets -1.
	 */
	private int getPriority (Taskd.TemporalOperator op){
		switch (op){
			case Nothing:{
				return 0;
			}
			case EnablingInfo:{
				return 1;
			}
			case Enabling:{
				return 1;
			}
			case SuspendResume:{
				return 2;
			}
			case Disabling:{
				return 3;
			}
			case Synchronization:{
				return 4;
			}
			case Concurrency:{
				return 5;
			}
			case OrderIndependence:{
				return 6;
			}
			case Choice:{
				return 7;
			}
			default:{
				return -1;
			}
		}
	}
	
	
	@Override
	public void onTaskExpressionCompleted(TaskExpression e) {
		for (TaskExpressionListener listener : listeners)
		{
			listener.onTaskExpressionCompleted(e);
		}
	}
	
	/**
	 * Applies the flags set by markForMerging. Each flagged set is merged with the set its flag
	 * names and is then removed. nameTable records where it went, so a later flag naming it is
	 * sent there instead. Sets left with no tasks are removed too, and connections are then
	 * redirected as in safelyRemovePts.
	 */
	private void updateMergedPts(){
		List<PresentationTaskSet> toRemove = new ArrayList<PresentationTaskSet>();
		HashMap<PresentationTaskSet, PresentationTaskSet> nameTable = new HashMap<PresentationTaskSet, PresentationTaskSet>();
		//For every merge candidate marked, create a new PTS by merging current candidate with all the others
		//that shared the same name. Finally delete the unused PTS
		for (PresentationTaskSet s : pts){
			if (s.getMergeFlag() != null){
				PresentationTaskSet entry = getFromNameTable(nameTable, s.getMergeFlag());
				s.markForMerging(entry);
				s.merge();
				toRemove.add(s);
				nameTable.put(s, entry);
				// The flag is cleared so the next pass starts unmarked.
				s.resetMerging();
			}
		}
		for (PresentationTaskSet s : pts){
			if  (s.getCount() == 0)
				toRemove.add(s);
		}
		pts.removeAll(toRemove);
		//After the join, and since we have deleted some PTS, we have to re-direct the connections
		//toward the correct PTS
		for (PresentationTaskSet set : pts){
			for (int i=0; i < set.getConnections().size() ; i++){
				Connection c = set.getConnections().get(i);
				if (toRemove.contains(c.getTarget())){
					PresentationTaskSet p = searchContainingPts(c.getTarget());
					if (p != null){
						c.setTarget(p);
					}
					else{
						set.getConnections().remove(c);
						i--;
					}
				}
				//Delete loops
				if ((c.getTarget() == null) || (c.getTarget().equals(set))){
					set.getConnections().remove(c);
					i--;
				}
			}
		}
	}
	
	/**
	 * Follows only one recorded step; a key with no entry maps to itself.
	 */
	private PresentationTaskSet getFromNameTable(HashMap<PresentationTaskSet, PresentationTaskSet> nameTable, PresentationTaskSet key){
		if (nameTable.containsKey(key))
			return nameTable.get(key);
		return key;
	}
}
