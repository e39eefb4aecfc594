/*
 * Models an inner node of a binary task-expression tree: two operands joined by a temporal
 * operator, with each operand's father set back to this node by the operand setters. At run time a
 * child reports progress by calling notifyExecution on its father. That call dispatches to
 * applyPerfoming or applyComplete, which enable or disable the sibling operand according to the
 * operator and forward Performing or Complete to the next ancestor, one level per call.
 * setExecutionState pushes Enabled or Disabled downward into the operands. generatePTS walks the
 * tree to build presentation task sets and the connections between them, restarting subtrees to
 * see which leaves start out enabled.
 */
package maria.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaves are handled as SimpleTaskExpression and inner nodes as ComplexTaskExpression; every cast
 * in this class relies on isLeaf telling the two apart.
 */
public class ComplexTaskExpression extends TaskExpression {
    /**
     * Both operands are dereferenced without null checks in reset, the Disabled cascade, getLeafs,
     * calculateLeafs and most of generatePTS, so they must be set before those run.
     */
    private TaskExpression leftOperand;
    private TaskExpression rightOperand;
    /**
     * Chooses the branch in every switch below; while it is null, notifyExecution ignores all
     * child events.
     */
    private Taskd.TemporalOperator operator;

    // pattern: SEQUENCE_INDEPENDENCE
    private boolean leftComplete =false;
    /**
     * Together with leftComplete, records for Concurrency and Synchronization which side has
     * finished across separate child notifications; both are cleared once both are true, and in
     * reset.
     */
    private boolean rightComplete = false;

    /**
     * Narrows the inherited father; the cast holds when the father was set through setLeftOperand
     * or setRightOperand, which pass this complex node.
     */
    public ComplexTaskExpression getFather(){
        return (ComplexTaskExpression) super.getFather();
    }

    /**
     * Callers test this before casting an operand, choosing between adding it as a leaf and
     * recursing into it.
     */
    public boolean isLeaf(){
        return false;
    }

    /**
     * Starts an upward walk from this node; a root with no father adds nothing to the list.
     */
    public void getEnablingExpression(List<TaskExpression> enablingList){
        if (this.getFather()!=null)
            this.getFather().getEnablingExpression(enablingList, this);
    }

    /**
     * At each ancestor reached from its right operand, adds the left operand's leaves, then keeps
     * climbing, whatever the operator. For ((A >> B) ||| C) called from B: (A >> B) sees B on its
     * right and adds A; the root sees (A >> B) on its left and adds nothing.
     */
    public void getEnablingExpression(List<TaskExpression> enablingExps, TaskExpression t){
        if (t==this.rightOperand) {
            if (this.leftOperand.isLeaf()) {
                enablingExps.add(this.leftOperand);
            }else{
                // Expands a complex left operand into its leaves in left-to-right order.
                List<SimpleTaskExpression> leftLeafs = new ArrayList<SimpleTaskExpression>();
                ((ComplexTaskExpression) this.leftOperand).getLeafs(leftLeafs);
                for(SimpleTaskExpression exp: leftLeafs){
                    enablingExps.add(exp);
                }
            }
        }
        if (this.getFather()!= null)
            this.getFather().getEnablingExpression(enablingExps, this);

    }

    /**
     * Depth-first, left before right, so leaves come out in textual order: (A >> (B ||| C)) yields
     * [A, B, C].
     */
    public void getLeafs(List<SimpleTaskExpression> leafs){
        if (this.leftOperand.isLeaf())
            leafs.add((SimpleTaskExpression)this.leftOperand);
        else
            ((ComplexTaskExpression)this.leftOperand).getLeafs(leafs);
        if (this.rightOperand.isLeaf())
            leafs.add((SimpleTaskExpression)this.rightOperand);
        else
            ((ComplexTaskExpression)this.rightOperand).getLeafs(leafs);
    }

    /**
     * Same traversal as getLeafs, but collects each leaf's Taskd rather than the leaf expression.
     */
    public void getLeafTasks(List<Taskd> leafs){
        if (this.leftOperand.isLeaf())
            leafs.add(this.leftOperand.getTask());
        else
            ((ComplexTaskExpression)this.leftOperand).getLeafTasks(leafs);
        if (this.rightOperand.isLeaf())
            leafs.add(this.rightOperand.getTask());
        else
            ((ComplexTaskExpression)this.rightOperand).getLeafTasks(leafs);
    }

    /**
     * Setting the operand's father is what lets notifyExecution and getEnablingExpression climb
     * from the operand to this node; a null operand fails at setFather.
     */
    public void setLeftOperand(TaskExpression operand){
        this.leftOperand = operand;
        operand.setFather(this);
    }

