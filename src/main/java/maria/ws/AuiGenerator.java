package maria.ws;
import it.cnr.isti.giove.aui.ActivationHandlerType;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.ChoiceElementType;
import it.cnr.isti.giove.aui.ConditionalConnType;
import it.cnr.isti.giove.aui.ConnectionType;
import it.cnr.isti.giove.aui.ElementaryConnType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.InterfaceType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.NavigatorType;
import it.cnr.isti.giove.aui.PresentationType;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TargetType;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import maria.task.ComplexTaskExpression;
import maria.task.ConditionRule;
import maria.task.Connection;
import maria.task.PresentationTaskSet;
import maria.task.SimpleTaskExpression;
import maria.task.Simulator;
import maria.task.TaskExpression;
import maria.task.Taskd;
import uri.xs.Schema;

/**
 * Builds an interface description from presentation task sets.
 */
public class AuiGenerator {

    /**
     * Mutable two-value holder used to pair a structure with its annotation.
     */
    private class Pair<L, R> { L first; R second;
        public Pair(L first, R second) { this.first = first; this.second = second; }
    }

    /**
     * Matches a leading "?" or "." followed by letters, such as ".name" or "?x".
     */
    public final static String CLEANNAME = "(\\?|\\.)[a-zA-Z]*";

    /**
     * The presentation task set structures to convert into the AUI model.
     */
    private List<PresentationTaskSet> pts;

    /**
     * The root task of the CTT-Model that contains all the information about task hierarchy.
     */
    private Taskd rootTask;

    /**
     * Bindings that have been created on the current task model.
     */
    private ArrayList<TaskOperationBinding> bindings;

    private HashMap<String,AuiGenerationStructure> idMap;

    /**
     * Contains for each activable task the corresponding ActivatorType that will enable the task.
     */
    private HashMap<Taskd, AuiGenerationStructure> systemActivator;


    private HashMap<String,String> namespaceAlias;

    private List<GroupingType> annotatedGroupings = new ArrayList<GroupingType>();

    private List<AuiGenerationStructure> validationElements = new ArrayList<AuiGenerationStructure>();

    private List<AnnotationNode> formCompletions = new ArrayList<AnnotationNode>();
    private List<Pair<AuiGenerationStructure,AnnotationNode>> appearanceChange = new ArrayList<Pair<AuiGenerationStructure,AnnotationNode>>();

    private Simulator simulator;

    private BufferedWriter annotationLog;
    private String annotationLogPath;

    Schema dataSchema = null;
    private int namespaceCount = 0;

    /**
     * Class constructor taking the simulator that provides the presentation task sets
     * and the root task of the task model to be converted into AUI format.
     * @param s the simulator of the task model.
     */
    public AuiGenerator(Simulator s) {
        this.pts = s.getPts();
        this.rootTask = s.getRootTask();
        this.simulator = s;
        idMap = new HashMap();
        systemActivator = new HashMap();
        namespaceAlias = new HashMap<String,String>();
    }

    public void setCttFileName(String path) {
        annotationLogPath = path;
    }



    /**
     * Clear the presentation task set list and reset it with the new presentation task set
     * specified as the argument.
     * @param pts
     */
    public void setPts(List<PresentationTaskSet> pts) {
        this.pts = pts;
    }

    /**
     * @return the list of presentation task set.
     */
    public List<PresentationTaskSet> getPts() {
        return pts;
    }

    /**
     * Set the root task of task model.
     * @param rootTask
     */
    public void setRootTask(Taskd rootTask) {
        this.rootTask = rootTask;
    }

    /**
     * Get the root task of task model.
     * @return the root task.
     */
    public Taskd getRootTask() {
        return rootTask;
    }

    public void setBindings(ArrayList<TaskOperationBinding> bindings) {
        // The bindings are copied before sorting, so the caller's list keeps its order.
        this.bindings = (ArrayList<TaskOperationBinding>)bindings.clone();
        if (simulator != null) {
            // Leaf tasks get consecutive order numbers starting at 0 before the sort, so the
            // ordering of bindings can follow the current leaf order.
            Iterator<Taskd> it = simulator.getCurrentState().getLeafTasks();
            int i = 0;
            while (it.hasNext()) {
                it.next().setOrder(i++);
            }
        }
        Collections.sort(this.bindings);
    }