    public TaskExpression getLeftOperand(){
        return this.leftOperand;
    }

    /**
     * Mirrors setLeftOperand for the right side, including the father back-link.
     */
    public void setRightOperand(TaskExpression operand){
        this.rightOperand=operand;
        operand.setFather(this);
    }

    public TaskExpression getRightOperand(){
        return this.rightOperand;
    }

    public Taskd.TemporalOperator getOperator() {
        return operator;
    }

    /**
     * Only stores the operator; states and completion flags already set are left as they are.
     */
    public void setOperator(Taskd.TemporalOperator operator) {
        this.operator = operator;
    }

    @Override
    public void reset(){
        // Assigns the field directly instead of calling setExecutionState, so no precondition
        // check or Disabled cascade runs; the operands are reset explicitly just below.
        this.executionState = ExecutionState.Disabled;
        this.leftComplete = this.rightComplete = false;
        this.leftOperand.reset();
        this.rightOperand.reset();
    }


    /**
     * Entry point for a child, passed as exp, to report its result. Error goes straight to the
     * father and so climbs to the root unchanged; Performing and Complete go to the
     * operator-specific handlers, which decide themselves whether to notify the father. Results
     * not listed are ignored.
     */
    public void notifyExecution(TaskExpression exp, ExecutionResult res){
        // pattern: HIERARCHY_ERROR
        if (this.operator!=null){
            switch(res){
                case Error:
                    if (this.getFather()!=null)
                        this.getFather().notifyExecution(this, res);
                    break;
                case Performing:
                    this.applyPerfoming(exp);
                    break;
                case Complete:
                    this.applyComplete(exp);
                    break;
            }
        }
    }

    @Override
    public void setExecutionState(ExecutionState state) {
         // solve the cannot perform case as a termination for now
        super.setExecutionState(state);
        switch(state) {
            case Enabled:
               // A failed precondition makes the node count as done: it marks itself Complete,
               // which re-enters this method but only stores the state, and then disables both
               // operands.
               if(this.getTask() != null && !this.preconditionVerifier.verifyPrecondition(this.getTask())){
                   this.setExecutionState(ExecutionState.Complete);
                   // the execution state of the father is not changed since the father has been already activated
                   if(this.leftOperand!=null)
                        this.leftOperand.setExecutionState(ExecutionState.Disabled);
                   if(this.rightOperand!=null)
                        this.rightOperand.setExecutionState(ExecutionState.Disabled);
                   // Returning skips the operator switch, so neither operand is re-enabled.
                   return;
               }
                // Choice through OrderIndependence all fall through to enable both operands at
                // once. For Choice the losing branch is disabled later, when the other one starts
                // or completes.
                switch (this.operator){
                    case Choice:
                    case Concurrency:
                        // if one arrives to disabling then the other must
                        // if one arrives to either complete or performing the other must
                    case Synchronization:
                    case SuspendResume:
                    case Disabling:
                    case OrderIndependence:
                            if(this.leftOperand!=null)
                                this.leftOperand.setExecutionState(state);
                        if(this.rightOperand!=null)
                            this.rightOperand.setExecutionState(state);
                        break;
                    // Only the left operand becomes available here; applyComplete enables the
                    // right one when the left finishes. The right operand is used without a null
                    // check when the left is optional.
                    case Enabling:
                    case EnablingInfo:
                            // only leftOperand is activated
                            if (this.leftOperand!=null) {
                                this.leftOperand.setExecutionState(state);
                                // isOptional requires the left operand to be Enabled, so it is
                                // checked only after the line above has set that state.
                                if (isOptional(leftOperand))
                                    // enabling the right operator
                                    this.rightOperand.setExecutionState(ExecutionState.Enabled);
                                // if the leftOperand is not enabled the disabling of either operators will disable the other
                            }

                        break;
                }
                break;
            // Recurses through both operands, so every node below this one ends up Disabled.
            case Disabled:
                this.leftOperand.setExecutionState(state);
                this.rightOperand.setExecutionState(state);
        }
    }