    public List<TaskOperationBinding> getBindings() {
        return bindings;
    }

    /**
     * Generate the AUI model starting from the internal presentation task sets.
     * @return the AUI model.
     */
    public InterfaceType generateAui() {
        // Returns null when there is nothing to convert.
        if (pts == null || rootTask == null) return null;
        // Namespace numbering and aliases restart on each generation so aliases are not shared
        // between outputs.
        namespaceCount = 1;
        namespaceAlias.clear();
        String logPath = "";
        // Without a configured path, the binding log goes to "bindingRef" in the system temp
        // directory; a failure to open it is only logged, leaving annotationLog possibly null or
        // from an earlier run.
        if (annotationLogPath == null) {
            String tempdir = System.getProperty("java.io.tmpdir");
            if (!tempdir.endsWith(System.getProperty("file.separator")))
                tempdir += System.getProperty("file.separator");
            logPath = tempdir + "bindingRef";
        } else {
            logPath = annotationLogPath;
        }
        try { annotationLog = new BufferedWriter(new FileWriter(logPath)); } catch (IOException ex) {
            Logger.getLogger(AuiGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
        idMap.clear();
        InterfaceType toRet = new InterfaceType();
        createExternalFunctions(toRet);
        AuiGenerationStructure structure = new AuiGenerationStructure();
        structure.setInterfaceElement(toRet);
        structure.setSourceElement(pts);
        structure.setType(AuiGenerationStructure.Type.Interface);

        for (PresentationTaskSet set : pts) {
            PresentationType pt = new PresentationType();
            AuiGenerationStructure presentationStructure = createAuiGenerationStructure(pt, set, structure, AuiGenerationStructure.Type.Presentation);
            pt.setName(createPresentationId(set));

            // Mark the tasks that contain the groupings.
            markGroupingTasks(set);
            // Generate the GroupingType structures related to the root task.
            GroupingType rootGrouping = groupingFromMarkedTask(rootTask, presentationStructure, ""+set.getId());
            pt.setGrouping(rootGrouping);
            toRet.getPresentation().add(pt);
            // Marks set by markGroupingTasks are cleared after each presentation so they do not
            // carry over to the next set.
            rootTask.resetMark();
        }

        // Form completions and appearance rules run only after every presentation exists, since
        // they may refer to elements of any presentation.
        applyFormCompletions();
        applyAppearanceChangeRules();



        // Executing precondition
        List<PresentationTaskSet> preconditionSets = new ArrayList<PresentationTaskSet>(5);
        List<Taskd> preconditionTask = new ArrayList<Taskd>(5);

        for (AuiGenerationStructure presentationStructure : structure.getChildren())
            if (presentationStructure.getSourceElementType() == AuiGenerationStructure.SourceElementType.Pts) {
                PresentationType presentation = (PresentationType)presentationStructure.getInterfaceElement();
                PresentationTaskSet set = (PresentationTaskSet)presentationStructure.getSourceElement();
                // Insert in the precondition sets and tasks the current pts and its starting task.
                addToPreconditionTask(set, preconditionSets, preconditionTask);

                // Generate ElementaryConnType for the current presentation.
                for (Connection c : set.getConnections()) {
                    // Searches in response the leaf related to the current task that is not a task abstraction.
                    Taskd toSearch = null;
                    List<SimpleTaskExpression> leafExpressions = new ArrayList();
                    // Compute the actual enabling task (visible in the pts) related to pts task m's connection
                    // and its hierarchical position (i.e., the grouping in which the enabling task is contained).
                    toSearch = calculateEnablingVisibleTask(c.getExpression(), leafExpressions);
                    if (toSearch != null) {
                        AuiGenerationStructure taskStructure = getStructureFromTask(presentationStructure, toSearch);
                        // If the visible task is not found in the current presentation structure, is read
                        // its correspondent one with the same name in the enclosing presentation structure in the idMap dictionary.
                        if (taskStructure == null) taskStructure = idMap.get(createId(toSearch.getName(),""+set.getId()));
                        ElementaryConnType conn = new ElementaryConnType();
                        String elementaryConnId = "";

                        if (taskStructure != null)
                            switch (taskStructure.getType()) {
                                case Activator:
                                    ActivatorType activator = (ActivatorType) taskStructure.getInterfaceElement();
                                    elementaryConnId = activator.getId();
                                    break;
                                case Navigator:
                                    NavigatorType navigator = (NavigatorType) taskStructure.getInterfaceElement();
                                    elementaryConnId = navigator.getId();
                                    break;
                                case Grouping:
                                    AuiGenerationStructure str = idMap.get(createId(toSearch.getName(),""+set.getId()));
                                    // A grouping task with no registered structure for this
                                    // presentation gets no connection at all.
                                    if (str == null) continue;
                                    // A grouping task enabled by a system activator uses that
                                    // activator's id as the connection's interactor.
                                    if (systemActivator.containsKey(toSearch)) {
                                        switch (str.getType()) {
                                            case Grouping:
                                                ActivatorType act = (ActivatorType) systemActivator.get(toSearch).getInterfaceElement();
                                                elementaryConnId = act.getId();
                                                break;
                                            default:

                                        }
                                        break;
                                    }
                                    int count = 0; Taskd controlTask = null;
                                    for (SimpleTaskExpression s : leafExpressions) {
                                        if (s.getTask().getType() == Taskd.TaskCategory.Control) {
                                            count++;
                                            controlTask = s.getTask();
                                        }
                                    }
                                    ActivatorType controlTaskActivator = null;
                                    NavigatorType controlTaskNavigator = null;
                                    AuiGenerationStructure controlTaskStructure = getStructureFromTask(presentationStructure, controlTask);
                                    // Exactly one control task among the enabling leaves means
                                    // that control's activator or navigator triggers the
                                    // connection; with zero or several, a new navigator is created
                                    // instead.
                                    if (count == 1 && controlTaskStructure != null) {
                                        switch (controlTaskStructure.getType()) {
                                            case Activator:
                                                controlTaskActivator = (ActivatorType) controlTaskStructure.getInterfaceElement();
                                                elementaryConnId = controlTaskActivator.getId();
                                                break;
                                            case Navigator:
                                                controlTaskNavigator = (NavigatorType) controlTaskStructure.getInterfaceElement();
                                                elementaryConnId = controlTaskNavigator.getId();
                                                break;
                                            default:
                                        }
                                        break;
                                    }
                                    switch (str.getType()) {
                                        case Grouping:
                                                NavigatorType nav = new NavigatorType();
                                                // Generated navigator ids follow "P<set
                                                // id>_Go_to_<target presentation id>", so two
                                                // connections from the same set to the same target
                                                // produce equal ids.
                                                nav.setId("P" + set.getId() + "_Go_to_" + createPresentationId(c.getTarget()));
                                                elementaryConnId = nav.getId();
                                                GroupingType gr = (GroupingType)str.getInterfaceElement();
                                                gr.getInteractorExpressGroup().add(nav);
                                                break;
                                        default:
                                            nav = new NavigatorType();
                                            nav.setId("P" + set.getId() + "_Go_to_" + createPresentationId(c.getTarget()));
                                            elementaryConnId = nav.getId();
                                            gr = presentation.getGrouping();
                                            if (gr != null) gr.getInteractorExpressGroup().add(nav);
                                            break;
                                    }
                                    break;
                                default:
                                    NavigatorType nav = new NavigatorType();
                                    nav.setId("P" + set.getId() + "_Go_to_" + (c.getTarget() != null ? createPresentationId(c.getTarget()): ""));
                                    elementaryConnId = nav.getId();
                                    // A navigator for a plain interactor is placed beside it in
                                    // its parent grouping when there is one, otherwise in the
                                    // presentation's root grouping, which must then not be null.
                                    AuiGenerationStructure fatherStruct = taskStructure.getFather();
                                    if (fatherStruct != null && fatherStruct.getType() == AuiGenerationStructure.Type.Grouping)
                                        ((GroupingType)fatherStruct.getInterfaceElement()).getInteractorExpressGroup().add(nav);
                                    else presentation.getGrouping().getInteractorExpressGroup().add(nav);
                                    elementaryConnId = nav.getId();
                            }
                        else {
                            NavigatorType nav = new NavigatorType();
                            nav.setId("P" + set.getId() + "_Go_to_" + (c.getTarget() != null ? createPresentationId(c.getTarget()): ""));
                            elementaryConnId = nav.getId();
                            GroupingType gr = presentation.getGrouping();
                            if (gr != null) gr.getInteractorExpressGroup().add(nav);
                        }

                        conn.setInteractorId(elementaryConnId);
                        conn.setPresentationName(createPresentationId(c.getTarget()));
                        if (presentation.getConnections() == null) {
                            ConnectionType connections = new ConnectionType();
                            presentation.setConnections(connections);
                        }
                        presentation.getConnections().getElementaryConnOrComplexConnOrConditionalConn().add(conn);

                    }
                }
            }

        // Generate conditional connection structure in AUI
        generateConditionalConnectionFromPrecondition(preconditionSets, preconditionTask, toRet);

        // Single-child groupings are collapsed only after all navigators and connections have been
        // added to them.
        for (PresentationType p : toRet.getPresentation())
            if (p.getGrouping() != null)
                removeOneChildGrouping(p.getGrouping());
        if (annotationLog != null) try { annotationLog.flush(); annotationLog.close(); } catch (IOException ex) {
                Logger.getLogger(AuiGenerator.class.getName()).log(Level.SEVERE, null, ex);
            }
        return toRet;
    }
    
    /**
     * Returns the task whose interactor should trigger the connection and fills leafExpressions
     * with the leaves that were considered; the caller counts control tasks among them.
     */
    public Taskd calculateEnablingVisibleTask(TaskExpression exp, List<SimpleTaskExpression> leafExpressions) {
        Taskd toSearch = null;
        if (exp == null) return null;
        if (exp.isLeaf()) {
            // A leaf that is not shown in the presentation and has no system activator cannot
            // carry the connection, so the search climbs to the parent expression until a visible
            // task is found or the root is passed, returning null.
            if (!exp.getTask().insertInPts() && !systemActivator.containsKey(exp.getTask())) return calculateEnablingVisibleTask(exp.getFather(), leafExpressions);
            toSearch = exp.getTask(); leafExpressions.add((SimpleTaskExpression)exp);
        } else {
            ComplexTaskExpression complex = (ComplexTaskExpression) exp;
            TaskExpression leftPart = complex.getLeftOperand();
            if (leftPart.isLeaf()) {
                // An invisible left leaf contributes all leaves of the whole expression before
                // climbing, so the caller still sees every control task involved.
                if (!leftPart.getTask().insertInPts() && !systemActivator.containsKey(leftPart.getTask())) {
                    complex.getLeafs(leafExpressions);
                    return calculateEnablingVisibleTask(exp.getFather(), leafExpressions);
                }
                toSearch = leftPart.getTask(); leafExpressions.add((SimpleTaskExpression)leftPart);
            } else {
                complex = (ComplexTaskExpression)leftPart;
                TaskExpression current = complex;
                while (current.getTask() == null && current.getFather() != null) current = current.getFather();
                if (current != null) toSearch = current.getTask();
                if (!current.isLeaf()) complex.getLeafs(leafExpressions);
            }
        }
        return toSearch;
    }

    private void generateConditionalConnectionFromPrecondition(List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTask, InterfaceType aui) {
        List<TaskExpression> enabling = new ArrayList<TaskExpression>();
        // preconditionSets and preconditionTask are parallel lists: entry i of one belongs with
        // entry i of the other.
        for (int i=0; i<preconditionSets.size(); i++) {
            PresentationTaskSet set = preconditionSets.get(i);
            Taskd task = preconditionTask.get(i);
            PresentationTaskSet targetSet = null;
            enabling.clear();
            for (Connection c : set.getConnections()) {
                if (c.getExpression() == null || c.getExpression().isLeaf()) continue;
                ComplexTaskExpression exp = (ComplexTaskExpression) c.getExpression();
                // The first complex connection whose left operand is the precondition task picks
                // the target set and collects its enabling expressions; later matches are ignored.
                if (exp.getLeftOperand().getTask() != null && exp.getLeftOperand().getTask().equals(task)) {
                    targetSet = c.getTarget();
                    c.getExpression().getEnablingExpression(enabling);
                    break;
                }
            }

            PresentationTaskSet incomingSet = null;
            // The inner break leaves only the connection loop, so the last presentation set with a
            // connection into set wins as incomingSet.
            for (PresentationTaskSet s : pts)
                for (Connection c: s.getConnections())
                    if (c.getTarget().equals(set)) { incomingSet = s; break; }

            Taskd selectionTask = null;
            if (incomingSet != null) {
                for (Taskd t : incomingSet.getTasks())
                if ((t.getTaskCategory() == Taskd.TaskType.Interaction && t.getType() == Taskd.TaskCategory.SingleChoice) || (t.getTaskCategory() == Taskd.TaskType.Interaction && t.getType() == Taskd.TaskCategory.Control))
                   { selectionTask = t; break; }

                SingleChoiceType single = null; ActivatorType act = null;
                if (selectionTask != null) {
                    // The lookup key is the selection task name plus the incoming set id, matching
                    // the ids registered while the presentations were built; struct is
                    // dereferenced without a null check, so a selection task with no registered
                    // structure throws here.
                    AuiGenerationStructure struct = idMap.get(createId(selectionTask.getName(), ""+incomingSet.getId()));
                    // Exact class comparison is used, so a subclass of SingleChoiceType or
                    // ActivatorType matches neither branch and both single and act stay null.
                    if (struct.getInterfaceElement().getClass().equals(SingleChoiceType.class))
                        single = (SingleChoiceType)struct.getInterfaceElement();
                    else if (struct.getInterfaceElement().getClass().equals(ActivatorType.class))
                        act = (ActivatorType)struct.getInterfaceElement();

                }
                // This check runs only after incomingSet has already been found non-null, so it
                // never triggers here; a null incomingSet skips the whole block instead and the
                // loop moves on to the next precondition set.
                if (incomingSet == null) return;
                PresentationType pres = null;
                for (PresentationType p : aui.getPresentation())
                    if (p.getName().equals(createPresentationId(incomingSet))) { pres = p; break; }
                if (pres == null) return;
                ConnectionType connections = pres.getConnections();
                if (connections == null) {
                    connections = new ConnectionType();
                    pres.setConnections(connections);
                }
                ElementaryConnType toRemove = null;
                ConditionalConnType conditional = null;

                // Only the last matching elementary connection and the last conditional connection
                // in the list are kept; an existing conditional connection is reused so all
                // targets of one presentation collect in it.
                for (int j=0; j<connections.getElementaryConnOrComplexConnOrConditionalConn().size(); j++) {
                    Object o = connections.getElementaryConnOrComplexConnOrConditionalConn().get(j);
                    if (o.getClass().equals(ElementaryConnType.class)) {
                        ElementaryConnType elementary = (ElementaryConnType)o;
                        if (elementary.getPresentationName().equals(createPresentationId(set)))
                            toRemove = (elementary);
                    } else if (o.getClass().equals(ConditionalConnType.class))
                        conditional = (ConditionalConnType) o;
                }
                if (conditional == null) {
                    conditional = new ConditionalConnType();
                    connections.getElementaryConnOrComplexConnOrConditionalConn().add(conditional);
                }
                String genericAlias = "";
                // An elementary connection from the incoming presentation to the precondition
                // presentation is replaced by the conditional one, which takes over its interactor
                // id so the same control now fires the conditional navigation.
                if (toRemove != null) {
                    connections.getElementaryConnOrComplexConnOrConditionalConn().remove((ElementaryConnType)toRemove);
                    conditional.setInteractorId(toRemove.getInteractorId());
                    if (single != null && !single.getChoiceElement().isEmpty())
                        genericAlias = ((ChoiceElementType)single.getChoiceElement().get(0)).getGenericElementAlias();
                    TargetType condTarget = new TargetType();
                    PropertyConditionLiteral condition = new PropertyConditionLiteral();
                    if (single != null)
                        condition.setDataReference("meta:type(data:" + single.getDataReference() + "[id=ui:" + single.getId() + "/selected])");
                    else if (act != null) {
                        String dataRef = "data:[".concat(getDataReference(task.getId(), act)).concat("]");
                        condition.setDataReference(dataRef);
                    }

                    condTarget.setPresentationToLoad(toRemove.getPresentationName());
                    condTarget.setCondition(condition);
                    conditional.getTarget().add(condTarget);
                } else {
                    // With no elementary connection to replace, a dedicated navigator named
                    // "<presentation>_conditional_navigator" is added to the root grouping to
                    // trigger the conditional connection; pres.getGrouping() must not be null
                    // here.
                    if (conditional.getInteractorId() == null) {
                        NavigatorType nav = new NavigatorType();
                        nav.setId(pres.getName()+"_conditional_navigator");
                        pres.getGrouping().getInteractorExpressGroup().add(nav);
                        conditional.setInteractorId(nav.getId());
                    }
                    if (single != null && !single.getChoiceElement().isEmpty())
                        genericAlias = ((ChoiceElementType)single.getChoiceElement().get(0)).getGenericElementAlias();
                }

              if (single != null) {
                    TargetType condTarget = new TargetType();
                    PropertyConditionLiteral currentCond = new PropertyConditionLiteral();
                    currentCond.setDataReference("meta:type(data:" + single.getDataReference() + "[id=ui:" + single.getId() + "/selected])");
                    condTarget.setPresentationToLoad(createPresentationId(targetSet));
                    if (task.getPrecondition() != null && task.getPrecondition().getChildCount() == 1 && task.getPrecondition().getChildAt(0) instanceof ConditionRule) {
                        ConditionRule cr = (ConditionRule)task.getPrecondition().getChildAt(0);
                        // A single-child precondition of the form "type eq X" gives the data value
                        // X that selects this target; any other precondition shape leaves the
                        // condition without a data value.
                        if (cr.getOperand1().equals("type") && cr.getOperator() == ConditionRule.Operator.eq) {
                            String nPref = "";
                            // When the single choice's data reference carries a namespace prefix
                            // such as "ns2_order", the same "ns2_" prefix is put before the
                            // compared value, giving "ns2_X" for operand "X".
                            if (single.getDataReference().matches("ns[1-9]+_(.)*")) {
                                int firstIndex = single.getDataReference().indexOf("_");
                                nPref = single.getDataReference().substring(0, firstIndex) + "_";
                            }
                            currentCond.setDataValue(nPref+cr.getOperand2());
                        }
                    }
                    condTarget.setCondition(currentCond);
                    conditional.getTarget().add(condTarget);
                }
            }
        }
    }

    /**
     * @param precondTask precondition task identifier of the current scenario
     * @param actv container of return expression
     * @return xPath expression
     */
    private String getDataReference(String precondTask, ActivatorType actv) {
        // Returns the XPath condition for the first conditional parameter bound to precondTask,
        // such as "ns1_op/path==value"; the operation name comes from the first invoked function
        // in the activator's handlers and stays empty if there is none.
        String dataRef = "";
        String opName = "";
        for (TaskOperationBinding bind : bindings)
            for (ParameterDescriptor param : bind.getParameterDescriptors()) {
                if (param.getConditional() && param.getTask().getId().equals(precondTask)) {
                    if (actv.getEvents() != null && actv.getEvents().getActivation() != null && actv.getEvents().getActivation().getHandler() != null)
                        // Stop at the first invoked function found in any handler's sequence.
                        handlers:
                        for (ActivationHandlerType handler : actv.getEvents().getActivation().getHandler()) {
                            for (Object obj : handler.getScriptOrChangeProperty()) {
                                if (obj.getClass().equals(SequenceType.class)) {
                                    SequenceType seq = (SequenceType)obj;
                                    for (Object obj1 : seq.getStatementGroup())
                                        if (obj1.getClass().equals(InvokeFunctionType.class)) {
                                            InvokeFunctionType invoke = (InvokeFunctionType)obj1;
                                            opName = "ns1_".concat(invoke.getName());
                                            break handlers;
                                        }
                                }
                            }
                        }
                    dataRef = opName.concat("/").concat(param.getPath());
                    dataRef = dataRef.concat(getOperator(param.getOperator())).concat(param.getValue());
                    return dataRef;
                }
            }

        return dataRef;
    }

    /**
     * Unlisted operators fall back to equality.
     */
    private String getOperator(ParameterDescriptor.Operator op) {
        switch (op) {
            case Equals: return "==";
            case GreaterThan: return ">";
            case LessThan: return "<";
            default: return "==";
        }
    }
}