    /**
     * Builds an infix form with each complex node in parentheses; if leaves print as A, B and C,
     * (A >> (B ||| C)) prints as "(A >>  (B ||| C))" with the symbol padding shown below.
     */
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        if (this.leftOperand!=null)
            builder.append(this.leftOperand.toString());
        // Operators without a case add no symbol between the operands.
        switch (this.operator){
            case Choice:
                builder.append(" [] ");
                break;
            case Concurrency:
                builder.append(" ||| ");
                break;
            case Synchronization:
                builder.append(" |[]| ");
                break;
            case SuspendResume:
                builder.append(" |> ");
                break;
            case Disabling:
                builder.append(" [> ");
                break;
            case OrderIndependence:
                builder.append(" |=| ");
                break;
            case Enabling:
                builder.append(" >> ");
                break;
            case EnablingInfo:
                builder.append(" []>> ");
                break;
        }
        if (this.rightOperand!=null)
            builder.append(this.rightOperand.toString());
        builder.append(")");
        return builder.toString();
    }

    // the enabling pts is empty, yet it is useful as a means of signaling the correct
    // following points in case of [>,>>, etc
    protected void generatePTS(List<PresentationTaskSet> pts, PresentationTaskSet current, PresentationTaskSet enabling){
        // pts collects every generated set, current is the set being filled and enabling is the
        // set that leads into current. Choice, Concurrency and Synchronization share one branch.
        switch(this.operator){
            case Choice:
                // choice is solved with a reverse process
                // generated PTSs are wiped and a new set of PTS is generated
            case Concurrency:
                // the case of mixed operators is solved here by means of an ad-hoc procedure
            case Synchronization:
                // All leaves are collected first, then the subtree is disabled and re-enabled.
                // This clears states left by earlier simulations and re-applies the operator and
                // precondition rules, so each leaf's state shows whether it is available at the
                // start.
                List<SimpleTaskExpression> leafs = new ArrayList<SimpleTaskExpression>();
                this.calculateLeafs(leafs);
                this.setExecutionState(ExecutionState.Disabled);
                this.setExecutionState(ExecutionState.Enabled);
                // pattern: IGNORE_DISABLED_PRECONDITION
                // a somewhat convoluted way to try to insert any task differently depending on their children
                for(SimpleTaskExpression se: leafs){
                    // Only leaves that are available at the start go into current. In A ||| (B >>
                    // C), A and B are Enabled, but C stays Disabled unless B's task is optional.
                    if (se.getExecutionState()== ExecutionState.Enabled)
                        se.generatePTS(pts,current,enabling);
                }

                // pattern choice:
                // a.Ti ... Tn
                // the a task must be in the PTS if it has not a disabled
                // precondition

                // pattern combination of operator:
                // the order of operations matters
                // ex. (A|||B[]C)==(A|||C[]B)  but (B[]C|||A)<>(A|||B[]C)
                List<TaskExpression> toExpand = new ArrayList<TaskExpression>();
                // Flattens nested Choice, Concurrency and Synchronization nodes and keeps the
                // nearest sub-expressions with any other operator; leaves are not kept. For A |||
                // ((B >> C) [] D), toExpand is [(B >> C)].
                this.calculateConcurrencyExpression(toExpand, this);
                // Under Choice, each alternative whose left operand starts with a task that
                // conflicts with a precondition already in current is moved to a separate set;
                // other alternatives fill current.
                for(TaskExpression cexp: toExpand){
                    // pattern: DOUBLE_PRECONDITION_ERROR
                    if (this.operator.equals(Taskd.TemporalOperator.Choice)) {
                        // Compares the exact class, so only plain ComplexTaskExpression
                        // alternatives take the conflict path.
                        if(cexp.getClass().equals(ComplexTaskExpression.class)) {
                            ComplexTaskExpression c = (ComplexTaskExpression) cexp;
                            TaskExpression lOp = c.getLeftOperand();
                            List<Taskd> toBeRemoved = new ArrayList<Taskd>();
                            // The first leaf of the left operand's task is the task the user would
                            // meet first in this alternative.
                            Taskd firstLeaf = getFirstLeafTask(lOp.getTask());
                            if (firstLeaf != null) {
                                // firstLeaf is compared against every other task in current;
                                // comparing it with itself is skipped.
                                for (Taskd t : current.getTasks()) {
                                    // firstLeaf is queued once for every other task in the set whose
                                    // precondition has an incompatible rule against its own.
                                    if (t.equals(firstLeaf) || !(firstLeaf != null && firstLeaf.getPrecondition() != null && checkPrecondition(t.getPrecondition(), firstLeaf.getPrecondition())))
                                        continue;
                                    toBeRemoved.add(firstLeaf);
                                }
                                current.getTask().removeAll(toBeRemoved);
                            }
                            // A conflict splits the alternative into newSet. Every set with a
                            // connection into current gains a cloned connection into newSet.
                            // newSet takes current's outgoing connections and current's tasks that
                            // have no precondition. The alternative then fills newSet, with
                            // current as its enabling set.
                            if (toBeRemoved.size() > 0) {
                                // generate a new PTS
                                PresentationTaskSet newSet = new PresentationTaskSet();
                                // change the enabling taskset
                                for (PresentationTaskSet s : pts) {
                                    for (Connection _c : s.getConnections()) {
                                        // The break limits each predecessor set to one cloned
                                        // connection into newSet.
                                        if (_c.getTarget().equals(current)) {
                                            Connection newC = _c.clone();
                                            newC.setTarget(newSet);
                                            s.addConnection(newC);
                                            break;
                                        }
                                    }
                                }
                                // make a copy of all the current connections
                                for (Connection _c : current.getConnections()) {
                                    // Passes current's own Connection objects, without cloning
                                    // them as done above.
                                    newSet.addConnection(_c);
                                }
                                pts.add(newSet);
                                for (Taskd _currTask : current.getTask()) {
                                    // Tasks without a precondition are carried over.
                                    if (!hasPrecondition(_currTask))
                                        newSet.addTask(_currTask);
                                }
                                // Passing current as enabling lets an Enabling operator inside the
                                // alternative fall back to it if newSet stays empty.
                                cexp.generatePTS(pts, newSet, current);
                            } else {
                                // With no conflict the alternative shares current with the others.
                                cexp.generatePTS(pts, current, enabling);
                            }
                        } else {
                            cexp.generatePTS(pts, current, enabling);
                        }
                    }else {
                        cexp.generatePTS(pts, current, enabling);
                    }
                }
                break;
            // The interrupting right side is restarted to find its leaves that are available at
            // once. The left side builds its sets in a separate list, and each of those sets also
            // gets those interrupting tasks, so the interruption is offered at every step of the
            // left side. Example: for T1 [> (T2 >> T3), only T2 is Enabled after the restart, so
            // every set built for T1 also lists T2.
            case SuspendResume:
            case Disabling:
                // follow the operands
                List<SimpleTaskExpression> leafs2 = new ArrayList<SimpleTaskExpression>();
                // Interrupting tasks are the right operand's leaves that are enabled once it is
                // restarted below.
                if (this.rightOperand.isLeaf())
                    leafs2.add((SimpleTaskExpression)this.rightOperand);
                else
                    ((ComplexTaskExpression)this.rightOperand).calculateLeafs(leafs2);
                // Disabling first and then enabling gives the right subtree a fresh start,
                // whatever earlier simulation left in it.
                this.rightOperand.setExecutionState(ExecutionState.Disabled);
                this.rightOperand.setExecutionState(ExecutionState.Enabled);
                // better to pass to the right PTS the tasks that are enabled and predecedes the disable
                // afterwards it is easier to follow the left PTS
                List<Taskd> enabledTasks = new ArrayList<Taskd>();
                for(SimpleTaskExpression se: leafs2){
                    if (se.getExecutionState()== ExecutionState.Enabled)
                        enabledTasks.add(se.getTask());
                }
                // current is seeded into the list so the interrupting tasks are also added to it.
                // The set != current check below then keeps it from being added to pts again.
                List<PresentationTaskSet> leftPts = new ArrayList<PresentationTaskSet>();
                leftPts.add(current);
                // The left operand writes into leftPts rather than pts, so its sets can be
                // extended before they are published.
                this.leftOperand.generatePTS(leftPts, current, enabling);
                for (PresentationTaskSet set: leftPts) {
                    for(Taskd td: enabledTasks){
                        set.addTask(td);
                    }
                }
                for (PresentationTaskSet set: leftPts){
                    if (set!=current)
                        pts.add(set);
                }

                // The right operand fills current, with the same enabling set this node received.
                this.rightOperand.generatePTS(pts, current, enabling);
                break;
            // The left operand fills current, and the right operand gets a fresh set. A connection
            // labelled with this expression leads from the sets holding the left operand's
            // finishing tasks into that fresh set.
            case Enabling:
            case EnablingInfo:
                // take all the terminating tasks of the left operand and then generate a transition,
                // continue on the left operand

                // pattern: RIGHT_OPERAND_ENABLING_ROOT
                // in case of an enabling instruction en R.h this operator is used to enable R.h
                // however if the R.h instruction is included in the PTS the resulting PTS is
                // not correct (hint: pts.addTask(rightOperand) is incorrect)

                // pattern: RIGHT_INTERRUPTION
                // in case of a right operand like [T2]> (T4 s: int ... where cond)
                // then the T2 will be chosen to grow the PTS set, however this does not make sense.

                if (this.rightOperand.isLeaf()){
                    // A right leaf whose task is not to be inserted in a set, or whose task object
                    // has a precondition, gets no set of its own: both operands fill current and
                    // no connection is made.
                    Taskd re = this.rightOperand.getTask();
                    if (re!=null&&(!re.insertInPts()||re.getTaskObject().getPrecondition()!=null)){
                        this.leftOperand.generatePTS(pts, current, enabling);
                        this.rightOperand.generatePTS(pts, current, enabling);
                        return;
                    }
                }
                // newSet is added to pts before any connection points to it or the right operand
                // fills it.
                this.leftOperand.generatePTS(pts,current,enabling);
                PresentationTaskSet newSet = new PresentationTaskSet();
                pts.add(newSet);
                List<TaskExpression> enablingList = new ArrayList<TaskExpression>();
                // An empty current set is replaced by the enabling set, if any, which then also
                // becomes the enabling set passed to the right operand below.
                if (current.isEmpty() && enabling != null)
                    current=enabling;
                // pattern: RIGHT_INTERRUPTION
                // case of a right operand like [T2]> (T4 s: int ... where cond)
                if (!this.leftOperand.isLeaf()) {
                    // Simulates the left operand leaf by leaf to find the tasks that finish it. A
                    // leaf is kept only if the whole left operand reports Complete right after
                    // that leaf executes.
                    ComplexTaskExpression cleft = (ComplexTaskExpression) this.leftOperand;
                    List<SimpleTaskExpression> leftLeafs = new ArrayList<SimpleTaskExpression>();
                    cleft.calculateLeafs(leftLeafs);
                    // added to get the result of the operation
                    for (SimpleTaskExpression se : leftLeafs) {
                        // Resetting the left operand to Performing before each leaf keeps a
                        // Complete reached on an earlier leaf from counting for later ones; on a
                        // complex node Performing is only stored and does not cascade.
                        this.leftOperand.setExecutionState(ExecutionState.Performing);
                        se.setExecutionState(ExecutionState.Enabled);
                        se.execute();
                        // add the tasks that are completed
                        if (this.leftOperand.getExecutionState() == ExecutionState.Complete) {
                            enablingList.add(se);
                        }
                    }
                    // add the starting connections
                    boolean toAdd = true;
                    // Each set that contains a finishing task's Taskd gets a connection into
                    // newSet.
                    for (TaskExpression exp : enablingList) {
                        if (exp.isLeaf()) {
                            for (PresentationTaskSet s : pts) {
                                if (s.getTasks().contains(exp.getTask())) {
                                    s.addConnection(this, newSet);
                                    toAdd = false;
                                }
                            }
                        }
                    }
                    // With no such set found, the transition starts from current, which may have
                    // been replaced by enabling above.
                    if (toAdd)
                        current.addConnection(this, newSet);
                }else{
                    // the left operand must be enabled since it is the first in enabling
                    current.addConnection(this, newSet);
                }
                // The right operand fills newSet, with current as its enabling set.
                this.rightOperand.generatePTS(pts,newSet, current);
                break;
            // OrderIndependence, and any operator without a case above, lets both operands fill
            // current with no new set or connection.
            default:
                this.leftOperand.generatePTS(pts,current,enabling);
                this.rightOperand.generatePTS(pts,current,enabling);
                break;
        }
    }
    /**
     * Follows child 0 down until a task has no children; a null task yields null. A task with
     * first child X, where X has no children, returns X.
     */
    private Taskd getFirstLeafTask(Taskd t){
        if (t==null)
            return null;
        if (t.getChildren().isEmpty())
            return t;
        else return getFirstLeafTask(t.getChild(0));
    }

    // pattern: DOUBLE_PRECONDITION_CHECK_FUNCTION
    private boolean hasPrecondition(Taskd task){
        // An existing precondition with no child rules counts as having none, so such a task is
        // still carried into a new set.
        if (task.getPrecondition()!=null && task.getPrecondition().getChildCount()>0)
            return true;
        return false;
    }

    /**
     * Compares every rule of r1 with every rule of r2 that has the same first operand, and returns
     * true on the first incompatible pair. A null group on either side never conflicts. Each child
     * is assumed to be a ConditionRule.
     */
    private boolean checkPrecondition(RuleGroup r1, RuleGroup r2){
        if (r1==null || r2==null)
            return false;
        for(int i=0; i<r1.getChildCount();i++){
            ConditionRule c = (ConditionRule)r1.getChildAt(i);
            String op1 = c.getOperand1();
            String op2 = c.getOperand2();
            // Operators are compared by their enum constant names.
            String operator1 = c.getOperator().name();
            for(int j=0; j<r2.getChildCount();j++){
                ConditionRule _c = (ConditionRule)r2.getChildAt(j);
                if(_c.getOperand1().equals(op1)){
                    // must check if it is an incompatible precondition
                    if (areIncompatibleValues(op2, _c.getOperand2(), operator1,_c.getOperator().name()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Only two equality rules with different values conflict: x eq 13 against x eq 11 gives true,
     * and x eq 13 against x eq 13 gives false. Any pair where either operator is not eq gives
     * false.
     */
    private boolean areIncompatibleValues(String val1, String val2, String operator1, String operator2){
        // pattern "==13 PRIMO and == 11 PRIMO"
        if (operator1.equals("eq") && operator1.equals(operator2) && !val1.equals(val2))
            return true;
        return false;
    }

    /**
     * Same left-to-right, depth-first order as getLeafs; generatePTS uses this variant.
     */
    public void calculateLeafs(List<SimpleTaskExpression> leafs){
        if (this.leftOperand.isLeaf())
            leafs.add((SimpleTaskExpression)this.leftOperand);
        else
            ((ComplexTaskExpression)this.leftOperand).calculateLeafs(leafs);
        if (this.rightOperand.isLeaf())
            leafs.add((SimpleTaskExpression)this.rightOperand);
        else
            ((ComplexTaskExpression)this.rightOperand).calculateLeafs(leafs);
    }

    /**
     * Stops at leaves without adding them; only complex nodes under other operators end up in exp.
     */
    private void calculateConcurrencyExpression(List<TaskExpression> exp, TaskExpression current){
        if(current.isLeaf())
            return;
        ComplexTaskExpression complex = (ComplexTaskExpression)current;
        if (complex.getOperator()== Taskd.TemporalOperator.Concurrency||complex.getOperator()== Taskd.TemporalOperator.Choice||complex.getOperator()== Taskd.TemporalOperator.Synchronization)
        {
            calculateConcurrencyExpression(exp,complex.getLeftOperand());
            calculateConcurrencyExpression(exp, complex.getRightOperand());
        } else {
            exp.add(current);
        }
    }

    /**
     * Runs when child exp reports Complete. Each operator decides whether this node completes, and
     * when it does, the father is told so the completion climbs the tree.
     */
    private void applyComplete(TaskExpression exp){
        switch(this.operator){
            // The child that completes wins the choice: the other side is disabled and the choice
            // itself completes at once.
            case Choice:
                // pattern: HIERARCHICAL //still missing ifs strange semantics
                // enabling simply reverses the operations
                if (this.isLeftChild(exp))
                    this.rightOperand.setExecutionState(ExecutionState.Disabled);
                else if (this.isRightChild(exp))
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                // pattern: HIERARCHY_ERROR
                this.setExecutionState(ExecutionState.Complete);
                this.raiseTaskCompleted();
                if (this.getFather()!=null)
                    this.getFather().notifyExecution(this,TaskExpression.ExecutionResult.Complete);
                break;
            case Concurrency:
            case Synchronization:
                // A side counts as done if it is the child reporting now, or is optional and still
                // Enabled, or is already Complete. For A ||| B, A completing sets only
                // leftComplete, so the node goes Performing; B completing later sets
                // rightComplete, and the node completes.
                if (this.isLeftChild(exp) || this.isOptional(this.leftOperand) || this.leftOperand.executionState==ExecutionState.Complete)
                    this.leftComplete=true;
                if (this.isRightChild(exp) || this.isOptional(this.rightOperand) || this.rightOperand.executionState==ExecutionState.Complete)
                    this.rightComplete = true;
                if (this.leftComplete&&this.rightComplete){
                    this.setExecutionState(ExecutionState.Complete);
                    this.raiseTaskCompleted();
                    if (this.getFather()!=null)
                        this.getFather().notifyExecution(this,TaskExpression.ExecutionResult.Complete);
                    // The flags are cleared after the father has been notified, so a later run of
                    // this node starts with neither side done.
                    this.leftComplete=false;
                    this.rightComplete=false;
                } else {
                    this.setExecutionState(ExecutionState.Performing);
                    if (this.getFather() != null) {
                        this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                    }
                }
                    break;
            // Completing the left side ends the whole expression and disables the interrupter.
            // Completing the right side re-enables both, so the left resumes and can be
            // interrupted again.
            case SuspendResume:
                // pattern: HIERARCHICAL
                if (this.isLeftChild(exp)){
                    this.rightOperand.setExecutionState(ExecutionState.Disabled);
                    this.setExecutionState(ExecutionState.Complete);
                    this.raiseTaskCompleted();
                    // pattern: HIERARCHY_ERROR
                    if(this.getFather()!=null)
                        this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Complete);
                } else if (this.isRightChild(exp)) {
                    this.leftOperand.setExecutionState(ExecutionState.Enabled);
                    this.rightOperand.setExecutionState(ExecutionState.Enabled);
                }
                break;
            // Only the interrupting right side can finish a Disabling node; a completed left side
            // changes nothing here.
            case Disabling:
                // pattern: HIERARCHICAL
                if (this.isRightChild(exp)){
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                    this.setExecutionState(ExecutionState.Complete);
                    this.raiseTaskCompleted();
                    // pattern: HIERARCHY_ERROR
                    if(this.getFather()!=null)
                        this.getFather().notifyExecution(this,TaskExpression.ExecutionResult.Complete);
                }
                break;
            // enableOrderIndependence(true) re-enables the sibling branches still waiting, and the
            // node completes only when nothing was left to enable.
            case OrderIndependence:
                // pattern not automated
                if (this.enableOrderIndependence(true)) {
                    this.setExecutionState(ExecutionState.Complete);
                    this.raiseTaskCompleted();
                    // pattern: HIERARCHY_ERROR
                    if (this.getFather()!=null)
                        this.getFather().notifyExecution(this,TaskExpression.ExecutionResult.Complete);
                } else {
                    this.setExecutionState(ExecutionState.Performing);
                    // pattern: HIERARCHY_ERROR
                    if (this.getFather() != null) {
                    }
                }
                break;
            // When the left side finishes and the right task is optional, the sequence is already
            // complete; the right side is still enabled, after the father has been notified, so it
            // can be done optionally. Otherwise the right side is enabled and the node stays
            // Performing.
            case Enabling:
            case EnablingInfo:
                // pattern HIERARCHICAL
                if (this.isLeftChild(exp)) {
                    // pattern: SEQUENCE_OPTIONAL
                    if (this.rightOperand.getTask()!=null && this.rightOperand.getTask().isOptional()){
                        this.setExecutionState(ExecutionState.Complete);
                        this.raiseTaskCompleted();
                        // pattern: HIERARCHY_ERROR
                        if(this.getFather() !=null)
                            this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Complete);
                        this.rightOperand.setExecutionState(ExecutionState.Enabled);
                    } else {
                        this.rightOperand.setExecutionState(ExecutionState.Enabled);
                        this.setExecutionState(ExecutionState.Performing);
                        // pattern: HIERARCHY_ERROR
                        if (this.getFather() != null) {
                            this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                        }
                    }
                } else if (this.isRightChild(exp)) {
                    this.setExecutionState(ExecutionState.Complete);
                    this.raiseTaskCompleted();
                    // pattern: HIERARCHY_ERROR
                    if (this.getFather() != null) {
                        this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Complete);
                    }
                }
                break;
        }
        // For an iterative task, a completed node is enabled again; this cascades into the
        // operands, so the expression can run once more.
        if(this.getTask()!=null && this.getTask().isIterative()&& this.getExecutionState()==ExecutionState.Complete){
            this.setExecutionState(ExecutionState.Enabled);
        }
    }

    /**
     * Both walks are stored before being combined, so both always run and change states, even when
     * the upward walk already found work pending.
     */
    private boolean enableOrderIndependence(boolean enable){
        boolean complete1 = this.enableOrderIndependenceUpwards(enable);
        boolean complete2 = this.enableOrderIndependenceDownwards(this, enable);
        return complete1 && complete2;
    }

    /**
     * true means nothing below needed switching. A leaf in the before state is switched and
     * returns false; a leaf in any other state returns true. Nested OrderIndependence nodes are
     * searched through. Any other complex node counts as done if Complete, or, when disabling,
     * Performing; otherwise it is switched as a whole. Example with enable true: leaves A Complete
     * and B Disabled make B Enabled and return false.
     */
    private boolean enableOrderIndependenceDownwards(TaskExpression exp, boolean enable){
        // in case of enable==true we look for Disabled and we convert them to enable, in case of enable==false we do the opposite
        ExecutionState before = ExecutionState.Disabled;
        ExecutionState after = ExecutionState.Enabled;
        if (!enable) {
            before = ExecutionState.Enabled;
            after = ExecutionState.Disabled;
        }
        if (exp.isLeaf()){
            if (exp.getExecutionState()==before) {
                exp.setExecutionState(after);
                return false;
            }
            return true;
        }

        boolean complete=true;
        ComplexTaskExpression cexp =(ComplexTaskExpression) exp;
        if (cexp.getOperator()==Taskd.TemporalOperator.OrderIndependence){
            boolean comp1 = this.enableOrderIndependenceDownwards(cexp.getLeftOperand(), enable);
            boolean comp2 = complete? this.enableOrderIndependenceDownwards(cexp.getRightOperand(),enable):complete;
            complete = comp1 && comp2 && complete;
            return complete;
        } else {
            if (cexp.getExecutionState() == ExecutionState.Complete || (!enable && (cexp.getExecutionState() == ExecutionState.Performing))) {
                return true;
            }
            cexp.setExecutionState(after);
            return false;
        }
    }

    /**
     * Climbs through consecutive OrderIndependence ancestors and applies the downward pass to the
     * sibling branch off the path at each one, stopping at the first ancestor with another
     * operator. Once one sibling reports pending work, && skips the calls for higher siblings.
     */
    private boolean enableOrderIndependenceUpwards(boolean enable){
        ComplexTaskExpression cursor = this.getFather();
        ComplexTaskExpression previous=this;
        boolean complete = true;
        while(cursor!=null && cursor.getOperator()== Taskd.TemporalOperator.OrderIndependence){
            // Identity comparison tells which side of the ancestor the walk came from.
            if (cursor.getRightOperand()==previous){
                if(cursor.getLeftOperand()!=null)
                    complete = complete && this.enableOrderIndependenceDownwards(cursor.getLeftOperand(), enable);
            } else {
                if (cursor.getRightOperand()!=null)
                    complete = complete && this.enableOrderIndependenceDownwards(cursor.getRightOperand(), enable);
            }
            previous = cursor;
            cursor=cursor.getFather();
        }
        return complete;
    }

    /**
     * Runs when child exp reports that it has started, and commits the operator's choice before
     * forwarding Performing to the father.
     */
    private void applyPerfoming(TaskExpression exp){
        switch(this.operator){
            // The first side to start takes the choice, and the other is disabled for the rest of
            // this run.
            case Choice:
                if (this.isLeftChild(exp))
                    this.rightOperand.setExecutionState(ExecutionState.Disabled);
                else if (this.isRightChild(exp))
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                this.setExecutionState(ExecutionState.Performing);
                if (this.getFather() != null) {
                    // pattern: HIERARCHY_ERROR
                    this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                }
                break;
            // A starting interrupter suspends the left side; applyComplete re-enables it when the
            // interrupter finishes.
            case SuspendResume:
                if (this.isRightChild(exp))
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                this.setExecutionState(ExecutionState.Performing);
                if (this.getFather() != null) {
                    // pattern: HIERARCHY_ERROR
                    this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                }
                break;
            // Once the left side is under way the interrupter becomes available; once the
            // interrupter starts, the left side is shut off.
            case Disabling:
                if (this.isRightChild(exp))
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                if (this.isLeftChild(exp))
                    this.rightOperand.setExecutionState(ExecutionState.Enabled);
                this.setExecutionState(ExecutionState.Performing);
                if (this.getFather() != null) {
                    // pattern: HIERARCHY_ERROR
                    this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                }
                break;
            // While one branch runs, every sibling branch that is still Enabled is disabled, so
            // only one runs at a time; applyComplete re-enables the rest.
            case OrderIndependence:
                this.enableOrderIndependence(false);
                this.setExecutionState(ExecutionState.Performing);
                if (this.getFather()!=null){
                    // pattern: HIERARCHY_ERROR
                    this.getFather().notifyExecution(this,TaskExpression.ExecutionResult.Performing);
                }
                break;
            // Whichever side starts disables the other.
            case Enabling:
            case EnablingInfo:
                if (this.isLeftChild(exp))
                    this.rightOperand.setExecutionState(ExecutionState.Disabled);
                else if (this.isRightChild(exp))
                    this.leftOperand.setExecutionState(ExecutionState.Disabled);
                this.setExecutionState(ExecutionState.Performing);
                if (this.getFather() != null) {
                    // pattern: HIERARCHY_ERROR
                    this.getFather().notifyExecution(this, TaskExpression.ExecutionResult.Performing);
                }
                break;
        }
    }

    /**
     * Matches by reference, not equals, since exp is the exact child object that reported.
     */
    private boolean isRightChild(TaskExpression t){
        if (this.rightOperand!=null && this.rightOperand==t)
            return true;
        return false;
    }

    private boolean isLeftChild(TaskExpression t){
        if(this.leftOperand!=null && this.leftOperand==t)
            return true;
        return false;
    }

    /**
     * A task counts as skippable only while it is optional and still Enabled; an optional task
     * that has started or finished no longer does.
     */
    private boolean isOptional(TaskExpression t){
        return t.getTask() != null && t.getTask().isOptional() && t.getExecutionState() == ExecutionState.Enabled;
    }

    /**
     * Pre-order search: this node's own task first, then the left subtree, then the right; the
     * first match by equals wins, and null means no match.
     */
    public TaskExpression search(Taskd task){
        if (this.getTask() !=null && this.getTask().equals(task))
            return this;
        if (this.leftOperand!=null){
            TaskExpression leftSearch = this.leftOperand.search(task);
            if (leftSearch!=null)
                return leftSearch;
        }
        if (this.rightOperand!=null){
            TaskExpression rightSearch = this.rightOperand.search(task);
            if (rightSearch!=null)
                return rightSearch;
        }
        return null;
    }
}
