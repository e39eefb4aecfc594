/*
 * Converts the presentation task sets of a task-model simulator, together with task-to-operation
 * bindings and service annotations, into an abstract interface model. generateAui first builds the
 * external web-service functions and the data schema. It then marks each set's visible tasks and
 * walks them through groupingFromMarkedTask and createInteractor, which build interactors from
 * parameter bindings and annotations. That walk fills shared state (idMap, systemActivator and the
 * annotation, validation, form-completion and appearance lists), which the later steps read: form
 * completions, appearance rules, elementary and conditional connections, and a final pruning of
 * groupings. Bindings set through setBindings drive the functions, activators and data references,
 * so they must be in place before generateAui runs.
 */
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
import it.cnr.isti.giove.aui.ActivationEventType;
import it.cnr.isti.giove.aui.AlarmType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.FeedbackType;
import it.cnr.isti.giove.aui.IfType;
import it.cnr.isti.giove.aui.MultipleChoiceType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.TextEditType;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import maria.ws.annotations.expression.Parser;
import maria.ws.annotations.expression.Scanner;
import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeAction;
import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeRule;
import it.cnr.isti.giove.aui.BinaryOperationGroup;
import it.cnr.isti.giove.aui.BinaryOperationLiteral;
import it.cnr.isti.giove.aui.BoolOperatorValueType;
import java.math.BigInteger;
import org.servface.servfaceannotationmodel.v1_2.annotations.Unit;
import uri.xs.Element;
import it.cnr.isti.giove.aui.RepeaterType;
import it.cnr.isti.giove.aui.ValidationLevelType;
import it.cnr.isti.giove.aui.ValidationType;
import java.util.Stack;
import it.cnr.isti.giove.aui.ValidationNotEmptyType;
import it.cnr.isti.giove.aui.ValidationRegexpType;
import org.servface.servfaceannotationmodel.v1_2.annotations.ExpressionType;
import org.servface.servfaceannotationmodel.v1_2.annotations.Validation;
import it.cnr.isti.giove.aui.DataType;
import it.cnr.isti.giove.aui.ExternalFunctionEnum;
import it.cnr.isti.giove.aui.ExternalFunctionListType;
import it.cnr.isti.giove.aui.ExternalFunctionType;
import net.java.dev.wadl._2009._02.Param;
import net.java.dev.wadl._2009._02.Representation;
import org.xmlsoap.schemas.wsdl.TPart;
import uri.xs.ComplexType;
import uri.xs.Sequence;
import java.util.ListIterator;

/**
 * Builds an interface description from presentation task sets.
 */
public class AuiGenerator {

    /**
     * Minimal two-field holder; its only use here is in appearanceChange, where it ties an
     * interactor's generation structure (first) to the appearance-change annotation node (second)
     * that applyAppearanceChangeRules turns into an event handler.
     */
    private class Pair<L, R> { L first; R second;
        public Pair(L first, R second) { this.first = first; this.second = second; }
    }

    /**
     * Regular expression matching a '?' or '.' followed by letters, used with replaceAll to cut
     * such tails from service names when building references. For example "Weather.svc" becomes
     * "Weather" and "GetData?wsdl" becomes "GetData", because the whole ".svc" or "?wsdl" run
     * matches and is replaced by nothing.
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
    private ArrayList<TaskOperationBinding> bindings = new ArrayList<TaskOperationBinding>();

    /**
     * Maps generated interactor ids, built by createId, to the generation structure that holds the
     * interactor. Filled during the grouping walk and read afterwards by connection generation,
     * unit handling, validation and appearance rules; for system tasks with no binding and no
     * special type, the entry for the task id points at the enclosing grouping structure instead.
     */
    private HashMap<String,AuiGenerationStructure> idMap;

    /**
     * Contains for each activable task the corresponding ActivatorType that will enable the task.
     */
    private HashMap<Taskd, AuiGenerationStructure> systemActivator;


    /**
     * Maps a namespace URI to a short alias of the form "nsN". generateAui clears it and resets
     * namespaceCount to 1, so the first namespace met in a run becomes "ns1";
     * getDataModelReference and loadDataTypeDefinition build data names from these aliases.
     */
    private HashMap<String,String> namespaceAlias;

    /**
     * Groupings and repeaters that carry annotations or stand for lists; removeOneChildGrouping
     * never flattens a grouping in this list into its parent, and only absorbs one into an
     * unannotated parent.
     */
    private List<GroupingType> annotatedGroupings = new ArrayList<GroupingType>();

    /**
     * Structures of interactors whose annotations ask for validation, a mandatory value or a
     * format; createWsCall turns each matching entry into validation statements and removes it
     * from this list.
     */
    private List<AuiGenerationStructure> validationElements = new ArrayList<AuiGenerationStructure>();

    /**
     * Form-completion annotation nodes collected by applyAnnotationInfo during the walk and
     * processed once all presentations exist by applyFormCompletions.
     */
    private List<AnnotationNode> formCompletions = new ArrayList<AnnotationNode>();
    /**
     * Pairs of an interactor structure and its appearance annotation, collected by
     * applyAnnotationInfo and turned into handlers by applyAppearanceChangeRules after the walk.
     */
    private List<Pair<AuiGenerationStructure,AnnotationNode>> appearanceChange = new ArrayList<Pair<AuiGenerationStructure,AnnotationNode>>();

    /**
     * Source of the task expression tree and of the current state's leaf tasks;
     * getEnablingExpression, searchTaskInput and getSimpleExpression all depend on it.
     */
    private Simulator simulator;

    /**
     * Writer for the annotation log, opened by generateAui and closed at its end; each entry is
     * "id!fullpath". When opening fails the exception is logged and addAnnotationLogEntry still
     * guards against a null writer.
     */
    private BufferedWriter annotationLog;
    /**
     * Path of the annotation log set through setCttFileName; when null, generateAui writes to a
     * file named bindingRef in the system temp directory.
     */
    private String annotationLogPath;

    /**
     * The XML schema stored inside the interface's data element; createExternalFunctions creates
     * or reuses it, and applyAnnotationInfo adds one float element per unit-annotated parameter.
     */
    Schema dataSchema = null;
    /**
     * Next number used for a namespace alias; loadDataTypeDefinition and createExternalFunctions
     * increment it each time they assign a new alias.
     */
    private int namespaceCount = 0;

    /**
     * Class constructor taking the simulator that provides the presentation task sets
     * and the root task of the task model to be converted into AUI format.
     * @param s the simulator of the task model.
     */
    public AuiGenerator(Simulator s) {
        // Presentation sets and root task are read once here; setPts and setRootTask can replace
        // them later. The maps created here are reused across generateAui calls, which clears
        // idMap and namespaceAlias.
        this.pts = s.getPts();
        this.rootTask = s.getRootTask();
        this.simulator = s;
        idMap = new HashMap();
        systemActivator = new HashMap();
        namespaceAlias = new HashMap<String,String>();
    }

    /**
     * Sets where the annotation log is written; FileWriter opened with a path truncates the file,
     * so each generateAui run replaces the previous log.
     */
    public void setCttFileName(String path) {
        annotationLogPath = path;
    }



    /**
     * Clear the presentation task set list and reset it with the new presentation task set
     * specified as the argument.
     * @param pts
     */
    public void setPts(List<PresentationTaskSet> pts) {
        // Stores the given list itself; later changes to it by the caller are seen by generateAui
        // and createPresentationId.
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

    /**
     * Stores a shallow copy of the bindings, so the caller's list order is untouched while the
     * descriptors and tasks are shared.
     */
    public void setBindings(ArrayList<TaskOperationBinding> bindings) {
        this.bindings = (ArrayList<TaskOperationBinding>)bindings.clone();
        if (simulator != null) {
            // Leaf tasks of the current state are numbered 0, 1, 2, ... in iteration order before
            // the sort, so the numbers on the tasks are current when the bindings are ordered.
            Iterator<Taskd> it = simulator.getCurrentState().getLeafTasks();
            int i = 0;
            while (it.hasNext()) {
                it.next().setOrder(i++);
            }
        }
        // Sorted by the natural ordering of TaskOperationBinding; searchBinding and the loops over
        // bindings return the first match in this order.
        Collections.sort(this.bindings);
    }


    /**
     * Returns the internal sorted copy, not the list passed to setBindings; changes to it affect
     * later generation.
     */
    public List<TaskOperationBinding> getBindings() {
        return bindings;
    }

    /**
     * Generate the AUI model starting from the internal presentation task sets.
     * @return the AUI model.
     */
    public InterfaceType generateAui() {
        // Without presentation sets or a root task nothing can be built, so null is returned and
        // no log file is opened.
        if (pts == null || rootTask == null) return null;
        // Restarting the counter at 1 and clearing the aliases makes alias numbering depend only
        // on the order in which this run meets namespaces.
        namespaceCount = 1;
        namespaceAlias.clear();
        String logPath = "";
        // The temp directory path may lack a trailing separator, so one is appended before the
        // file name "bindingRef".
        if (annotationLogPath == null) {
            String tempdir = System.getProperty("java.io.tmpdir");
            if (!tempdir.endsWith(System.getProperty("file.separator")))
                tempdir += System.getProperty("file.separator");
            logPath = tempdir + "bindingRef";
        } else {
            logPath = annotationLogPath;
        }
        // A failure to open the log is only logged; generation continues and log entries are then
        // dropped.
        try { annotationLog = new BufferedWriter(new FileWriter(logPath)); } catch (IOException ex) {
            Logger.getLogger(AuiGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Cleared so ids from a previous run cannot be resolved into structures of the old model.
        idMap.clear();
        InterfaceType toRet = new InterfaceType();
        toRet.setType("aui");
        // Must run before the presentation walk: it fills namespaceAlias and dataSchema, which
        // getDataModelReference and the unit handling in applyAnnotationInfo read.
        createExternalFunctions(toRet);
        // Root of the generation structure tree; every presentation structure becomes its child
        // and every grouping or interactor hangs below one of those.
        AuiGenerationStructure structure = new AuiGenerationStructure();
        structure.setInterfaceElement(toRet);
        structure.setSourceElement(pts);
        structure.setType(AuiGenerationStructure.Type.Interface);

        // One presentation per task set, in the order of pts, each with a single root grouping
        // built from the marked task tree.
        for (PresentationTaskSet set : pts) {
            PresentationType pt = new PresentationType();
            // The presentation structure is attached to the root structure here, before its name
            // is set, so getStructureFromTask can later reach it through structure.getChildren().
            AuiGenerationStructure presentationStructure = createAuiGenerationStructure(pt, set, structure, AuiGenerationStructure.Type.Presentation);
            pt.setName(createPresentationId(set));

            // Mark the tasks that contain the groupings.
            markGroupingTasks(set);
            // Generate the GroupingType structures related to the root task.
            GroupingType rootGrouping = groupingFromMarkedTask(rootTask, presentationStructure, ""+set.getId());
            // The root grouping built from rootTask contains only marked tasks, that is the set's
            // tasks and their ancestors.
            pt.setGrouping(rootGrouping);
            toRet.getPresentation().add(pt);
            // Clears the marks so the next set starts from an unmarked tree; markGroupingTasks
            // also resets before marking.
            rootTask.resetMark();
        }

        // Both run after all presentations exist, because form completions and appearance rules
        // look up interactors through idMap, which may hold interactors of any presentation.
        applyFormCompletions();
        applyAppearanceChangeRules();



        // Executing precondition
        List<PresentationTaskSet> preconditionSets = new ArrayList<PresentationTaskSet>(5);
        // Kept parallel to preconditionSets: entry i is a task with a precondition and entry i of
        // the other list is the set it was found in.
        List<Taskd> preconditionTask = new ArrayList<Taskd>(5);

        // Only children sourced from presentation task sets are handled; their interface element
        // is a PresentationType and their source is the set.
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
                    // Receives the leaf expressions met by calculateEnablingVisibleTask; the
                    // Grouping case below counts the Control tasks among them.
                    List<SimpleTaskExpression> leafExpressions = new ArrayList();
                    // Compute the actual enabling task (visible in the pts) related to pts task m's connection
                    // and its hierarchical position (i.e., the grouping in which the enabling task is contained).
                    toSearch = calculateEnablingVisibleTask(c.getExpression(), leafExpressions);
                    // A connection whose expression yields no visible task gets no elementary
                    // connection.
                    if (toSearch != null) {
                        // The visible task is searched first in this presentation's structure tree
                        // and then through idMap by its id for this set.
                        AuiGenerationStructure taskStructure = getStructureFromTask(presentationStructure, toSearch);
                        // If the visible task is not found in the current presentation structure, is read
                        // its correspondent one with the same name in the enclosing presentation structure in the idMap dictionary.
                        if (taskStructure == null) taskStructure = idMap.get(createId(toSearch.getName(),""+set.getId()));
                        ElementaryConnType conn = new ElementaryConnType();
                        String elementaryConnId = "";

                        // The switch picks the interactor whose id triggers the connection: an
                        // existing activator or navigator is reused, otherwise a navigator is
                        // created.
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
                                // The task maps to a grouping, so a trigger must be found
                                // elsewhere: a registered system activator, the single Control
                                // task among the collected leaves, or else a new navigator.
                                case Grouping:
                                    AuiGenerationStructure str = idMap.get(createId(toSearch.getName(),""+set.getId()));
                                    // Without an idMap entry for the task there is nothing to
                                    // attach to, so this connection is skipped entirely.
                                    if (str == null) continue;
                                    // Whatever the type of str, the break after this block ends
                                    // the case once a system activator exists for the task; only a
                                    // Grouping entry sets the id.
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
                                    // Counts Control tasks among the leaves of the enabling
                                    // expression; controlTask keeps the last one found.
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
                                    // Only a single Control task identifies the trigger
                                    // unambiguously; with zero or several, a navigator is created
                                    // below.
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
                                    // New navigator ids follow "P<setId>_Go_to_<target
                                    // presentation>": for set 3 and a target named
                                    // "Search_presentation" the id is
                                    // "P3_Go_to_Search_presentation".
                                    switch (str.getType()) {
                                        case Grouping:
                                                NavigatorType nav = new NavigatorType();
                                                nav.setId("P" + set.getId() + "_Go_to_" + createPresentationId(c.getTarget()));
                                                elementaryConnId = nav.getId();
                                                GroupingType gr = (GroupingType)str.getInterfaceElement();
                                                gr.getInteractorExpressGroup().add(nav);
                                                break;
                                        default:
                                            nav = new NavigatorType();
                                            nav.setId("P" + set.getId() + "_Go_to_" + createPresentationId(c.getTarget()));
                                            elementaryConnId = nav.getId();
                                            // When the idMap entry is not a grouping, the
                                            // navigator goes into the presentation's root
                                            // grouping, if there is one.
                                            gr = presentation.getGrouping();
                                            if (gr != null) gr.getInteractorExpressGroup().add(nav);
                                            break;
                                    }
                                    break;
                                // Any other interactor kind gets a navigator placed next to it in
                                // its father grouping, or in the root grouping when the father is
                                // not a grouping.
                                default:
                                    NavigatorType nav = new NavigatorType();
                                    nav.setId("P" + set.getId() + "_Go_to_" + (c.getTarget() != null ? createPresentationId(c.getTarget()): ""));
                                    elementaryConnId = nav.getId();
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
                        // The connection names the target presentation with the same rule used for
                        // presentation names, so it matches the PresentationType name set earlier.
                        conn.setPresentationName(createPresentationId(c.getTarget()));
                        // The connections container is created lazily on the first connection of a
                        // presentation.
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

        // Pruning runs last, after navigators and activators have been added by the connection
        // steps, so groupings holding only those are collapsed too.
        for (PresentationType p : toRet.getPresentation())
            if (p.getGrouping() != null)
                removeOneChildGrouping(p.getGrouping());
        // Flushing and closing here makes the log complete on disk before the model is returned.
        if (annotationLog != null) try { annotationLog.flush(); annotationLog.close(); } catch (IOException ex) {
                Logger.getLogger(AuiGenerator.class.getName()).log(Level.SEVERE, null, ex);
            }
        return toRet;
    }
    
    /**
     * Climbs from a connection's expression to the nearest task shown in the set (insertInPts) or
     * backed by a system activator, adding the leaf expressions it passes to leafExpressions; the
     * list grows across the recursive calls.
     */
    public Taskd calculateEnablingVisibleTask(TaskExpression exp, List<SimpleTaskExpression> leafExpressions) {
        Taskd toSearch = null;
        if (exp == null) return null;
        if (exp.isLeaf()) {
            // An invisible leaf is replaced by its father expression, so the search moves up one
            // level.
            if (!exp.getTask().insertInPts() && !systemActivator.containsKey(exp.getTask())) return calculateEnablingVisibleTask(exp.getFather(), leafExpressions);
            toSearch = exp.getTask(); leafExpressions.add((SimpleTaskExpression)exp);
        } else {
            ComplexTaskExpression complex = (ComplexTaskExpression) exp;
            TaskExpression leftPart = complex.getLeftOperand();
            if (leftPart.isLeaf()) {
                // A complex expression whose left leaf is invisible contributes all its leaves
                // before the search continues at its father.
                if (!leftPart.getTask().insertInPts() && !systemActivator.containsKey(leftPart.getTask())) {
                    complex.getLeafs(leafExpressions);
                    return calculateEnablingVisibleTask(exp.getFather(), leafExpressions);
                }
                toSearch = leftPart.getTask(); leafExpressions.add((SimpleTaskExpression)leftPart);
            } else {
                // A complex left operand is climbed until an expression carrying a task is found;
                // the loop starts from a non-null node and only moves to non-null fathers.
                complex = (ComplexTaskExpression)leftPart;
                TaskExpression current = complex;
                while (current.getTask() == null && current.getFather() != null) current = current.getFather();
                if (current != null) toSearch = current.getTask();
                // Leaves are collected from the left operand, not from the node reached by
                // climbing.
                if (!current.isLeaf()) complex.getLeafs(leafExpressions);
            }
        }
        return toSearch;
    }

    /**
     * Turns precondition tasks into conditional connections: for each task it finds the set that
     * leads into the task's set, replaces that set's plain connection with a conditional one, and
     * adds targets whose conditions test the selected data.
     */
    private void generateConditionalConnectionFromPrecondition(List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTask, InterfaceType aui) {
        List<TaskExpression> enabling = new ArrayList<TaskExpression>();
        for (int i=0; i<preconditionSets.size(); i++) {
            PresentationTaskSet set = preconditionSets.get(i);
            Taskd task = preconditionTask.get(i);
            PresentationTaskSet targetSet = null;
            // enabling is refilled for each task; only the connection whose complex expression
            // starts with the precondition task fills it.
            enabling.clear();
            for (Connection c : set.getConnections()) {
                if (c.getExpression() == null || c.getExpression().isLeaf()) continue;
                ComplexTaskExpression exp = (ComplexTaskExpression) c.getExpression();
                // The target set is taken from the first connection whose left operand is the
                // precondition task.
                if (exp.getLeftOperand().getTask() != null && exp.getLeftOperand().getTask().equals(task)) {
                    targetSet = c.getTarget();
                    c.getExpression().getEnablingExpression(enabling);
                    break;
                }
            }

            PresentationTaskSet incomingSet = null;
            // The inner break leaves only the connection loop, so when several sets lead into this
            // one, the last set in pts order is used.
            for (PresentationTaskSet s : pts)
                for (Connection c: s.getConnections())
                    if (c.getTarget().equals(set)) { incomingSet = s; break; }

            Taskd selectionTask = null;
            if (incomingSet != null) {
                // The trigger is the first interaction task of the incoming set that is a single
                // choice or a control.
                for (Taskd t : incomingSet.getTasks())
                if ((t.getTaskCategory() == Taskd.TaskType.Interaction && t.getType() == Taskd.TaskCategory.SingleChoice) || (t.getTaskCategory() == Taskd.TaskType.Interaction && t.getType() == Taskd.TaskCategory.Control))
                   { selectionTask = t; break; }

                SingleChoiceType single = null; ActivatorType act = null;
                if (selectionTask != null) {
                    AuiGenerationStructure struct = idMap.get(createId(selectionTask.getName(), ""+incomingSet.getId()));
                    // Only exact class matches count: the idMap entry's element must be a
                    // SingleChoiceType or an ActivatorType.
                    if (struct.getInterfaceElement().getClass().equals(SingleChoiceType.class))
                        single = (SingleChoiceType)struct.getInterfaceElement();
                    else if (struct.getInterfaceElement().getClass().equals(ActivatorType.class))
                        act = (ActivatorType)struct.getInterfaceElement();

                }
                // This returns from the whole method, so later entries of the precondition lists
                // are not processed either.
                if (incomingSet == null) return;
                PresentationType pres = null;
                for (PresentationType p : aui.getPresentation())
                    if (p.getName().equals(createPresentationId(incomingSet))) { pres = p; break; }
                // Presentations are matched by name, using createPresentationId for the incoming
                // set, which is the same rule used when they were named.
                if (pres == null) return;
                ConnectionType connections = pres.getConnections();
                if (connections == null) {
                    connections = new ConnectionType();
                    pres.setConnections(connections);
                }
                ElementaryConnType toRemove = null;
                ConditionalConnType conditional = null;

                // The last plain connection to this set becomes toRemove and the last conditional
                // connection found is reused.
                for (int j=0; j<connections.getElementaryConnOrComplexConnOrConditionalConn().size(); j++) {
                    Object o = connections.getElementaryConnOrComplexConnOrConditionalConn().get(j);
                    if (o.getClass().equals(ElementaryConnType.class)) {
                        ElementaryConnType elementary = (ElementaryConnType)o;
                        if (elementary.getPresentationName().equals(createPresentationId(set)))
                            toRemove = (elementary);
                    } else if (o.getClass().equals(ConditionalConnType.class))
                        conditional = (ConditionalConnType) o;
                }
                // At most one conditional connection per presentation is built on; one is created
                // when none exists.
                if (conditional == null) {
                    conditional = new ConditionalConnType();
                    connections.getElementaryConnOrComplexConnOrConditionalConn().add(conditional);
                }
                String genericAlias = "";
                // The plain connection is replaced: its trigger becomes the conditional's trigger
                // and its target becomes the first conditional target.
                if (toRemove != null) {
                    connections.getElementaryConnOrComplexConnOrConditionalConn().remove(toRemove);
                    conditional.setInteractorId(toRemove.getInteractorId());
                    if (single != null && !single.getChoiceElement().isEmpty())
                        genericAlias = single.getChoiceElement().get(0).getGenericElementAlias();
                    TargetType condTarget = new TargetType();
                    PropertyConditionLiteral condition = new PropertyConditionLiteral();
                    // For a single choice with data reference "ns1_Svc_op" and id "P2_Choose", the
                    // condition reference is
                    // "meta:type(data:ns1_Svc_op[id=ui:P2_Choose/selected])".
                    if (single != null)
                        condition.setDataReference("meta:type(data:" + single.getDataReference() + "[id=ui:" + single.getId() + "/selected])");
                    else if (act != null) {
                        // For an activator the reference comes from the conditional parameter
                        // descriptor of the precondition task, wrapped as "data:[...]".
                        String dataRef = "data:[".concat(getDataReference(task.getId(), act)).concat("]");
                        condition.setDataReference(dataRef);
                    }

                    condTarget.setPresentationToLoad(toRemove.getPresentationName());
                    condTarget.setCondition(condition);
                    conditional.getTarget().add(condTarget);
                } else {
                    // A conditional connection needs a trigger; if none was inherited, a navigator
                    // named "<presentation>_conditional_navigator" is added to the root grouping.
                    if (conditional.getInteractorId() == null) {
                        NavigatorType nav = new NavigatorType();
                        nav.setId(pres.getName()+"_conditional_navigator");
                        pres.getGrouping().getInteractorExpressGroup().add(nav);
                        conditional.setInteractorId(nav.getId());
                    }
                    if (single != null && !single.getChoiceElement().isEmpty())
                        genericAlias = single.getChoiceElement().get(0).getGenericElementAlias();
                }

              // With a single choice, a second target loads the precondition's target presentation
              // when the selected item's type matches.
              if (single != null) {
                    TargetType condTarget = new TargetType();
                    PropertyConditionLiteral currentCond = new PropertyConditionLiteral();
                    currentCond.setDataReference("meta:type(data:" + single.getDataReference() + "[id=ui:" + single.getId() + "/selected])");
                    condTarget.setPresentationToLoad(createPresentationId(targetSet));
                    // Only a precondition made of one rule of the form type == value sets a data
                    // value; other preconditions leave the condition without one.
                    if (task.getPrecondition() != null && task.getPrecondition().getChildCount() == 1 && task.getPrecondition().getChildAt(0) instanceof ConditionRule) {
                        ConditionRule cr = (ConditionRule)task.getPrecondition().getChildAt(0);
                        if (cr.getOperand1().equals("type") && cr.getOperator() == ConditionRule.Operator.eq) {
                            String nPref = "";
                            // The namespace prefix of the data reference is copied: for
                            // "ns2_Hotel_list" the regex matches, the first underscore is at 3,
                            // the prefix is "ns2_" and operand "Room" becomes "ns2_Room".
                            if (single.getDataReference().matches("ns[0-9]+_(.)*")) {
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
        // Returns "ns1_<operation>/<path><operator><value>" for the first conditional parameter
        // descriptor of the given task; with invoke name "getRooms", path "output/type", Equals
        // and value "single" the result is "ns1_getRooms/output/type==single". Returns "" when no
        // descriptor matches.
        String dataRef = "";
        String opName = "";
        for (TaskOperationBinding bind : bindings)
            for (ParameterDescriptor param : bind.getParameterDescriptors()) {
                // Descriptors are matched by the task's id string, not by task identity.
                if (param.getConditional() && param.getTask().getId().equals(precondTask)) {
                    // The handlers are searched only when the activator has an activation event
                    // with a handler list; otherwise opName stays "" and the reference starts with
                    // "/".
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
                                            // The alias prefix is fixed to "ns1_" here rather than
                                            // taken from namespaceAlias.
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
     * Maps a descriptor operator to its textual form; any value other than GreaterThan and
     * LessThan gives "==".
     */
    private String getOperator(ParameterDescriptor.Operator op) {
        switch (op) {
            case Equals: return "==";
            case GreaterThan: return ">";
            case LessThan: return "<";
            default: return "==";
        }
    }
    
    /**
     * Carries the task, its father generation structure, the grouping receiving new interactors
     * and the presentation id down the recursion. Methods that change g or fatherStruct receive a
     * fresh copy from their caller, so the caller's own values stay as they were.
     */
    private class RecursionStruct {
        public Taskd t;
        public AuiGenerationStructure fatherStruct;
        public GroupingType g;
        public String presId;
        
        public RecursionStruct(Taskd t, AuiGenerationStructure fatherStruct, GroupingType g, String presId) {
            this.t = t;
            this.fatherStruct = fatherStruct;
            this.g = g;
            this.presId = presId;
        }
    }
    
    /**
     * Checks if a tasks or one of his children needs an activator
     * to call a service operation in order to fill the need of parameters for
     * other tasks that are both child in a concurrency and precondition 
     * rule for the task parent. If one task fits this conditions, it is saved
     * in the preconditionSets and preconditionTasks list, and his index of the
     * relative lists is the same of the task that has him as precondition.
     * @param texp TaskExpression to search
     * @param leafs container for task expression leaf
     * @param set for this tasks's presentation
     * @param preconditionSets the presentations containing all precondition
     * tasks
     * @param preconditionTasks the precondition tasks
     * @return true if a precondition task can be invoked by an service operation.
     */
    private boolean isPreconditionTask(TaskExpression texp, List<SimpleTaskExpression> leafs,
            PresentationTaskSet set, 
            List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTasks) {
        
        // Null gives false and a leaf is checked directly by the single-task variant.
        if (texp == null) return false;
        
        if (texp.isLeaf()) return isPreconditionTask(texp.getTask(), set, preconditionSets, preconditionTasks);

        ComplexTaskExpression exp = (ComplexTaskExpression) texp;
        // The complex expression is marked Enabled before the scan; the leaves examined come from
        // the leafs list, and only those whose own state is Enabled are considered.
        exp.setExecutionState(TaskExpression.ExecutionState.Enabled);
        
        for (SimpleTaskExpression se : leafs) {
            if (se.getExecutionState() == TaskExpression.ExecutionState.Enabled) {
                Taskd task = se.getTask();
                
                //direct check: task has an precondition upon an object
                //but it didn't enter the relative presentation (if a precondition is not
                //verified, than this task won't be presented).
                //therefore, the task should be activated by an activator
                if (task.getTaskObject() != null 
                        && task.getPrecondition() != null 
                        && task.getPrecondition().getChildCount() == 1
                        && task.getPrecondition().getChildAt(0) instanceof ConditionRule) {
                    
                    ConditionRule cr = (ConditionRule) task.getPrecondition().getChildAt(0);
                    // A task already recorded is not added again, which keeps the two lists
                    // parallel and each task once; the method returns at the first newly recorded
                    // task.
                    if (!preconditionTasks.contains(task)) {
                            preconditionSets.add(set);
                            preconditionTasks.add(task);
                            
                            return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * As the TaskExpression variant of isPreconditionTask,
     * but for a single task
     */
    private boolean isPreconditionTask(Taskd task, 
            PresentationTaskSet set, 
            List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTasks) {
        //direct check: task has an precondition upon an object
        //but it didn't enter the relative presentation (if a precondition is not
        //verified, than this task won't be presented).
        //therefore, the task should be activated by an activator
        if (task.getTaskObject() != null 
                && task.getPrecondition() != null 
                && task.getPrecondition().getChildCount() == 1
                && task.getPrecondition().getChildAt(0) instanceof ConditionRule) {
            
            ConditionRule cr = (ConditionRule) task.getPrecondition().getChildAt(0);
            // Skipping tasks already present keeps preconditionSets and preconditionTasks aligned
            // index by index.
            if (!preconditionTasks.contains(task)) {
                    preconditionSets.add(set);
                    preconditionTasks.add(task);
                    
                    return true;
            }
        }
        
        return false;
    }
    
    /**
     * Creates the necessary activation handler for the ChangePropertyType
     * elements, implementing the ServFace AppearanceChangeRule action, and
     * add this activation handler to the relative Interaction Unit.
     */
    private void applyAppearanceChangeRules() {
        // Each pair yields one activation handler: the annotation's actions become property
        // changes on the annotated interactor, wrapped in an If when the rule has a condition, and
        // the handler is attached to the interactor's activation, selection or value event.
        for (Pair<AuiGenerationStructure, AnnotationNode> app : appearanceChange) {
            AppearanceChangeRule acr = (AppearanceChangeRule) app.second.getUserObject();
            
            IfType _if = null;
            SequenceType _seq = new SequenceType();
            Parser expParser = null;
            
            // The condition text is parsed only when present; without it the changes run
            // unconditionally.
            if (acr.getCondition() != null) {
                _if = new IfType();
                
                IfType.Then _then = new IfType.Then();
                _if.setThen(_then);
                
                // The expression string is turned into bytes with the platform default charset and
                // read by the annotation expression scanner.
                InputStream expStream = new ByteArrayInputStream(acr.getCondition().getExpression().getBytes());
                Scanner expScanner = new Scanner(expStream);
                expParser = new Parser(expScanner);
            }
            
            // Maps identifiers used in the condition to data references of service parameters; the
            // parser needs it before Parse is called.
            HashMap<String, String> idMapping = new HashMap<>();
            
            for (AnnotationNode child : app.second.getChildren()) {
                switch (child.getType()) {
                    case Conversion:
                        for (AnnotationNode conversionChild : child.getChildren()) {
                            if (conversionChild.getType() == AnnotationNode.NodeType.IdMappings) {
                                for (AnnotationNode mapping : conversionChild.getChildren()) {
                                    if (mapping.getType() == AnnotationNode.NodeType.Reference) {
                                        String to = getParameterElementReference(
                                                (ServiceNode) mapping.getUserObject());
                                        // The first attribute of a Reference node is the
                                        // identifier as written in the expression; the referenced
                                        // service node gives the target reference.
                                        String from = (String) mapping.getAttributes().get(0);
                                        
                                        idMapping.put(from, to);
                                    }
                                }
                            }
                        }
                        
                        break;
                    case AppearanceChangeActionList:
                        String attribute = "";
                        String value = "";
                        
                        AppearanceChangeAction action  = (AppearanceChangeAction) child.getUserObject();
                        
                        // Actions map to properties: show sets hidden=false, hide sets
                        // hidden=true, clear sets value to "", enable sets enabled=true, disable
                        // sets enabled=false; any other action still adds a change with an empty
                        // property name.
                        if (action.getChangeAction().equalsIgnoreCase("show")) {
                            attribute = "hidden";
                            value = "false";
                        } else if (action.getChangeAction().equalsIgnoreCase("hide")) {
                            attribute = "hidden";
                            value = "true";
                        } else if (action.getChangeAction().equalsIgnoreCase("clear")) {
                            attribute = "value";
                            value = "";
                        } else if (action.getChangeAction().equalsIgnoreCase("enable")) {
                            attribute = "enabled";
                            value = "true";
                        } else if (action.getChangeAction().equalsIgnoreCase("disable")) {
                            attribute = "enabled";
                            value = "false";
                        }
                        
                        // The change always targets the annotated interactor itself (app.first),
                        // identified through getId.
                        String interactorId = getId(app.first);
                        
                        ChangePropertyType ch = new ChangePropertyType();
                        ch.setInteractorId(interactorId);
                        ch.setPropertyName(attribute);
                        ch.setPropertyValue(value);
                        
                        _seq.getStatementGroup().add(ch);
                        
                        break;
                }
            }
            
            PropertyConditionGroup condition = null;
            // Parsing waits until every child has been read, so the identifier map is complete
            // when the condition is built.
            if (expParser != null) {
                expParser.setIdentifierMap(idMapping);
                expParser.Parse();
                condition =  expParser.getPropertyConditionGroup();
            }
            
            ActivationHandlerType aht = new ActivationHandlerType();
            // With a condition the statements go inside the If's Then, and the If itself sits in
            // its own sequence inside the handler.
            if (_if != null) {
                _if.setConditionGroup(condition);
                _if.getThen().setSequence(_seq);
                
                SequenceType _ifSeq = new SequenceType();
                _ifSeq.getStatementGroup().add(_if);
                
                aht.getScriptOrChangeProperty().add(_ifSeq);
            } else {
                aht.getScriptOrChangeProperty().add(_seq);
            }
            
            // The handler is attached by interactor type; for any type not listed (groupings,
            // navigators, descriptions and so on) it is built but not attached.
            switch (app.first.getType()) {
                case Activator:
                    ActivatorType interactor = (ActivatorType) app.first.getInterfaceElement();
                
                    // Event containers are created on demand, so existing handlers on the same
                    // event are kept and the new one is appended.
                    if (interactor.getEvents() == null) interactor.setEvents(new ActivatorType.Events());
                    if (interactor.getEvents().getActivation() == null) interactor.getEvents().setActivation(new ActivationEventType());
                    interactor.getEvents().getActivation().getHandler().add(aht);
                    
                    break;
                case MultipleChoice:
                    MultipleChoiceType multipleChoice = (MultipleChoiceType) app.first.getInterfaceElement();
                    
                    if (multipleChoice.getEvents() == null) multipleChoice.setEvents(new MultipleChoiceType.Events());
                    if (multipleChoice.getEvents().getSelectionChange() == null) multipleChoice.getEvents().setSelectionChange(new ActivationEventType());
                    multipleChoice.getEvents().getSelectionChange().getHandler().add(aht);
                    
                    break;
                case NumericalEditFull:
                    NumericalEditFullType numericalEditFull = (NumericalEditFullType) app.first.getInterfaceElement();
                    
                    if (numericalEditFull.getEvents() == null) numericalEditFull.setEvents(new NumericalEditFullType.Events());
                    if (numericalEditFull.getEvents().getValueChange() == null) numericalEditFull.getEvents().setValueChange(new ActivationEventType());
                    numericalEditFull.getEvents().getValueChange().getHandler().add(aht);
                    
                    break;
                case SingleChoice:
                    SingleChoiceType singleChoice = (SingleChoiceType) app.first.getInterfaceElement();
                    
                    if (singleChoice.getEvents() == null) singleChoice.setEvents(new MultipleChoiceType.Events());
                    if (singleChoice.getEvents().getSelectionChange() == null) singleChoice.getEvents().setSelectionChange(new ActivationEventType());
                    singleChoice.getEvents().getSelectionChange().getHandler().add(aht);
                    
                    break;
                case TextEdit:
                    TextEditType textEdit = (TextEditType) app.first.getInterfaceElement();
                    
                    if (textEdit.getEvents() == null) textEdit.setEvents(new NumericalEditFullType.Events());
                    if (textEdit.getEvents().getValueChange() == null) textEdit.getEvents().setValueChange(new ActivationEventType());
                    textEdit.getEvents().getValueChange().getHandler().add(aht);
                    
                    break;
            }               
        }
    }
    
    /**
     * Collapse an Activator or a Navigator into a ServFace Activator with
     * events and annotation. This is done when the ServFace annotation requires
     * an interaction that doesn't belong to the Task in question.
     * @param rs the data structure describing the AUI
     * @param enablingTask  the that references the task that doesn't belong to 
     * that presentation
     * @param bind represents the service operation binding for the task
     */
    private void collapseActivator(RecursionStruct rs, Taskd enablingTask, 
            TaskOperationBinding bind) {
        
        // Looks for the enabling task's structure below the current father; when it is missing,
        // the search repeats from the father's father through a recursive call, and this call then
        // does nothing further because str is null.
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        
        if (str == null && rs.fatherStruct.getFather() != null) {
            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), 
                    rs.g, rs.presId);
            
            collapseActivator(rs2, enablingTask, bind);
            rs2 = null;
        }
        
        if (str != null) {
            ActivatorType act;
            
            switch (str.getType()) {
                // An existing activator for the enabling task is reused: a structure for the bound
                // task is added beside it and the web-service call is appended to its handler.
                case Activator:
                    //found an activator in the structure
                    act = (ActivatorType) str.getInterfaceElement();
                    createAuiGenerationStructure(act, bind.getTask(),
                            str.getFather(), AuiGenerationStructure.Type.Activator, 
                            bind.getOperation());
                    createWsCall(act, bind, rs.fatherStruct);
                    AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
                    
                    // Operations that carry annotations are logged against the activator id.
                    if (info.filled) {
                        addAnnotationLogEntry(act.getId(), bind.getOperation());
                    }   
                    
                    // The enclosing grouping of a reused activator is always logged against the
                    // operation, whether or not the operation is annotated.
                    if (str.getFather() != null
                            && str.getFather().getType() == AuiGenerationStructure.Type.Grouping){
                        GroupingType enclosing = (GroupingType) str.getFather().getInterfaceElement();
                        addAnnotationLogEntry(enclosing.getId(), bind.getOperation());
                    }
                    
                    break;
                // A navigator is turned into an activator with the same id and display flags; an
                // empty events container is created only when the navigator had events, so its
                // handlers are not carried over.
                case Navigator:
                    act = new ActivatorType();
                    NavigatorType nav = (NavigatorType) str.getInterfaceElement();
                    act.setContinuousUpdate(nav.isContinuousUpdate());
                    act.setContinuousUpdateFunction(nav.getContinuousUpdateFunction());
                    act.setDataReference(nav.getDataReference());
                    act.setId(nav.getId());
                    act.setFocus(nav.isFocus());
                    act.setHidden(nav.isHidden());
                    act.setEnabled(nav.isEnabled());
                    
                    if (nav.getEvents() != null) act.setEvents(new ActivatorType.Events());
                    
                    // The structure is updated in place, so later lookups through idMap and the
                    // structure tree see an activator.
                    str.setInterfaceElement(act);
                    str.setType(AuiGenerationStructure.Type.Activator);
                    //replace a navigator with his relative activator
                    
                    //this is the father structure
                    AuiGenerationStructure father = str.getFather();
                    
                    if (father.getType() == AuiGenerationStructure.Type.Grouping) {
                        GroupingType navGrouping = (GroupingType) father.getInterfaceElement();
                        // The navigator is replaced at the same index in its grouping so the
                        // interactor order is kept; nothing changes if it is not found there.
                        int index = navGrouping.getInteractorExpressGroup().indexOf(nav);
                        
                        if (index > -1) {
                            navGrouping.getInteractorExpressGroup().set(index, act);
                        }
                    }
                    
                    createWsCall(act, bind, rs.fatherStruct);
                    
                    info = new AnnotationInfo(rs.presId, bind.getOperation());   
                    if (info.filled) {
                        addAnnotationLogEntry(act.getId(), bind.getOperation());
                    }
                    
                    break;
            }
        }
    }
    
    /**
     * Creates a fresh ActivatorType calling the bound service operation
     * and adds it to the relative GroupingType.
     * 
     * @param rs the data structure describing the AUI
     * @param progId progressive number appended to the activator id
     * @param bind represents the service operation binding for the task
     */
    private void createFreshActivator(RecursionStruct rs, int progId, 
            TaskOperationBinding bind) {
        
        // Creates an activator with id "P<pres>_<task>_activator_<progId>", e.g. task "Search
        // Hotel", presentation "2", progId 1 gives "P2_Search_Hotel_activator_1"; it is added to
        // rs.g only and not registered in idMap.
        ActivatorType act = new ActivatorType();
        act.setId(createId(rs.t.getName(), rs.presId) + "_activator_" + progId);
        createWsCall(act, bind, rs.fatherStruct);
        
        AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());   
        if (info.filled) {
            addAnnotationLogEntry(act.getId(), bind.getOperation());
        }
        
        rs.g.getInteractorExpressGroup().add(act);
    }
    
    /**
     * Generates a path from an element to the root or the first 
     * Presentation (parent node) reached in the path.
     */
    private void createStructurePath(AuiGenerationStructure toCheckCursor,
            LinkedList<AuiGenerationStructure> toCheckPath) {
        // Walks up and inserts each structure at the front, so the path runs from the top down;
        // the presentation structure (source Pts) is excluded. For Presentation > G1 > G2 > A the
        // path is [G1, G2, A].
        while (toCheckCursor != null
                && toCheckCursor.getSourceElementType() !=
                AuiGenerationStructure.SourceElementType.Pts) {
            toCheckPath.add(0, toCheckCursor);

            toCheckCursor = toCheckCursor.getFather();
        }
    }
    
    /**
     * Gets the attribute value describing the uniq ID of an
     * Interaction Unit. Note: this method isn't meant to be complete,
     * it is built for the Interaction Units created by this class.
     */
    private String getId(AuiGenerationStructure struct) {
        // Casts the interface element by structure type; types not listed, such as Interface or
        // Presentation, give null.
        switch (struct.getType()) {
            case Grouping:
                return ((GroupingType) struct.getInterfaceElement()).getId();
            case Activator:
                return ((ActivatorType) struct.getInterfaceElement()).getId();
            case Navigator:
                return ((NavigatorType) struct.getInterfaceElement()).getId();
            case MultipleChoice:
                return ((MultipleChoiceType) struct.getInterfaceElement()).getId();
            case NumericalEditFull:
                return ((NumericalEditFullType) struct.getInterfaceElement()).getId();
            case SingleChoice:
                return ((SingleChoiceType) struct.getInterfaceElement()).getId();
            case TextEdit:
                return ((TextEditType) struct.getInterfaceElement()).getId();
            case Alarm:
                return ((AlarmType) struct.getInterfaceElement()).getId();
            case Description:
                return ((DescriptionType) struct.getInterfaceElement()).getId();
            case Feedback:
                return ((FeedbackType) struct.getInterfaceElement()).getId();
            default:
                return null;
        }
    }
    
    /**
     * Creates the necessary activation handler for the ChangePropertyType
     * and add this activation handler to the relative Interaction Unit.
     */
    private void applyFormCompletions() {
        // For each form completion, Result mappings become property changes that copy result data
        // into bound interactors, and Key mappings become an invoked operation attached to the key
        // interactor's change event, followed by those changes.
        for (AnnotationNode formCompletion : formCompletions) {
            AnnotationNode keys = null;
            AnnotationNode results = null;
            ServiceNode operationNode = null;
            
            for (AnnotationNode child : formCompletion.getChildren()) {
                switch (child.getType()) {
                    case ParameterMappings:
                        // Labels are matched by substring, so a node labelled with both phrases
                        // serves as both keys and results.
                        if (child.getLabel().contains("Key mappings")) keys = child;
                        if (child.getLabel().contains("Result mappings")) results = child;
                        
                        break;
                    case Reference:
                        operationNode = (ServiceNode) child.getUserObject();
                        
                        break;
                }
            }

            List<ChangePropertyType> changes = new ArrayList<>(3);
            
            if (results != null) {
                String dataRef;
                
                for (AnnotationNode child : results.getChildren()) {
                    if (child.getType() == AnnotationNode.NodeType.ParameterMapping) {
                        AnnotationNode from = null;
                        AnnotationNode to = null;

                        for (AnnotationNode n : child.getChildren()) {
                            if (n.getType() == AnnotationNode.NodeType.From) from = n;
                            if (n.getType() == AnnotationNode.NodeType.To) to = n;
                        }
                        
                        List<AuiGenerationStructure> interactorStructs = new ArrayList<>();
                        // dataRef is reset per mapping and stays "" when the mapping has no From
                        // node.
                        dataRef = "";
                                
                        if (from != null) {
                            dataRef = getParameterElementReference((
                                    ServiceNode) from.getUserObject());
                        }
                        
                        if (to != null) {
                            interactorStructs = getStructureByServiceNode(
                                    (ServiceNode) to.getUserObject());
                        }
                        
                        for (AuiGenerationStructure interactorStruct : interactorStructs) {
                            ChangePropertyType change = new ChangePropertyType();
                            String interactorId = "";
                            String propertyName = "";
                            
                            // The property depends on the interactor kind: choices set
                            // selectedValue, edits and descriptions set value; other kinds leave
                            // id and property empty.
                            switch (interactorStruct.getType()) {
                                case MultipleChoice: 
                                    interactorId = ((MultipleChoiceType) 
                                            interactorStruct.getInterfaceElement()).getId();
                                    propertyName = "selectedValue";
                                    break;
                                case NumericalEditFull:
                                    interactorId = ((NumericalEditFullType)
                                            interactorStruct.getInterfaceElement()).getId();
                                    propertyName = "value";
                                    break;
                                case SingleChoice: 
                                    interactorId = ((SingleChoiceType)
                                            interactorStruct.getInterfaceElement()).getId();
                                    propertyName = "selectedValue";
                                    break;
                                case TextEdit:
                                    interactorId = ((TextEditType)
                                            interactorStruct.getInterfaceElement()).getId();
                                    propertyName = "value";
                                    break;
                                case Description:
                                    interactorId = ((DescriptionType)
                                            interactorStruct.getInterfaceElement()).getId();
                                    propertyName = "value";
                            }
                            
                            change.setDataValue(dataRef);
                            change.setInteractorId(interactorId);
                            change.setPropertyName(propertyName);

                            changes.add(change);
                        }
                    }
                }
            }
            
            if (keys != null) {
                InvokeFunctionType invokeFunction = new InvokeFunctionType();
                
                if (operationNode != null) {
                    invokeFunction.setNamespace(operationNode.getNamespace());
                    invokeFunction.setName(operationNode.getName());
                }
                
                AnnotationNode from = null;
                AnnotationNode to = null;

                // from and to are overwritten by each mapping, so only the last key mapping is
                // used for the invoked parameter.
                for (AnnotationNode child : keys.getChildren()) {
                    if (child.getType() == AnnotationNode.NodeType.ParameterMapping) {
                        for (AnnotationNode n : child.getChildren()) {
                            if (n.getType() == AnnotationNode.NodeType.From) from = n;
                            if (n.getType() == AnnotationNode.NodeType.To) to = n;
                        }
                    }
                }
                
                // Only the first structure bound to the key's source node receives the handler;
                // the order is that of idMap's values.
                List<AuiGenerationStructure> keyStructs = (from != null) ? getStructureByServiceNode((ServiceNode) from.getUserObject()) : new ArrayList<>();
                AuiGenerationStructure interactorStruct = keyStructs.isEmpty() ? null : keyStructs.get(0);

                // Without both a key interactor and a parameter target the invoke and the
                // collected changes are not attached anywhere.
                if (interactorStruct != null && to != null) {
                    InvokeFunctionType.Parameter par = new InvokeFunctionType.Parameter();
                    par.setName(getOperationParameterPath((ServiceNode) to.getUserObject()));
                    invokeFunction.getParameter().add(par);
                    
                    SequenceType sequence = new SequenceType();
                    ActivationHandlerType handler = new ActivationHandlerType();
                    handler.getScriptOrChangeProperty().add(sequence);
                    
                    sequence.getStatementGroup().add(invokeFunction);
                    // The invoke comes first and the result changes after it, so the changes read
                    // the data the invoke returns.
                    sequence.getStatementGroup().addAll(changes);
                    
                    SingleChoiceType single;
                    TextEditType textEdit;
                    
                    
                    // Only single choices (on selection change) and text edits (on value change)
                    // get the handler; other key interactor kinds get none.
                    switch (interactorStruct.getType()) {
                        case SingleChoice: 
                            single = (SingleChoiceType)
                                    interactorStruct.getInterfaceElement();
                            
                            // The parameter reads the key interactor's current choice, e.g.
                            // "ui:P2_City/selectedValue".
                            par.setDataRef("ui:" + single.getId() + "/" + "selectedValue");
                            
                            if (single.getEvents() == null) single.setEvents(new MultipleChoiceType.Events());
                            if (single.getEvents().getSelectionChange() == null) single.getEvents().setSelectionChange(new ActivationEventType());
                            
                            single.getEvents().getSelectionChange().getHandler().add(handler);
                            break;
                        case TextEdit: 
                            textEdit = (TextEditType)
                                    interactorStruct.getInterfaceElement();
                            
                            par.setDataRef("ui:" + textEdit.getId() + "/" + "value");
                            
                            if (textEdit.getEvents() == null) textEdit.setEvents(new NumericalEditFullType.Events());
                            if (textEdit.getEvents().getValueChange() == null) textEdit.getEvents().setValueChange(new ActivationEventType());
                            
                            textEdit.getEvents().getValueChange().getHandler().add(handler);
                            break;
                    }
                }
            }
        }
    }   
    
    /**
     * Scans every idMap value for structures whose service node equals the given one; the order
     * follows HashMap iteration, which is not insertion order.
     */
    private List<AuiGenerationStructure> getStructureByServiceNode(ServiceNode node) {
        List<AuiGenerationStructure> candidates = new ArrayList<>();

        //search the ServiceNode parameter in the idMap
        for (AuiGenerationStructure structure : idMap.values()) {
            if (structure.getServiceNode() != null
                    && structure.getServiceNode().equals(node)) 
                
                candidates.add(structure);
        }

        return candidates;
    }
    
    /**
     * Generates the reference for a parameter
     * in order to allow the retrivial of his 
     * data model.
     */
    private String getParameterElementReference(ServiceNode parameterElement) {
        // Builds "<data model ref>/<element>/.../<element>" by climbing from the parameter to its
        // operation, skipping "complex content" nodes. For city under address under request under
        // operation op, the loop gives "request/address/city/", the operation prefix adds
        // "ns1_Svc_Port_op/" and the trailing slash is then removed.
        StringBuilder build = new StringBuilder();
        
        ServiceNode cursor = parameterElement;
        while (cursor.getType() != ServiceNode.NodeType.Operation &&
                cursor.getType() != ServiceNode.NodeType.OperationList &&
                cursor.getType() != ServiceNode.NodeType.Service &&
                cursor.getType() != ServiceNode.NodeType.ServiceRepository &&
                cursor.getParent() != null) {
            if (!cursor.getLabel().equals("complex content")) {
                build.insert(0, "/");
                build.insert(0, cursor.getName());
            }
            
            cursor = cursor.getParent();
        }
        
        // The data model prefix is added only when the climb stopped at an operation; the service
        // node is the operation's grandparent.
        if (cursor.getType() == ServiceNode.NodeType.Operation) {
            //case for input/output basic parameters
            //shifting to operation node
            build.insert(0, "/");
            build.insert(0, getDataModelReference(
                    cursor.getParent().getParent(), cursor));
        }
        
        // Each segment is followed by "/", so the last character, the trailing slash, is dropped.
        build.replace(build.length() - 1, build.length(), "");
        return build.toString();
    }
    
    /**
     * Generates the reference for a parameter
     * in order to allow the retrivial of the
     * parameter node in the operation payload.
     * The path generated not contains the 
     * namespace part, it is just the element chain.
     */
    private String getOperationParameterPath(ServiceNode parameterElement) {
        // Same climb as getParameterElementReference without the data model prefix: for the same
        // example the result is "request/address/city".
        StringBuilder build = new StringBuilder();
        
        ServiceNode cursor = parameterElement;
        while (cursor.getType() != ServiceNode.NodeType.Operation &&
                cursor.getType() != ServiceNode.NodeType.OperationList &&
                cursor.getType() != ServiceNode.NodeType.Service &&
                cursor.getType() != ServiceNode.NodeType.ServiceRepository &&
                cursor.getParent() != null) {
            if (!cursor.getLabel().equals("complex content")) {
                build.insert(0, "/");
                build.insert(0, cursor.getName());
            }
            
            cursor = cursor.getParent();
        }
        
        build.replace(build.length() - 1, build.length(), "");
        return build.toString();
    }    

  /**
   * Places the activator that triggers the bound operation: a System leaf passes the search to its
   * own enabling expression one level up, an Interaction leaf collapses into an existing
   * interactor, and a complex operand gets a fresh activator.
   */
  private void addActivatorToOperand(RecursionStruct rs, TaskExpression taskExp, TaskOperationBinding bind, int progId)
  {
    if (taskExp.isLeaf())
    {
      Taskd enablingTask = taskExp.getTask();
      switch (enablingTask.getTaskCategory())
      {
        case System:
          {
            // The enabling expression of the system task is searched from the father of the
            // current father structure.
            TaskExpression enablingExp = getEnablingExpression(enablingTask);
            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), rs.g, rs.presId);
            generateWsActivator(rs2, enablingExp, bind);
            rs2 = null;
            break;
          }
        case Interaction:
          {
            Taskd enablingFather = enablingTask.getFather();
            // The enabling task's father task is searched so the activator ends up in the grouping
            // that shows the enabling interaction.
            AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingFather, true);
            if (str != null)
            {
              GroupingType g2 = (GroupingType) str.getInterfaceElement();
              RecursionStruct rs2 = new RecursionStruct(rs.t, str, g2, rs.presId);
              collapseActivator(rs2, enablingTask, bind, progId);
              rs2 = null;
            }
            else
            {
              // Without that grouping, the collapse starts from the father of the current father
              // structure.
              RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), rs.g, rs.presId);
              collapseActivator(rs2, enablingTask, bind, progId);
              rs2 = null;
            }
          }
        default:
          break;
      }
    }
    else
    {
      if (taskExp.getTask() != null)
      {
        Taskd enablingTask = taskExp.getTask();
        // A complex operand that carries a task gets its new activator inside that task's
        // grouping.
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        if (str != null)
        {
          GroupingType g2 = (GroupingType) str.getInterfaceElement();
          ActivatorType act = new ActivatorType();
          act.setId(createId(rs.t.getName(), rs.presId) + "_" + "activator_" + progId);
          AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
          if (info.filled)
            addAnnotationLogEntry(act.getId(), bind.getOperation());
          createWsCall(act, bind, rs.fatherStruct);
          g2.getInteractorExpressGroup().add(act);
        }
      }
      else
      {
        // A complex operand with no task gets a new activator in the current grouping, registered
        // as the system activator of the bound task so connections can later use it.
        ActivatorType act = new ActivatorType();
        act.setId(createId(rs.t.getName(), rs.presId) + "_" + "activator_" + progId);
        AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
        if (info.filled)
          addAnnotationLogEntry(act.getId(), bind.getOperation());
        createWsCall(act, bind, rs.fatherStruct);
        AuiGenerationStructure struct = new AuiGenerationStructure();
        struct.setType(AuiGenerationStructure.Type.Activator);
        struct.setSourceElement(bind.getTask());
        struct.setInterfaceElement(act);
        // The structure is attached to the tree here but not put in idMap; it is reached through
        // systemActivator.
        rs.fatherStruct.addChild(struct);

        rs.g.getInteractorExpressGroup().add(act);

        this.systemActivator.put(bind.getTask(), struct);
      }
    }
  }

  /**
   * Writes one line "id!path", where the path comes from the service repository with '#'
   * separators; a missing writer means nothing is written and write errors are ignored.
   */
  private void addAnnotationLogEntry(String id, ServiceNode element)
  {
    if (this.annotationLog == null)
      return;
    try
    {
      this.annotationLog.write(id);
      this.annotationLog.write("!");
      this.annotationLog.write(ServiceRepository.getServiceRepository().createFullPath(element, "#"));
      this.annotationLog.newLine();
    }
    catch (IOException ex)
    {
    }
  }

  /**
   * Creates the interactor for one simple parameter from its annotation info: a description for
   * output, otherwise a choice, text edit or numeric edit chosen by the annotated data type; it
   * also sets up units and queues validation, form completion and appearance work. Returns the
   * created element or null.
   */
  private Object applyAnnotationInfo(RecursionStruct rs, boolean isChild, String childName, AnnotationInfo info, ServiceNode parameterNode, String dataReference, boolean output, int pos)
  {
    Object toRet = null;
    String id = createId(rs.t.getName(), rs.presId);
    // The child name is appended only for children with a non-empty name: "P2_Book" with child
    // "checkin" becomes "P2_Book_checkin".
    if (isChild)
      if (childName.length() > 0)
        id = id + "_" + childName;
    // Annotated parameters are logged against the interactor id even when no interactor is
    // created.
    if (info.filled)
      addAnnotationLogEntry(id, parameterNode);
    if (info.formCompletion != null)
      formCompletions.add(info.formCompletion);
    if (output)
    {
      // Output is shown as a description unless the task is a System task of type None.
      if ((rs.t.getTaskCategory() != Taskd.TaskType.System) || (rs.t.getType() != Taskd.TaskCategory.None))
      {
        DescriptionType text = new DescriptionType();
        text.setId(id);
        text.setDataReference(dataReference);
        // The requested position is shifted past "_messages" groupings; -1 means append.
        pos = calculateGroupingPosition(pos, rs.g);
        if (pos < 0)
          rs.g.getInteractorExpressGroup().add(text);
        else
          rs.g.getInteractorExpressGroup().add(pos, text);

        // The id is the key, so a later interactor with the same id replaces this entry.
        idMap.put(text.getId(),
                createAuiGenerationStructure(text, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Description, parameterNode));
        toRet = text;
      }
    }
    else
    {
      // The annotated simple data type picks the interactor; for any value not listed nothing is
      // created and toRet stays null.
      switch (info.simpleDataType)
      {
        case Enumeration:
          {
            SingleChoiceType single = new SingleChoiceType();
            toRet = single;
            single.setId(id);
            single.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(single.getId(),
                    createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, parameterNode));

            // Both a non-editable and a disabled annotation end in enabled=false.
            if (!info.editable)
              single.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              single.setEnabled(Boolean.FALSE);
            if (info.hidden)
              single.setHidden(Boolean.TRUE);

            // Each enumeration value from the annotations becomes one choice element, in the
            // annotation's order.
            for (String s : info.enumValues)
            {
              ChoiceElementType choice = new ChoiceElementType();
              choice.setValue(s);
              single.getChoiceElement().add(choice);
            }
            break;
          }
        case Boolean:
          {
            SingleChoiceType single = new SingleChoiceType();
            ChoiceElementType choiceElYes = new ChoiceElementType();
            ChoiceElementType choiceElNo = new ChoiceElementType();
            choiceElYes.setValue("true");
            choiceElNo.setValue("false");
            // Boolean parameters become a two-way choice between "true" and "false".
            single.setCardinality(BigInteger.valueOf(2));
            single.getChoiceElement().add(choiceElYes);
            single.getChoiceElement().add(choiceElNo);

            toRet = single;
            single.setId(id);
            single.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(single.getId(),
                    createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, parameterNode));

            if (!info.editable)
              single.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              single.setEnabled(Boolean.FALSE);
            if (info.hidden)
              single.setHidden(Boolean.TRUE);

            break;
          }
        case String:
        case None:
          {
            TextEditType text = new TextEditType();
            toRet = text;
            text.setId(id);
            text.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(text.getId(),
                    createAuiGenerationStructure(text, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.TextEdit, parameterNode));

            if (!info.editable)
              text.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              text.setEnabled(Boolean.FALSE);
            if (info.hidden)
              text.setHidden(Boolean.TRUE);
            // Default values from the annotations are applied to text and number edits only.
            if (info.defaultValue != null)
              text.setValue(info.defaultValue);
            break;
          }
        case Number:
          {
            NumericalEditFullType number = new NumericalEditFullType();
            toRet = number;
            number.setId(id);
            number.setDataReference(dataReference);

            pos = calculateGroupingPosition(pos, rs.g);
            if (pos < 0)
              rs.g.getInteractorExpressGroup().add(toRet);
            else
              rs.g.getInteractorExpressGroup().add(pos, toRet);

            idMap.put(number.getId(),
                    createAuiGenerationStructure(number, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.NumericalEditFull, parameterNode));

            if (!info.editable)
              number.setEnabled(Boolean.FALSE);
            if (!info.enabled)
              number.setEnabled(Boolean.FALSE);
            if (info.hidden)
              number.setHidden(Boolean.TRUE);
            if (info.defaultValue != null)
              number.setValue(info.defaultValue);

            break;
          }
      }
      // A units annotation adds a unit selector "<id>_units" and a hidden schema element
      // "<id>_def_unit_val" that holds the value in the default unit; handlers convert between
      // them.
      if (info.units != null)
      {
        SingleChoiceType units = new SingleChoiceType();
        String unId = id + "_units";
        units.setId(unId);
        rs.g.getInteractorExpressGroup().add(units);

        Element defaultUnitValue = new Element();
        defaultUnitValue.setName(id + "_def_unit_val");
        defaultUnitValue.setType("xs:float");

        // The default-unit element is added to the data schema only when one exists, which
        // createExternalFunctions guarantees in a generateAui run.
        if (this.dataSchema != null)
          dataSchema.getSimpleTypeOrComplexTypeOrElement().add(defaultUnitValue);

        ActivationHandlerType valueChangeHandler = new ActivationHandlerType();
        SequenceType valueChangeSequence = new SequenceType();
        ActivationHandlerType unitChangeHandler = new ActivationHandlerType();
        SequenceType unitChangeSequence = new SequenceType();

        // One handler runs when the value changes and one when the unit changes; each collects one
        // If per unit.
        valueChangeHandler.getScriptOrChangeProperty().add(valueChangeSequence);
        unitChangeHandler.getScriptOrChangeProperty().add(unitChangeSequence);

        for (AnnotationNode unitNode : info.units.getChildren())
        {
          switch (unitNode.getType())
          {
            case Unit:

              // Each unit alias becomes a choice in the selector; its conversions decide which Ifs
              // are generated.
              Unit unit = (Unit) unitNode.getUserObject();
              ChoiceElementType choiceElement = new ChoiceElementType();
              choiceElement.setValue(unit.getAlias());
              units.getChoiceElement().add(choiceElement);

              BinaryOperationGroup fromConversion = null;


              // The from-default conversion assigns a computed value to the default-unit element;
              // identifiers in the expression are mapped to parameter references below.
              if (unit.getFromDefaultConversion() != null)
              {
                InputStream fromStream = new ByteArrayInputStream(unit.getFromDefaultConversion().getExpression().getBytes());


                maria.ws.annotations.calculation.Scanner fromScanner = new maria.ws.annotations.calculation.Scanner(fromStream);
                maria.ws.annotations.calculation.Parser fromParser = new maria.ws.annotations.calculation.Parser(fromScanner);

                HashMap<String, String> idMapping = new HashMap<String, String>();
                for (AnnotationNode conversion : unitNode.getChildren())
                {
                  if (conversion.getType() == AnnotationNode.NodeType.Conversion)
                  {
                    for (AnnotationNode conversionChild : conversion.getChildren())
                    {
                      if (conversionChild.getType() == AnnotationNode.NodeType.IdMappings)
                      {
                        for (AnnotationNode mapping : conversionChild.getChildren())
                        {
                          if (mapping.getType() == AnnotationNode.NodeType.Reference)
                          {
                            // Identifiers map to the data references of the parameters they name.
                            String to = getParameterElementReference((ServiceNode) mapping.getUserObject());
                            String from = (String) mapping.getAttributes().get(0);
                            idMapping.put(from, to);
                          }
                        }
                      }
                    }
                  }
                }

                fromParser.setIdentifierMap(idMapping);
                fromParser.Parse();

                fromConversion = new BinaryOperationGroup();
                fromConversion.setOperator("assing");

                BinaryOperationLiteral leftAss = new BinaryOperationLiteral();
                leftAss.setDataReference(defaultUnitValue.getName());
                fromConversion.getOperandOrOperandGroup().add(leftAss);

                // The assignment group holds the target first and the parsed calculation second.
                fromConversion.getOperandOrOperandGroup().add(fromParser.getBinaryOperationGroup());
              }


              BinaryOperationGroup toConversion = null;

              if (unit.getToDefaultConversion() != null)
              {
                InputStream toStream = new ByteArrayInputStream(unit.getToDefaultConversion().getExpression().getBytes());

                maria.ws.annotations.calculation.Scanner toScanner = new maria.ws.annotations.calculation.Scanner(toStream);
                maria.ws.annotations.calculation.Parser toParser = new maria.ws.annotations.calculation.Parser(toScanner);

                HashMap<String, String> idMapping = new HashMap<String, String>();
                for (AnnotationNode conversion : unitNode.getChildren())
                {
                  if (conversion.getType() == AnnotationNode.NodeType.Conversion)
                  {
                    for (AnnotationNode conversionChild : conversion.getChildren())
                    {
                      if (conversionChild.getType() == AnnotationNode.NodeType.IdMappings)
                      {
                        for (AnnotationNode mapping : conversionChild.getChildren())
                        {
                          if (mapping.getType() == AnnotationNode.NodeType.Reference)
                          {
                            // For the to-default conversion every identifier maps to the
                            // default-unit element, whatever reference it names.
                            String to = defaultUnitValue.getName();
                            String from = (String) mapping.getAttributes().get(0);
                            idMapping.put(from, to);
                          }
                        }
                      }
                    }
                  }
                }

                toParser.setIdentifierMap(idMapping);
                toParser.Parse();

                toConversion = new BinaryOperationGroup();

                toConversion.setOperator("assing");

                BinaryOperationLiteral leftAss = new BinaryOperationLiteral();

                // The converted value is written back into the interactor; a single choice uses
                // selectedValue, other kinds use value.
                leftAss.setInteractorId(id);
                if (this.idMap.get(id).getType() == AuiGenerationStructure.Type.SingleChoice)
                  leftAss.setPropertyName("selectedValue");
                else
                  leftAss.setPropertyName("value");
                toConversion.getOperandOrOperandGroup().add(leftAss);
                toConversion.getOperandOrOperandGroup().add(toParser.getBinaryOperationGroup());
              }

              // On value change, the from-default conversion runs only while the selector shows
              // this unit; for alias "km" the test is units/selectedValue EQ "km".
              if (fromConversion != null)
              {
                IfType ifValueChange = new IfType();
                PropertyConditionGroup valueChangeTest = new PropertyConditionGroup();
                PropertyConditionLiteral valueChangeLiteral1 = new PropertyConditionLiteral();
                valueChangeLiteral1.setInteractorId(unId);
                valueChangeLiteral1.setPropertyName("selectedValue");

                valueChangeTest.setOperator(BoolOperatorValueType.EQ);
                valueChangeTest.getConditionOrConditionGroup().add(valueChangeLiteral1);

                PropertyConditionLiteral valueChangeLiteral2 = new PropertyConditionLiteral();
                valueChangeLiteral2.setDataValue(unit.getAlias());
                valueChangeTest.getConditionOrConditionGroup().add(valueChangeLiteral2);

                ifValueChange.setConditionGroup(valueChangeTest);
                ifValueChange.setThen(new IfType.Then());
                ifValueChange.getThen().setOperation(fromConversion);

                valueChangeSequence.getStatementGroup().add(ifValueChange);
              }

              // On unit change, the to-default conversion runs when the newly selected unit equals
              // this alias.
              if (toConversion != null)
              {
                IfType unitValueChange = new IfType();
                PropertyConditionGroup unitChangeTest = new PropertyConditionGroup();
                PropertyConditionLiteral unitChangeLiteral1 = new PropertyConditionLiteral();

                unitChangeLiteral1.setInteractorId(unId);
                unitChangeLiteral1.setPropertyName("selectedValue");

                unitChangeTest.setOperator(BoolOperatorValueType.EQ);
                unitChangeTest.getConditionOrConditionGroup().add(unitChangeLiteral1);

                PropertyConditionLiteral unitChangeLiteral2 = new PropertyConditionLiteral();
                unitChangeLiteral2.setDataValue(unit.getAlias());
                unitChangeTest.getConditionOrConditionGroup().add(unitChangeLiteral2);


                unitValueChange.setConditionGroup(unitChangeTest);
                unitValueChange.setThen(new IfType.Then());
                unitValueChange.getThen().setOperation(toConversion);

                unitChangeSequence.getStatementGroup().add(unitValueChange);
              }

              break;
          }
        }
        // The selector gets a fresh events container holding only the unit-change handler.
        units.setEvents(new MultipleChoiceType.Events());
        units.getEvents().setSelectionChange(new ActivationEventType());
        units.getEvents().getSelectionChange().getHandler().add(unitChangeHandler);

        // The value-change handler is attached to the interactor by its kind, next to any handlers
        // already there.
        AuiGenerationStructure valueStructure = this.idMap.get(id);
        switch (valueStructure.getType())
        {
          case NumericalEditFull:
            NumericalEditFullType interactor = (NumericalEditFullType) valueStructure.getInterfaceElement();
            if (interactor.getEvents() == null)
              interactor.setEvents(new NumericalEditFullType.Events());
            if (interactor.getEvents().getValueChange() == null)
              interactor.getEvents().setValueChange(new ActivationEventType());
            interactor.getEvents().getValueChange().getHandler().add(valueChangeHandler);
            break;
          case SingleChoice:
            SingleChoiceType interactor2 = (SingleChoiceType) valueStructure.getInterfaceElement();
            if (interactor2.getEvents() == null)
              interactor2.setEvents(new MultipleChoiceType.Events());
            if (interactor2.getEvents().getSelectionChange() == null)
              interactor2.getEvents().setSelectionChange(new ActivationEventType());
            interactor2.getEvents().getSelectionChange().getHandler().add(valueChangeHandler);
            break;

          case TextEdit:
            TextEditType interactor3 = (TextEditType) valueStructure.getInterfaceElement();
            if (interactor3.getEvents() == null)
              interactor3.setEvents(new NumericalEditFullType.Events());
            if (interactor3.getEvents().getValueChange() == null)
              interactor3.getEvents().setValueChange(new ActivationEventType());
            interactor3.getEvents().getValueChange().getHandler().add(valueChangeHandler);
            break;
        }
      }
    }

    // Interactors needing validation are queued; createWsCall adds the checks when it builds the
    // call that reads them.
    if (((info.validation != null) && !info.validation.isEmpty()) || (info.mandatory != null) || (info.format != null))
    {
      AuiGenerationStructure currentStruct = this.idMap.get(id);
      this.validationElements.add(currentStruct);
    }

    if (info.appearance != null)
    {
      // Appearance rules are queued and applied after the whole model exists.
      appearanceChange.add(new Pair<AuiGenerationStructure, AnnotationNode>(this.idMap.get(id), info.appearance));
    }

    return toRet;
  }

  /**
   * Builds an error-level validation that targets the interactor's value (edits) or selectedValue
   * (single choice); for other kinds id and property stay "".
   */
  private ValidationType createValidationStatement(AuiGenerationStructure validation)
  {
    ValidationType validationStatement = new ValidationType();
    String interactorId = "";
    String interactorValue = "";

    switch (validation.getType()) {
      case NumericalEditFull:
        NumericalEditFullType inputNumerical = (NumericalEditFullType) validation.getInterfaceElement();
        interactorId = inputNumerical.getId();
        interactorValue = "value";
        break;
      case SingleChoice:
        SingleChoiceType inputSingleChoice = (SingleChoiceType) validation.getInterfaceElement();
        interactorId = inputSingleChoice.getId();
        interactorValue = "selectedValue";
        break;
      case TextEdit:
        TextEditType inputTextEdit = (TextEditType) validation.getInterfaceElement();
        interactorId = inputTextEdit.getId();
        interactorValue = "value";
        break;
    }

    validationStatement.setInteractorId(interactorId);
    validationStatement.setPropertyName(interactorValue);
    validationStatement.setLevel(ValidationLevelType.ERROR);

    return validationStatement;
  }

  /**
   * A reference element decides first: maxOccurs "unbounded" in any case, or an integer above 1,
   * makes a list. Only when the reference does not give a list is the element itself checked the
   * same way; "5" gives true and "1" or a non-number gives false.
   */
  private boolean isList(Element e, Element ref)
  {
    boolean isList = false;

    if (ref != null && ref.getMaxOccurs() != null) {
      if (ref.getMaxOccurs().trim().toLowerCase().equals("unbounded")) {
        isList = true;
      } else {
        try {
          int els = Integer.parseInt(ref.getMaxOccurs());
          if (els > 1) {
            isList = true;

          }
        } catch (NumberFormatException ex) {
        }
      }
      if (isList) {
        return isList;
      }
    }

    if (e != null && e.getMaxOccurs() != null) {
      if (e.getMaxOccurs().trim().toLowerCase().equals("unbounded")) {
        isList = true;
      } else {
        try {
          int els = Integer.parseInt(e.getMaxOccurs());
          if (els > 1) {
            isList = true;
          }
        } catch (NumberFormatException ex) {
        }
      }
    }

    return isList;
  }

  // Looks for the data that the tasks enabling the given one make available to it
  private ServiceNode searchTaskInput(Taskd task)
  {
    ServiceNode toRet = null;
    TaskExpression taskExp = simulator.getExpression().search(task);
    if (taskExp != null && taskExp.isLeaf()) {
      SimpleTaskExpression exp = (SimpleTaskExpression) taskExp;
      boolean stop = false;

      ComplexTaskExpression fatherExp = exp.getFather();

      TaskExpression currentExp = exp;
      while (fatherExp != null && currentExp != fatherExp.getRightOperand()) {
        currentExp = fatherExp;
        fatherExp = fatherExp.getFather();
      }

      TaskExpression rootNode = fatherExp;

      if (fatherExp == null) {

        return null;
      }

      // Walks the operators: an EnablingInfo operand supplies the data, a Choice skips two levels
      // up, and any other operator ends the search.
      do {
        switch (fatherExp.getOperator()) {
          case EnablingInfo:
            TaskExpression leftOperand = fatherExp.getLeftOperand();
            // A complex left operand is followed down its right operands while they stay
            // EnablingInfo, reaching the last task that passes information.
            if (!leftOperand.isLeaf()) {
              fatherExp = (ComplexTaskExpression) leftOperand;

              while (!leftOperand.isLeaf() && fatherExp.getOperator() == Taskd.TemporalOperator.EnablingInfo) {
                leftOperand = fatherExp.getRightOperand();
                if (!leftOperand.isLeaf()) {
                  fatherExp = (ComplexTaskExpression) leftOperand;
                }
              }
            }

            TaskOperationBinding binding = searchBinding(leftOperand.getTask());
            if (binding == null) {
              // Without a binding, the task's own parameter descriptors are used after their
              // inputs are removed.
              List<ParameterDescriptor> des = searchBindingParameter(leftOperand.getTask());

              if (des != null) {
                for (int i = 0; i < des.size(); i++) {
                  ParameterDescriptor pd = des.get(i);
                  if (pd.getTaskFunction() == TaskOperationBinding.TaskFunction.Input) {
                    des.remove(pd);
                    // Decrementing i after a removal keeps the next element from being skipped.
                    i--;
                  }
                }

                switch (des.size()) {
                  case 0:
                    break;
                  // With one descriptor the data is the last node of its path.
                  case 1:
                    toRet = des.get(0).getElements().get(des.get(0).getElements().size() - 1);

                    stop = true;
                    break;
                  // With several, the data is the deepest node shared by the first two paths: for
                  // [op, out, list, item, id] and [op, out, list, item, name] the index reaches 4,
                  // where they differ, and item is returned.
                  default:
                    List<ServiceNode> one = des.get(0).getElements();
                    List<ServiceNode> two = des.get(1).getElements();

                    // the deepest node shared by the first two paths
                    int index = 1;
                    boolean different = false;
                    while (index < one.size() && index < two.size() && (different == false)) {
                      different = one.get(index) != two.get(index);

                      if (different == false) {
                        index++;
                      }

                    }
                    toRet = one.get(index - 1);

                    stop = true;
                }
              }
              fatherExp = fatherExp.getFather();
            } else {
              // With a binding the data comes from the operation's output parameters, direct ones
              // or inside a parameter list.
              ServiceNode operationNode = binding.getOperation();

              ServiceNode outputNode = null;

              int outputCount = 0;
              for (ServiceNode child : operationNode.getChildren()) {
                switch (child.getType()) {
                  case OutputParam:
                    outputCount++;
                    outputNode = child;
                    break;
                  case ParameterList:
                    for (ServiceNode child2 : child.getChildren()) {
                      if (child2.getType() == ServiceNode.NodeType.OutputParam) {
                        outputCount++;
                        outputNode = child2;
                      }
                    }
                    break;
                }
              }

              // Only an operation with exactly one output is followed: its type is resolved and
              // single-child nodes are descended until a data list or a node with zero or several
              // children.
              if (outputCount == 1) {
                outputNode = ServiceRepository.getServiceRepository().resolveType(outputNode);

                while (outputNode.getChildren().size() == 1 && !outputNode.isDataList()) {
                  outputNode = outputNode.getChildren().get(0);
                  if (!outputNode.isDataList()) {
                    outputNode = ServiceRepository.getServiceRepository().resolveType(outputNode);
                  }
                }

                return outputNode;
              } else {
                return null;
              }
            }
            break;
          // A choice moves two levels up, past the choice node and its father.
          case Choice:
            fatherExp = fatherExp.getFather();
            if (fatherExp != null) {
              fatherExp = fatherExp.getFather();
            }
            break;
          default:
            stop = true;
        }
      } while (fatherExp != null && fatherExp != rootNode && !stop);
      return toRet;
    } else {
      return toRet;
    }
  }

  /**
   * Creates interactors for one parameter: a simple type gives one interactor through
   * applyAnnotationsToSimpleType, and a complex type gives a grouping, or a list grouping or
   * repeater, filled by recursion over its children. Returns the created element or null.
   */
  private Object applyAnnotationsToParameter(RecursionStruct rs, ServiceNode parameterNode, String baseDataReference, boolean output, String suffix, int pos)
  {
    if (parameterNode == null) {
      return null;
    }

    parameterNode.getName();
    String partLocalType = parameterNode.getDataName();

    ServiceRepository repo = ServiceRepository.getServiceRepository();

    // The parameter's data type is looked up by local name in its namespace's data type list.
    ServiceNode namespaceNode = repo.getNamespace(parameterNode.getNamespace());
    ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);
    ServiceNode dataType = repo.searchDataType(partLocalType, dataListNode);

    boolean isSimple = parameterNode.isSimple() ||
      (dataType != null && dataType.isSimple());


    if (isSimple) {
      RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
      Object toRet = applyAnnotationsToSimpleType(rs2, partLocalType, null, parameterNode, true, suffix, baseDataReference, output, pos);
      rs2 = null;
      // An input whose task receives a data list and is a single choice becomes a list selection.
      if (!output) {
        ServiceNode taskInputData = searchTaskInput(rs.t);

        if (taskInputData != null && taskInputData.isDataList()) {
          switch (rs.t.getType()) {
            case SingleChoice:
              SingleChoiceType single = null;

              if (toRet.getClass().equals(SingleChoiceType.class)) {
                single = (SingleChoiceType) toRet;
              } else {
                // A text or numeric edit is replaced at its index in the grouping by a single
                // choice with the same id and hidden flag.
                if (toRet.getClass().equals(TextEditType.class)) {
                  TextEditType text = (TextEditType) toRet;
                  single = new SingleChoiceType();
                  single.setId(text.getId());
                  single.setHidden(text.isHidden());
                  int retIndex = rs.g.getInteractorExpressGroup().indexOf(toRet);
                  rs.g.getInteractorExpressGroup().set(retIndex, single);
                } else {
                  if (toRet.getClass().equals(NumericalEditFullType.class)) {
                    NumericalEditFullType numerical = (NumericalEditFullType) toRet;
                    single = new SingleChoiceType();
                    single.setId(numerical.getId());
                    single.setHidden(numerical.isHidden());

                    int retIndex = rs.g.getInteractorExpressGroup().indexOf(toRet);
                    rs.g.getInteractorExpressGroup().set(retIndex, single);
                  } else {
                    single = new SingleChoiceType();
                  }
                }
              }

              // The choice element names the list items: data name "hotel" gives alias "hotel" and
              // value "hotel/id".
              ChoiceElementType choice = new ChoiceElementType();
              choice.setGenericElementAlias(taskInputData.getDataName());
              choice.setValue(taskInputData.getDataName() + "/id");

              single.getChoiceElement().add(choice);

              List<ParameterDescriptor> des = searchBindingParameter(rs.t);
              // The choice's data reference is taken from the task's output descriptors; the last
              // one wins.
              for (ParameterDescriptor d : des) {
                if (d.getTaskFunction() == TaskOperationBinding.TaskFunction.Output) {
                  single.setDataReference(getDataModelReference(d.getFather().getOperation().getParent().getParent(), d.getFather()) + "/" + d.getPath());
                }

              }

              toRet = single;
          }
        }
      }

      return toRet;
    } else {
      if (dataType != null) {
        boolean isList = false;
        Element e = null;
        Element ref = null;

        // The type and the parameter each may carry maxOccurs; isList checks the parameter element
        // first.
        if (dataType.getType() == ServiceNode.NodeType.DataElement) {
          e = (Element) dataType.getContent();
        }

        if (parameterNode.getType() == ServiceNode.NodeType.DataElement) {
          ref = (Element) parameterNode.getContent();
        }

        isList = isList(e, ref);

        // Id "P<pres>_<task>_<suffix>"; an empty suffix leaves a trailing underscore.
        String id = createId(rs.t.getName(), rs.presId) + "_" + suffix;
        String oldBaseDataReference = baseDataReference;

        if (isList) {
          if (!output) {
            // An input list becomes a grouping "<id>_list" with a single choice "<id>_elements"
            // offering "_new_" plus one generic "item" element.
            GroupingType listGrouping = new GroupingType();
            listGrouping.setId(id + "_list");

            SingleChoiceType listSingleChoice = new SingleChoiceType();
            listSingleChoice.setId(id + "_elements");


            rs.g.getInteractorExpressGroup().add(listGrouping);


            listSingleChoice.setDataReference(baseDataReference);

            ChoiceElementType newEl = new ChoiceElementType();
            newEl.setValue("_new_");
            listSingleChoice.getChoiceElement().add(newEl);

            ChoiceElementType genericElement = new ChoiceElementType();
            genericElement.setGenericElementAlias("item");
            genericElement.setValue("item/id");
            listSingleChoice.getChoiceElement().add(genericElement);
            listGrouping.getInteractorExpressGroup().add(listSingleChoice);
          } else {
            // An output list becomes a repeater that replaces rs.g, so the item interactors are
            // created inside it and refer to data through "item".
            RepeaterType repeater = new RepeaterType();
            repeater.setId(id + "_list");

            rs.g.getInteractorExpressGroup().add(repeater);

            rs.g = repeater;
            repeater.setGenericElementAlias("item");

            baseDataReference = "item";

            annotatedGroupings.add(repeater);
          }
        }

        GroupingType parameterGrouping = null;

        // When the parameter has children, its i-th child is paired with the i-th child of the
        // data type.
        if (parameterNode.getChildren().size() > 0) {
          AnnotationInfo groupingInfo = new AnnotationInfo(partLocalType, parameterNode);

          AnnotationInfo dataTypeInfo = new AnnotationInfo(partLocalType, dataType);

          // The suggestion annotation of the parameter is cleared before its grouping is built.
          overrideAnnotations(groupingInfo, dataTypeInfo);

          parameterGrouping = new GroupingType();
          parameterGrouping.setId(id);
          applyAnnotationInfo(parameterGrouping, dataTypeInfo, dataType);

          rs.g.getInteractorExpressGroup().add(parameterGrouping);

          AuiGenerationStructure parStruct = createAuiGenerationStructure(parameterGrouping, rs.t, rs.fatherStruct,
            AuiGenerationStructure.Type.Grouping, parameterNode);

          idMap.put(id, parStruct);

          for (int i = 0; i < parameterNode.getChildren().size(); i++) {
            ServiceNode parChild = parameterNode.getChildren().get(i);
            ServiceNode dataChild = dataType.getChildren().get(i);

            Stack<String> nested = new Stack<String>();
            // The stack is seeded with a name for the current type so a recursion that reaches the
            // same name does not expand it again.
            String completeName = parameterNode.getNamespace() + ":" + dataType;
            nested.push(completeName);

            RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, parameterGrouping, rs.presId);
            applyAnnotationsToParameterChildren(rs2, parChild, dataChild, nested, baseDataReference, output, parameterNode.getName());
            rs2 = null;
          }
        } else {

          // Without parameter children the grouping takes its annotations from the parameter when
          // they exist, else from the data type.
          parameterGrouping = new GroupingType();
          parameterGrouping.setId(id);

          AnnotationInfo groupingDataInfo = new AnnotationInfo(partLocalType, dataType);
          AnnotationInfo groupingParInfo = new AnnotationInfo(partLocalType, parameterNode);

          if (groupingParInfo.filled) {
            applyAnnotationInfo(parameterGrouping, groupingParInfo, parameterNode);
          } else {
            applyAnnotationInfo(parameterGrouping, groupingDataInfo, dataType);
          }

          rs.g.getInteractorExpressGroup().add(parameterGrouping);

          AuiGenerationStructure parStruct = createAuiGenerationStructure(parameterGrouping, rs.t, rs.fatherStruct,
            AuiGenerationStructure.Type.Grouping, parameterNode);

          idMap.put(id, parStruct);

          // A single "complex content" child is stepped into so its children become the grouping's
          // children.
          if (dataType.getChildren().size() == 1 && dataType.getChildren().get(0).getName().equals("complex content")) {
            dataType = dataType.getChildren().get(0);
          }

          for (int i = 0; i < dataType.getChildren().size(); i++) {
            ServiceNode dataChild = dataType.getChildren().get(i);
            ServiceNode parChild = null;

            // Parameter children are matched by position and may be missing, which makes dataChild
            // the data source.
            if (parameterNode != null && i < parameterNode.getChildren().size()) {
              parChild = parameterNode.getChildren().get(i);
            }

            Stack<String> nested = new Stack<String>();
            String completeName = parameterNode.getNamespace() + ":" + dataType;
            nested.push(completeName);

            RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, parameterGrouping, rs.presId);
            applyAnnotationsToParameterChildren(rs2, parChild, dataChild, nested, baseDataReference, output, null);
            rs2 = null;
          }

          // Input lists get save and remove activators; for output lists rs.g is the repeater set
          // above, which receives the original data reference.
          if (isList) {
            if (!output) {
              ActivatorType save = new ActivatorType();
              ActivatorType remove = new ActivatorType();

              save.setId(id + "_save");
              remove.setId(id + "_remove");

              rs.g.getInteractorExpressGroup().add(save);
              rs.g.getInteractorExpressGroup().add(remove);
            } else {
              RepeaterType r = (RepeaterType) rs.g;
              r.setDataListReference(oldBaseDataReference);
            }
          }
        }

        //need to verify that the parameter grouping has some content
        if (parameterGrouping.getInteractorExpressGroup().isEmpty()) {
          rs.g.getInteractorExpressGroup().remove(parameterGrouping);
          idMap.remove(id);
        }

        return parameterGrouping;
      } else {
        return null;
      }
    }
  }

  /**
   * Moves a position past "_messages" groupings found at or after it; -1 stays -1. For pos 2 in
   * [a, b, X_messages, c, Y_messages], the groupings at 2 and 4 give pos 4.
   */
  private int calculateGroupingPosition(int pos, GroupingType g)
  {
    //a position of -1 is returned unchanged
    if (pos == -1) {
      return pos;
    }

    for (int i = pos; i < g.getInteractorExpressGroup().size(); i++) {
      Object current = g.getInteractorExpressGroup().get(i);
      // Only exact GroupingType instances are counted, so repeaters are never skipped over.
      if (current.getClass().equals(GroupingType.class)) {
        GroupingType currentGrouping = (GroupingType) current;
        if (currentGrouping.getId().endsWith("_messages")) {
          pos++;
        }
      }
    }

    return pos;
  }

  /**
   * Climbs to the presentation structure (or the tree root) before deciding: a single choice with
   * an existing activator and any control task collapse into existing interactors, while other
   * tasks get a fresh activator.
   */
  private void collapseActivator(RecursionStruct rs, Taskd enablingTask, TaskOperationBinding bind, int progId)
  {
    while (rs.fatherStruct.getFather() != null && rs.fatherStruct.getSourceElementType() !=
      AuiGenerationStructure.SourceElementType.Pts) {
      rs.fatherStruct = rs.fatherStruct.getFather();
    }

    switch (enablingTask.getType()) {
      case SingleChoice:
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        if (str == null || str.getType() != AuiGenerationStructure.Type.Activator) {
          createFreshActivator(rs, progId, bind);
        } else {
          collapseActivator(rs, enablingTask, bind);

        }

        break;
      case Control:
        collapseActivator(rs, enablingTask, bind);
        break;
      default:
        createFreshActivator(rs, progId, bind);
    }
  }

  /**
   * Builds "<data model ref>/<descriptor path>", e.g.
   * "ns1_HotelService_HotelPort_getRooms/input/city" for path "input/city".
   */
  private String createParameterReferenceName(ParameterDescriptor des)
  {
    String baseName = "";

    TaskOperationBinding binding = des.getFather();

    ServiceNode operationNode = binding.getOperation();
    ServiceNode serviceNode = operationNode.getParent().getParent();

    baseName = getDataModelReference(serviceNode, operationNode) + "/" + des.getPath();
    return baseName;
  }

	
	
	
	
	/**
	 * Create the actual web-service call dealing with parameter synchronization
	 * @param act
	 * @param bind
	 * @param fatherStruct
	 */
	private void createWsCall(ActivatorType act, TaskOperationBinding bind, AuiGenerationStructure fatherStruct) {
		
		//check if there are conditional output parameter
		List<ParameterDescriptor> _outDes = searchBindingParameter(bind.getTask(), TaskOperationBinding.TaskFunction.Output);
		// A conditional output descriptor wraps the call in an If comparing the output value at
		// its path with the descriptor's value; when several are conditional, the last one's If is
		// used.
		IfType _if = null;
		for (ParameterDescriptor d: _outDes) {
			if (d.getConditional()) {
				_if = new IfType();
				
				String conditionReference = getDataModelReference(d.getFather().getOperation().getParent().getParent(), d.getFather())+"/"+d.getPath();
				PropertyConditionLiteral literal1 = new PropertyConditionLiteral();
				PropertyConditionLiteral literal2 = new PropertyConditionLiteral();
				PropertyConditionGroup pcGroup = new PropertyConditionGroup();
				pcGroup.getConditionOrConditionGroup().add(literal1);
				pcGroup.getConditionOrConditionGroup().add(literal2);
				
				// Equals, GreaterThan and LessThan map to EQ, GT and LT; the group keeps no
				// operator for any other value.
				switch(d.getOperator()) {
				case Equals:
					pcGroup.setOperator(BoolOperatorValueType.EQ);
					break;
				case GreaterThan:
					pcGroup.setOperator(BoolOperatorValueType.GT);
					break;
				case LessThan:
					pcGroup.setOperator(BoolOperatorValueType.LT);
				}
				literal1.setDataReference(conditionReference);
				literal2.setDataValue(d.getValue());
				
				_if.setConditionGroup(pcGroup);
				
			}
		}
		
		
		if (act.getEvents() == null)
			act.setEvents(new ActivatorType.Events());
		if (act.getEvents().getActivation() == null)
			act.getEvents().setActivation(new ActivationEventType());
		ActivationHandlerType wsCall = null;
		// The call always goes into the first activation handler and its first sequence, created
		// when missing, so several calls on one activator share one script.
		if (act.getEvents().getActivation().getHandler().isEmpty()) {
			wsCall = new ActivationHandlerType();
			act.getEvents().getActivation().getHandler().add(wsCall);
		} else {
			wsCall = act.getEvents().getActivation().getHandler().get(0);
		}
		
		SequenceType script = null;
		if (wsCall.getScriptOrChangeProperty().isEmpty())
			wsCall.getScriptOrChangeProperty().add(new SequenceType());
		script = (SequenceType) wsCall.getScriptOrChangeProperty().get(0);
		
		
		boolean ifAdded = false;
		
		//reuse a trailing conditional statement already in the script
		if (_if==null) {
			// Without its own condition, a call reuses an If that ends the existing script, so it
			// joins the conditional branch of an earlier call on the same activator.
			Object o = wsCall.getScriptOrChangeProperty().get(0);
			if (o.getClass().equals(SequenceType.class)) {
				SequenceType seq = (SequenceType) o;
				if (!seq.getStatementGroup().isEmpty()) {
					Object o2 = seq.getStatementGroup().get(seq.getStatementGroup().size()-1);
					if (o2.getClass().equals(IfType.class)) {
						_if = (IfType)o2;
						ifAdded = true;
					}
					
				}
				
			}
		}
			
			// A new If is appended to the script once; a reused one is already there.
			if(_if!=null && !ifAdded)
				script.getStatementGroup().add(_if);
		
			// From here on statements go into the If's Then sequence, created when missing.
			if (_if!=null) {
				if (_if.getThen() == null)
					_if.setThen(new IfType.Then());
				if (_if.getThen().getSequence()!=null)
					script = _if.getThen().getSequence();
				else {
					script = new SequenceType();
					_if.getThen().setSequence(script);
				}
			}
		
		
		AuiGenerationStructure struct, validation;
		ServiceNode origin;
		struct = fatherStruct;
		
		
		// Inputs are searched from the tree root, so an interactor in any presentation can feed
		// the call.
		while (struct.getFather() != null) {
			struct = struct.getFather();
		}
		
		
		//check if there are validation annotations
		
		for (ParameterDescriptor des: bind.getParameterDescriptors()) {
			// Each queued validation element is matched against every descriptor of the binding by
			// walking up from the element.
			for (int i=0; i<validationElements.size(); i++) {
				validation = getParameterChild(validationElements.get(i), des);
				if (validation!=null) {
					origin = null;
					
					// An element created for a task has its annotations on the descriptor's
					// parameter; otherwise its source is the service node itself.
					if (validation.getSourceElement().getClass().equals(Taskd.class))
						//elements have to be searched in the binding element
						origin = des.getParameterElement();
					else 
						origin = (ServiceNode) validation.getSourceElement();
					
					//check if the element has validation annotations
					AnnotationInfo info = new AnnotationInfo("", origin);
					
					boolean addEntry = false;
					
					// One statement per validation annotation; only regular-expression validations
					// get an expression.
					if(!info.validation.isEmpty()) {
						addEntry=true;
						for(Validation v:info.validation) {
							//add information to the DOM model
							ValidationType validationStatement = createValidationStatement(validation); 
							//create the Validation regexp
							if(v.getExpression().getExpressionType() == ExpressionType.REGEX) {
								ValidationRegexpType regexp = new ValidationRegexpType();
								regexp.setExpression(v.getExpression().getExpression());
								validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(regexp);
							}
							
							script.getStatementGroup().add(validationStatement);
						}
					}
					
					// A format pattern becomes a regular-expression validation; a format without a
					// pattern adds nothing.
					if(info.format!=null) {
						addEntry=true;
						//add information to the DOM model
						ValidationType validationStatement = createValidationStatement(validation); 
						//create the Validation regexp
						if(info.format.getPattern()!=null){
							ValidationRegexpType regexp = new ValidationRegexpType();
							regexp.setExpression(info.format.getPattern());
							validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(regexp);
							
							script.getStatementGroup().add(validationStatement);
						}
					}
					
					// A mandatory annotation becomes a not-empty check.
					if(info.mandatory!=null) {
						addEntry=true;
						//add information to the DOM model
						ValidationType validationStatement = createValidationStatement(validation); 
						//create the not-empty validation
						ValidationNotEmptyType notEmpty = new ValidationNotEmptyType();
						validationStatement.getRegexpOrExternalFunctionOrPropertyCondition().add(notEmpty);
						
						script.getStatementGroup().add(validationStatement);
						
					}

					if(addEntry)
						addAnnotationLogEntry(act.getId(), origin);
				
					// The element is removed once handled, and i is decremented so the next
					// element is not skipped.
					validationElements.remove(i--);
				}
			}
		}
		
		
		//check the Input parameters
		
		for (ParameterDescriptor des: bind.getParameterDescriptors()) {
			// Each input descriptor yields one assignment to the operation's input data before the
			// invoke, e.g. "ns1_HotelService_HotelPort_getRooms/input/city".
			if (des.getTaskFunction() == TaskOperationBinding.TaskFunction.Input) {
				AuiGenerationStructure inputStruct = struct.searchTask(des.getTask(), true);
				ChangePropertyType change = new ChangePropertyType();
				change.setDataReference(getDataModelReference(bind.getOperation().getParent().getParent(), bind)+"/"+des.getPath());
				
				if (inputStruct != null) {
					Taskd inputTask;
					TaskOperationBinding inputBind;
					
					switch (inputStruct.getType()) {
					case Activator:
						// An activator in a repeater passes the current item's id, using the
						// repeater alias, e.g. "item/id".
						AuiGenerationStructure grStruct = inputStruct.getFather();
						if (grStruct!=null) {
							GroupingType gr = (GroupingType) grStruct.getInterfaceElement();
							RepeaterType rp = searchRepeater(gr);
							if (rp != null)
								change.setDataValue(rp.getGenericElementAlias()+"/id");
						}
						// Otherwise an output of the activator's own binding with the same last
						// name is used; "input/hotel/city" is compared as "city", and the last
						// match wins.
						if (change.getDataValue() == null) {
							//search for a parameter to map among the services
							//this is the worst case, needing a full parameter/parameter matching 
							inputTask = (Taskd) inputStruct.getSourceElement();
							inputBind = searchBinding(inputTask);
							String toSearch = des.getPath();
							int desIndex = toSearch.lastIndexOf("/");
							if (desIndex>0)
								toSearch = toSearch.substring(desIndex+1);
							String path="";
							if (inputBind!=null) {
								for (int i = 0; i < inputBind.getParameterDescriptors().size(); i++) {
									if (inputBind.getParameterDescriptors().get(i).getTaskFunction() == TaskOperationBinding.TaskFunction.Output) {
										ParameterDescriptor outDes = inputBind.getParameterDescriptors().get(i);
										String parName = inputBind.getParameterDescriptors().get(i).getPath();
										int index = parName.lastIndexOf("/");
										if (index>0)
											parName = parName.substring(index+1);
										if(parName.equals(toSearch)) {
											path = getDataModelReference(outDes.getFather().getOperation().getParent().getParent(), outDes.getFather())+"/"+outDes.getPath();
										}
									}
								}
								if (path.length()>0)
									change.setDataValue("data:"+path);
							}
						}
						break;
						
					// Edits pass their value and single choices their selection, referenced as
					// "ui:<id>/value" or "ui:<id>/selected".
					case NumericalEditFull:
						NumericalEditFullType numericalEditFullType = (NumericalEditFullType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+numericalEditFullType.getId()+"/value");
						break;
					case SingleChoice:
						SingleChoiceType singleChoice = (SingleChoiceType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+singleChoice.getId()+"/selected");
						break;
					case TextEdit: 
						TextEditType inputTextEdit = (TextEditType) inputStruct.getInterfaceElement();
						change.setDataValue("ui:"+inputTextEdit.getId()+"/value");
						break;
						
					}
				}
				// The assignment is added even when no source was found, leaving its data value
				// empty.
				script.getStatementGroup().add(change);
			}
		}
		
		//invoke the web-service
		InvokeFunctionType invoke = new InvokeFunctionType();
		// The invoke follows the validations and input assignments and comes before the result
		// changes appended next.
		script.getStatementGroup().add(invoke);
		
		ServiceNode service = bind.getOperation().getParent().getParent();
		invoke.setNamespace(service.getNamespace());
		invoke.setName(getOperationReference(service, bind));
		
		ServiceNode parList = bind.getOperation();
		List<ChangePropertyType> typeEquivalence = new ArrayList<ChangePropertyType>(3);

		// Fills the invoke's parameters and results and collects changes that copy results into
		// annotated elements.
		scanWsCallParameters(parList, service, bind, invoke, typeEquivalence);
		
		if(!typeEquivalence.isEmpty()) {
			script.getStatementGroup().addAll(typeEquivalence);
		}
		
		
		//Update Force-Update Annotations
		AnnotationInfo info = new AnnotationInfo("", bind.getOperation());
		// An operation annotated for synchronized update makes the enclosing grouping refresh
		// continuously through this operation.
		if (info.synchUpdate && fatherStruct.getType() == AuiGenerationStructure.Type.Grouping) {
			GroupingType group = (GroupingType) fatherStruct.getInterfaceElement();
			group.setContinuousUpdate(Boolean.TRUE);
			group.setContinuousUpdateFunction(bind.getOperation().getName());
		}
			
	}



	
	
	/**
	 * Recognize a WS operation execution tree where the activator is associated with the first operand
	 * @param rs
	 * @param enablingExp
	 * @param bind
	 */
	private void generateWsActivator(RecursionStruct rs, TaskExpression enablingExp, TaskOperationBinding bind) {
		
		// Places the activator for a bound system task according to its enabling expression; a
		// null expression creates nothing.
		if (enablingExp != null) {
			if (enablingExp.isLeaf()) {
				Taskd enablingTask = enablingExp.getTask();
				// A non-system enabling task is collapsed from the tree root, so its interactor
				// can be found in any presentation.
				if (enablingTask.getTaskCategory() != Taskd.TaskType.System) {
					//a task is found, the father should resume its task structure
					//apply the recursion search from tree root
					AuiGenerationStructure presStruc = rs.fatherStruct;
					while (presStruc.getFather() != null)
						presStruc = presStruc.getFather();
					RecursionStruct rs2 = new RecursionStruct(rs.t, 
							presStruc, 
							rs.g,
							rs.presId);
					collapseActivator(rs2, enablingTask, bind, 1);
					rs2 = null;
				} else {
					//the enabling expression is an atomic system task
					//the ws could be activated by a local activator that doesn't require any presentation navigation
					//simple step on the system tree node

					RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, enablingExp, bind, 1);
					rs2 = null;
				}
			} else {
				//apply the recursive step on it and generate the list of activators
				ComplexTaskExpression complexEnablingExp = (ComplexTaskExpression) enablingExp;
				// Sequencing operators put the activator on the right operand, which is the one
				// that completes the enabling; parallel or choice operators put one on each
				// operand with ids 1 and 2, and other operators add none.
				switch (complexEnablingExp.getOperator()) {
				case EnablingInfo:
				case OrderIndependence:
				case Enabling:
				case Disabling:
					//the activator is assigned to the right operand (the one really controlling the activation)
					RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getRightOperand(), bind, 1);
					rs2 = null;
					break;
				case Concurrency:
				case SuspendResume:
				case Choice:
					//an activator is assigned to both operands
					rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getLeftOperand(), bind, 1);
					rs2 = null;
					rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
					addActivatorToOperand(rs2, complexEnablingExp.getRightOperand(), bind, 2);
					rs2 = null;
					break;
				}
			}
		}
	}






	
	/**
	 * Recover the Auigeneration structure for that parameter
	 * @param start
	 * @param des
	 * @return the recover element, or null if the element doesn't exist
	 */
	private AuiGenerationStructure getParameterChild(AuiGenerationStructure start, ParameterDescriptor des) {
		// Walks from start toward the root and returns the first structure whose source is the
		// descriptor's task or one of the nodes on its path; null when none matches or an argument
		// is null.
		if (start==null || des == null)
			return null;
		
		if(start.getSourceElement().equals(des.getTask()))
			return start;
		for (ServiceNode s : des.getElements()) {
			if (start.getSourceElement().equals(s))
				return start;
		}
		
		if (start.getFather()!=null) {
			return getParameterChild(start.getFather(), des);
		} else
			return null;
		
		
	}

	
	
	/**
	 * Remove side groupings containing only one child
	 * @param content
	 */
	private void removeOneChildGrouping(Object content) {
		
		
		// Simplifies one grouping, then recurses into its children: empty child groupings are
		// dropped, a lone child grouping is merged into it, single-child groupings are replaced by
		// their child, and empties are dropped again.
		if (content instanceof GroupingType) {
			GroupingType g = (GroupingType) content;
			
			Object o, o2;
			GroupingType g2;
			
			//remove empty child groupings
			
			boolean canCollapseFather, stop;
			
			// Decrementing i after a removal keeps the next element from being skipped.
			for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
				o = g.getInteractorExpressGroup().get(i);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (g2.getInteractorExpressGroup().isEmpty()) {
						g.getInteractorExpressGroup().remove(o);
						i--;
					}
				}
			}
			
			// An annotated grouping keeps its identity, so it cannot absorb an annotated child and
			// take that child's id.
			canCollapseFather = !annotatedGroupings.contains(g);
			stop = false;
			
			while(!stop && g.getInteractorExpressGroup().size()==1) {
				o = g.getInteractorExpressGroup().get(0);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (annotatedGroupings.contains(g2)) {
						// An annotated lone child is merged only into an unannotated parent, which
						// then takes the child's id and hidden flag.
						if(canCollapseFather) {
							g.setId(g2.getId());
							g.setHidden(g2.isHidden());
							
							g.getInteractorExpressGroup().remove(0);
							for (Object child : g2.getInteractorExpressGroup())
								g.getInteractorExpressGroup().add(child);
						} else {
							stop = true;
						}
					} else {
						// An unannotated lone child grouping is dissolved and its children move
						// up; the loop repeats while exactly one child remains and it is a
						// grouping.
						g.getInteractorExpressGroup().remove(0);
						for (Object child : g2.getInteractorExpressGroup())
							g.getInteractorExpressGroup().add(child);
					}
				} else
					stop = true;
			}

			stop = false;
			
			// Repeats until a pass changes nothing, so nested single-child chains collapse fully:
			// [A, G1[x]] becomes [A, x].
			while (!stop) {
				stop = true;
				for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
					o = g.getInteractorExpressGroup().get(i);
					if (o instanceof GroupingType) {
						g2 = (GroupingType) o;
						if (g2.getInteractorExpressGroup().size()==1) {
							o2 = g2.getInteractorExpressGroup().get(0);
							if (!annotatedGroupings.contains(g2)) {
								g.getInteractorExpressGroup().set(i, o2);
								stop = false;
							}
						}
					}
				}
			}
			
			// The replacements above can expose empty groupings, so they are removed once more.
			for (int i=0; i<g.getInteractorExpressGroup().size(); i++) {
				o = g.getInteractorExpressGroup().get(i);
				if (o instanceof GroupingType) {
					g2 = (GroupingType) o;
					if (g2.getInteractorExpressGroup().isEmpty()) {
						g.getInteractorExpressGroup().remove(o);
						i--;
					}
				}
			}
			
			// Recursion runs after this level is simplified; non-grouping children are ignored by
			// the instanceof check.
			for (Object o1: g.getInteractorExpressGroup()) {
				removeOneChildGrouping(o1);
			}
		}				
	}
	
	

    /**
     * Creates interactors for one child of a complex parameter, using the parameter child when
     * present and the data type node otherwise, and recursing through nested types; nested holds
     * the type names on the current path so recursive types stop.
     */
    private void applyAnnotationsToParameterChildren(RecursionStruct rs, ServiceNode parChildNode, ServiceNode dataTypeNode, Stack<String> nested, String baseDataReference, boolean output, String fatherSuffix) {

        boolean isList = false;
        String dataType = "";
        String dataName = "";

        ServiceNode dataSource = (parChildNode == null) ? dataTypeNode : parChildNode;
        ServiceNode resolvedDataType = ServiceRepository.getServiceRepository().resolveType(dataTypeNode);

        String suffix = "";
        switch (dataSource.getType()) {

            case DataElement:
                Element e = (Element) dataSource.getContent();

                // The type's local part is kept: "xs:string" and "string" both give "string".
                if (e.getType() != null) {
                    String[] qualName = e.getType().split(":");
                    if (qualName.length == 1) {
                        dataType = qualName[0];
                    }
                    else {
                        dataType = qualName[1];
                    }
                    dataName = e.getName();
                }
                else if (e.getRef() != null) {
                    // For a ref, the local part of the referenced name becomes the data name.
                    String[] split = e.getRef().split(":");
                    if (split.length == 2) {
                        dataName = split[1];
                    }
                    else {
                        dataName = split[0];
                    }
                }
                else {
                    dataName = e.getName();
                }
                if (dataName == null) {
                    Element resolvedElement = (Element) resolvedDataType.getContent();
                    dataName = resolvedElement.getName();
                }
                // Suffixes chain the names down the tree: father suffix "request" and element
                // "city" give "request_city".
                if (fatherSuffix != null) {
                    suffix = fatherSuffix + "_" + dataName;
                }
                else {
                    suffix = dataName;
                }
                Element ref = null;
                if (dataTypeNode.getContent() != null && dataTypeNode.getContent().getClass().equals(Element.class)) {
                    ref = (Element) dataTypeNode.getContent();
                }
                isList = isList(e, ref);
                break;

            // A bare complex type adds no name and keeps the father's suffix.
            case DataType:
                ComplexType c = (ComplexType) dataSource.getContent();
                dataType = c.getName();

                suffix = fatherSuffix;
                break;

        }
        // For task "Book" in presentation 2 with suffix "request_city" the id is
        // "P2_Book_request_city".
        String id = createId(rs.t.getName() + "_" + suffix, rs.presId);

        String oldBaseDataReference = baseDataReference;

        // Lists are handled as in applyAnnotationsToParameter: an input list gets a selection
        // grouping, and an output list a repeater that becomes rs.g with data "item".
        if (isList) {
            if (!output) {
                GroupingType listGrouping = new GroupingType();
                listGrouping.setId(id + "_list");

                SingleChoiceType listSingleChoice = new SingleChoiceType();
                listSingleChoice.setId(id + "_elements");

                rs.g.getInteractorExpressGroup().add(listGrouping);
                listSingleChoice.setDataReference(baseDataReference);

                ChoiceElementType newEl = new ChoiceElementType();
                newEl.setValue("_new_");
                listSingleChoice.getChoiceElement().add(newEl);

                ChoiceElementType genericElement = new ChoiceElementType();
                genericElement.setGenericElementAlias("item");
                genericElement.setValue("item/id");

                listSingleChoice.getChoiceElement().add(genericElement);
                listGrouping.getInteractorExpressGroup().add(listSingleChoice);

            }
            else {
                RepeaterType repeater = new RepeaterType();
                annotatedGroupings.add(repeater);

                repeater.setId(id + "_list");
                rs.g.getInteractorExpressGroup().add(repeater);
                rs.g = repeater;

                repeater.setGenericElementAlias("item");
                baseDataReference = "item";
            }
        }

        if (resolvedDataType.getChildren().isEmpty()) {

            // A childless type without namespace yields no interactor and ends this call.
            if (resolvedDataType.getNamespace() == null) {
                return;
            }

            // A simple leaf becomes one interactor whose data reference is the base reference plus
            // "/" and the data name.
            if (resolvedDataType.isSimple()) {

                RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                applyAnnotationsToSimpleType(rs2, dataType, parChildNode, dataSource, true, suffix, baseDataReference + "/" + dataName, output, -1);
                rs2 = null;
            }
            else {

                ServiceRepository repo = ServiceRepository.getServiceRepository();
                ServiceNode namespaceNode = repo.getNamespace(dataTypeNode.getNamespace());
                ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);
                ServiceNode newDataNode = repo.searchDataType(dataType, dataListNode);

                String completeName = dataListNode.getNamespace() + ":" + dataType;
                // A complex type known only by name is looked up and expanded, unless its name is
                // already on the path.
                if (newDataNode != null && !nested.contains(completeName)) {

                    nested.push(completeName);

                    RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                    applyAnnotationsToParameterChildren(rs2, dataTypeNode, newDataNode, nested, baseDataReference, output, fatherSuffix);

                    // nested holds the data types on the current recursion path, so a type is not expanded twice in it
                    nested.pop();
                }
            }
        } else {

            //Trattare il content del data Node come gruppo.
            GroupingType g2 = new GroupingType();
            // A type with children becomes a grouping named by id that takes annotations from the
            // parameter child first, else from the data type.
            g2.setId(id);
            rs.g.getInteractorExpressGroup().add(g2);

            if (parChildNode != null) {
                AnnotationInfo parameterChildInfo = new AnnotationInfo("", parChildNode);
                AnnotationInfo dataTypeInfo = new AnnotationInfo("", dataTypeNode);

                if (parameterChildInfo.filled) {
                    applyAnnotationInfo(g2, parameterChildInfo, parChildNode);
                }
                else {
                    if (dataTypeInfo.filled) {
                        applyAnnotationInfo(g2, dataTypeInfo, dataTypeNode);
                    }
                }
            }
            else {

                AnnotationInfo dataTypeInfo = new AnnotationInfo("", dataTypeNode);
                if (dataTypeInfo.filled) {
                    applyAnnotationInfo(g2, dataTypeInfo, dataTypeNode);
                }
            }

            for (int i = 0; i < resolvedDataType.getChildren().size(); i++) {

                ServiceNode data = resolvedDataType.getChildren().get(i);

                ServiceNode par = null;

                if (parChildNode != null) {
                    if (i < parChildNode.getChildren().size()) {
                        par = parChildNode.getChildren().get(i);
                    }
                }

                String currentRef = baseDataReference;

                // A non-list element adds its name to the data path: "" with "address" gives
                // "address" and "data:ref/request" gives "data:ref/request/address".
                if (dataSource.getType() == ServiceNode.NodeType.DataElement && !isList) {
                    currentRef = (currentRef.equals("")) ? dataName : currentRef + "/" + dataName;
                }

                RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, g2, rs.presId);
                applyAnnotationsToParameterChildren(rs2, par, data, nested, currentRef, output, suffix);
                rs2 = null;
            }

        }
        // Input lists get save and remove activators; output lists point the repeater at the old
        // reference plus the data name.
        if (isList) {
            if (!output) {
                ActivatorType save = new ActivatorType();
                ActivatorType remove = new ActivatorType();
                save.setId(id + "_save");
                remove.setId(id + "_remove");

                rs.g.getInteractorExpressGroup().add(save);
                rs.g.getInteractorExpressGroup().add(remove);
            }
            else {
                RepeaterType r = (RepeaterType) rs.g;
                r.setDataListReference(oldBaseDataReference + "/" + dataName);
            }

        }

    }

    /**
     * Only the sub-type's suggestion annotation is cleared; the base info is not read.
     */
    private void overrideAnnotations(AnnotationInfo subType, AnnotationInfo base) {
        subType.suggestion = null;
    }

    /**
     * Annotated groupings are logged and protected from being collapsed by removeOneChildGrouping;
     * unannotated ones are left untouched.
     */
    private void applyAnnotationInfo(GroupingType g, AnnotationInfo info, ServiceNode parameterNode) {

        if (info.filled) {
            addAnnotationLogEntry(g.getId(), parameterNode);

            annotatedGroupings.add(g);
        }
    }

    /**
     * In both branches the info applied comes from dataTypeNode; when a parameter node is given,
     * that node is the one logged and registered with the interactor.
     */
    private Object applyAnnotationsToSimpleType(RecursionStruct rs, String partLocalType, ServiceNode parameterNode, ServiceNode dataTypeNode, boolean isChild, String childName, String baseDataReference, boolean output, int pos) {
        Object toRet = null;
        AnnotationInfo dataInfo = null;
        if (parameterNode != null) {
            AnnotationInfo info = new AnnotationInfo(partLocalType, parameterNode);
            dataInfo = new AnnotationInfo(partLocalType, dataTypeNode);
            overrideAnnotations(info, dataInfo);

            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
            toRet = applyAnnotationInfo(rs2, isChild, childName, dataInfo, parameterNode, baseDataReference, output, pos);
            rs2 = null;

        }
        else {

            dataInfo = new AnnotationInfo(partLocalType, dataTypeNode);

            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
            toRet = applyAnnotationInfo(rs2, isChild, childName, dataInfo, dataTypeNode, baseDataReference, output, pos);
            rs2 = null;
        }

        return toRet;
    }

    /**
     * Returns the schema name for a type and copies its definition into the schema on first use:
     * an XML Schema type gives "xs:<type>", and others give "<alias>_<type>", e.g. "ns2_Address".
     */
    private String loadDataTypeDefinition(Schema dataList, String namespace, String dataType, List<String> alreadyDefined) {
        String completeName = null;
        if (namespace.equals("http://www.w3.org/2001/XMLSchema")) {
            return "xs:" + dataType;

        }
        if (!namespaceAlias.containsKey(namespace)) {
            namespaceAlias.put(namespace, "ns" + (namespaceCount++));
        }
        completeName = namespaceAlias.get(namespace) + "_" + dataType;

        // Types already copied in this run are not copied again.
        if (alreadyDefined.contains(completeName)) {
            return completeName;
        }

        //Ricerco dataType

        ServiceRepository repo = ServiceRepository.getServiceRepository();
        ServiceNode namespaceNode = repo.getNamespace(namespace);
        ServiceNode dataListNode = repo.searchDataTypeList(namespaceNode);

        ServiceNode dataNode = repo.searchDataType(dataType, dataListNode);

        if (dataNode != null) {

            switch (dataNode.getType()) {
                case DataElement:
                    // A deep clone is renamed and added, so the repository's own definition stays
                    // unchanged.
                    ServiceNode deepCopyNode = (ServiceNode) dataNode.clone(true);
                    Element newElement = (Element) deepCopyNode.getContent();

                    dataList.getSimpleTypeOrComplexTypeOrElement().add(newElement);
                    newElement.setName(completeName);
                    // The name is recorded before nested types are adjusted, so a type that refers
                    // to itself stops the recursion.
                    alreadyDefined.add(completeName);

                    if (newElement.getComplexType() != null) {
                        // An anonymous "complex content" type loses that name inside the copied
                        // element.
                        if ("complex content".equals(newElement.getComplexType().getName())) {
                            newElement.getComplexType().setName(null);
                        }
                    }
                    adjustDataTypeNames(deepCopyNode, dataList, alreadyDefined);
                    break;

                // A complex type is copied the same way under its new name.
                case DataType:
                    deepCopyNode = (ServiceNode) dataNode.clone(true);
                    ComplexType newElement2 = (ComplexType) deepCopyNode.getContent();

                    dataList.getSimpleTypeOrComplexTypeOrElement().add(newElement2);
                    newElement2.setName(completeName);
                    alreadyDefined.add(completeName);

                    adjustDataTypeNames(deepCopyNode, dataList, alreadyDefined);
                    break;
            }
        }
        // When the type is not found, the name is still returned without a definition.
        return completeName;
    }

    /**
     * Rewrites type names in a copied definition so leaf elements refer to types copied into the
     * schema; inner nodes only pass the call to their children.
     */
    private void adjustDataTypeNames(ServiceNode deepCopyNode, Schema dataList, List<String> alreadyDefined) {

        if (deepCopyNode.getChildren().isEmpty()) {
            switch (deepCopyNode.getType()) {
                case DataElement:
                    Element e = (Element) deepCopyNode.getContent();
                    if (e.getType() != null) {
                        String[] split = e.getType().split(":");
                        String dataName = "";
                        if (split.length == 2) {
                            dataName = split[1];
                        }
                        else {
                            dataName = split[0];
                        }

                        // A typed leaf takes the schema name of its type, loaded on demand.
                        e.setType(loadDataTypeDefinition(dataList, deepCopyNode.getNamespace(), dataName, alreadyDefined));
                    }
                    if (e.getRef() != null) {
                        String[] split = e.getRef().split(":");
                        String dataName = "";
                        if (split.length == 2) {
                            dataName = split[1];
                        }
                        else {
                            dataName = split[0];
                        }

                        String namespace = deepCopyNode.getNamespace();
                        // For a ref whose data namespace is XML Schema, the referenced element is
                        // looked up in the parent's namespace.
                        if ("http://www.w3.org/2001/XMLSchema".equals(deepCopyNode.getDataNamespace())) {
                            namespace = deepCopyNode.getParent().getNamespace();
                        }
                        // A ref becomes a named element with a type, so the copy does not depend
                        // on the referenced element's name.
                        e.setName(dataName);
                        e.setRef(null);
                        e.setType(loadDataTypeDefinition(dataList, namespace, dataName, alreadyDefined));
                    }
                    break;
            }
        }
        else {
            for (ServiceNode child : deepCopyNode.getChildren()) {
                adjustDataTypeNames(child, dataList, alreadyDefined);
            }
        }
    }

    /**
     * Adds one input or output parameter to the external function and to the call's input or
     * output sequence, loading its type into the schema; parameter lists are scanned recursively
     * and other node types are ignored.
     */
    private void createExternalFunctionParameters(ServiceNode n, ExternalFunctionType ext, Element inputDataElement, Element outputDataElement, Schema schema, List<String> alreadyDefined) {
        switch (n.getType()) {
            case OutputParam:
                ExternalFunctionType.Output o = new ExternalFunctionType.Output();

                String partElementOrType = null;
                String partName = null;
                // Names and types come from the WSDL part (its type or else its element) or from a
                // WADL param or representation; a representation without an element is named
                // "result" and typed by the node's data name.
                switch (n.getServiceDefinitionType()) {
                    case Wsdl:
                        TPart part = (TPart) n.getContent();
                        o.setName(part.getName());
                        partName = part.getName();
                        if (part.getType() != null) {
                            partElementOrType = part.getType().getLocalPart();

                        }
                        else {
                            partElementOrType = part.getElement().getLocalPart();
                        }
                        break;
                    case Wadl:
                        if (n.getContent() instanceof Param) {
                            Param part2 = (Param) n.getContent();
                            o.setName(part2.getName());
                            partName = part2.getName();
                            partElementOrType = part2.getType().getLocalPart();


                        }

                        else {
                            if (n.getContent() instanceof Representation) {
                                Representation part2 = (Representation) n.getContent();
                                if (part2.getElement() != null) {
                                    o.setName(part2.getElement().getLocalPart());
                                    partName = o.getName();
                                    partElementOrType = part2.getElement().getLocalPart();


                                }
                                else {
                                    o.setName("result");
                                    partName = o.getName();
                                    partElementOrType = n.getDataName();
                                }
                            }
                        }

                        break;



                }

                String namespace = n.getNamespace();
                // Simple parameters take their type from XML Schema, so they map to "xs:" names.
                if (n.isSimple()) {
                    namespace = "http://www.w3.org/2001/XMLSchema";
                }

                String dataName = loadDataTypeDefinition(schema, namespace, partElementOrType, alreadyDefined);

                o.setType(dataName);
                ext.getOutput().add(o);

                Element dataModelElement = new Element();
                dataModelElement.setName(partName);
                dataModelElement.setType(dataName);

                // The same name and type are recorded in the call data's output sequence.
                outputDataElement.getComplexType().getSequence().getElementOrGroupOrChoice().add(dataModelElement);

                break;
            case ParameterList:
                for (ServiceNode n2 : n.getChildren()) {
                    createExternalFunctionParameters(n2, ext, inputDataElement, outputDataElement, schema, alreadyDefined);
                }
                break;
            case InputParam:
                ExternalFunctionType.Input i = new ExternalFunctionType.Input();

                partElementOrType = null;
                partName = null;
                switch (n.getServiceDefinitionType()) {
                    case Wsdl:
                        TPart part = (TPart) n.getContent();
                        i.setName(part.getName());
                        partName = part.getName();
                        if (part.getType() != null) {
                            partElementOrType = part.getType().getLocalPart();

                        }
                        else {
                            partElementOrType = part.getElement().getLocalPart();
                        }
                        break;
                    case Wadl:
                        if (n.getContent() instanceof Param) {
                            Param part2 = (Param) n.getContent();
                            i.setName(part2.getName());
                            partName = part2.getName();
                            partElementOrType = part2.getType().getLocalPart();


                        }
                        else {
                            if (n.getContent() instanceof Representation) {
                                Representation part2 = (Representation) n.getContent();
                                if (part2.getElement() != null) {
                                    i.setName(part2.getElement().getLocalPart());
                                    partName = part2.getElement().getLocalPart();
                                    partElementOrType = part2.getElement().getLocalPart();
                                }
                                else {
                                    // As for an output, a representation without an element is
                                    // named "result" and typed by the node's data name.
                                    i.setName("result");
                                    partName = i.getName();
                                    partElementOrType = n.getDataName();
                                }
                            }
                        }

                        break;



                }
                namespace = n.getNamespace();
                if (n.isSimple()) {
                    namespace = "http://www.w3.org/2001/XMLSchema";
                }

                dataName = loadDataTypeDefinition(schema, namespace, partElementOrType, alreadyDefined);

                i.setType(dataName);
                ext.getInput().add(i);

                dataModelElement = new Element();
                dataModelElement.setName(partName);
                dataModelElement.setType(dataName);

                inputDataElement.getComplexType().getSequence().getElementOrGroupOrChoice().add(dataModelElement);
                break;
            default:
                break;



        }

    }

    /**
     * Builds one external function per distinct operation reference from the bindings and a
     * complex type "<data model ref>" with input and output sequences in the data schema.
     */
    private void createExternalFunctions(InterfaceType toRet) {

        //Carico tutti i data type esterni in uno schema dentro un any
        if (toRet.getData() == null) {
            dataSchema = new Schema();

            DataType data = new DataType();
            toRet.setData(data);
            data.setAny(dataSchema);
        }
        else {
            dataSchema = (Schema) toRet.getData().getAny();
            if (dataSchema == null) {
                dataSchema = new Schema();
                toRet.getData().setAny(dataSchema);
            }
        }

        ExternalFunctionListType extList = new ExternalFunctionListType();
        toRet.getExternalFunctions().add(extList);
        List<String> alreadyDefined = new ArrayList<String>();
        for (TaskOperationBinding b : bindings) {

            ExternalFunctionType ext = new ExternalFunctionType();
            ext.setType(ExternalFunctionEnum.WEB_SERVICE);
            ServiceNode service = b.getOperation().getParent().getParent();


            ext.setName(getOperationReference(service, b));
            ext.setNamespace(service.getDataNamespace());

            // The service namespace gets its alias here, before getDataModelReference reads it.
            if (!namespaceAlias.containsKey(service.getNamespace())) {
                namespaceAlias.put(service.getNamespace(), "ns" + (namespaceCount++));
            }
            switch (b.getOperation().getServiceDefinitionType()) {
                case Wsdl:
                    ext.setReference(ServiceRepository.getServiceRepository().createPath(service.getParent(), b.getOperation(), "/"));
                    break;
                case Wadl:
                    // For WADL the reference joins base and resource paths, dropping one slash
                    // when both sides have it: "base/" plus "/rooms" gives "base/rooms".
                    String baseResource = b.getOperation().getParent().getParent().getName();
                    String currResource = b.getOperation().getParent().getName();

                    if (currResource.startsWith("/") && baseResource.endsWith("/")) {
                        currResource = currResource.substring(1);
                    }
                    ext.setReference(baseResource + currResource);
                    break;
            }

            ComplexType callData = new ComplexType();

            //creo il riferimento nel dataschema

            String dataName = getDataModelReference(service, b);
            // Two bindings of the same operation share one function and one call data type; the
            // function is added only the first time.
            if (!alreadyDefined.contains(dataName)) {
                alreadyDefined.add(dataName);

                dataSchema.getSimpleTypeOrComplexTypeOrElement().add(callData);
                callData.setName(getDataModelReference(service, b));

                Sequence seq = new Sequence();
                seq.setMinOccurs("1");
                seq.setMaxOccurs("1");
                callData.setSequence(seq);

                Element inputDataElement = new Element();
                Element outputDataElement = new Element();

                inputDataElement.setName("input");
                outputDataElement.setName("output");

                seq.getElementOrGroupOrChoice().add(inputDataElement);
                seq.getElementOrGroupOrChoice().add(outputDataElement);

                inputDataElement.setComplexType(new ComplexType());
                outputDataElement.setComplexType(new ComplexType());

                inputDataElement.getComplexType().setSequence(new Sequence());
                outputDataElement.getComplexType().setSequence(new Sequence());

                for (ServiceNode n : b.getOperation().getChildren()) {

                    createExternalFunctionParameters(n, ext, inputDataElement, outputDataElement, dataSchema, alreadyDefined);

                }
                extList.getFunction().add(ext);
            }

        }

    }

    /**
     * Names a presentation after its first task, spaces replaced by underscores: "Search Hotel"
     * gives "Search_Hotel_presentation". If another set has the same name, the second task is used
     * when there is one; an empty set gives "Presentation_<id>".
     */
    private String createPresentationId(PresentationTaskSet set) {
        String presentationName = "";
        if (!set.getTasks().isEmpty()) {
            presentationName = set.getTask(0).getName().replace(" ", "_") + "_presentation";

            //Check on doublon--> if there is, after the first task id, we get the second if any.

            for (PresentationTaskSet _p : pts) {
                if (!_p.equals(set) && !_p.getTask().isEmpty()) {
                    String pName = _p.getTask(0).getName().replace(" ", "_") + "_presentation";
                    if (pName.equals(presentationName) && set.getTask().size() > 1) {
                        presentationName = set.getTask(1).getName().replace(" ", "_") + "_presentation";
                        return presentationName;
                    }
                }

            }
            return presentationName;
        }
        else {
            presentationName = "Presentation_" + set.getId();
            return presentationName;
        }
    }

    /**
     * Builds "<alias>_<service>_<operation parent>_<operation>"; the service name is the last
     * segment of the data namespace, cleaned by CLEANNAME, or else the service's own name. A data
     * namespace ending in "/HotelService" with alias ns1 gives
     * "ns1_HotelService_HotelPort_getRooms".
     */
    private String getDataModelReference(ServiceNode service, TaskOperationBinding b) {
        int index = service.getDataNamespace().lastIndexOf("/");
        String serviceName = service.toString().replaceAll(CLEANNAME, "");
        if (index > 0) {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll(CLEANNAME, "");
        }
        return namespaceAlias.get(service.getNamespace()) + "_" + serviceName + "_" + b.getOperation().getParent() + "_" + b.getOperation();
    }

    /**
     * Same form as the binding variant, but the operation's parent contributes its label and the
     * operation its string form.
     */
    private String getDataModelReference(ServiceNode service, ServiceNode operation) {
        int index = service.getDataNamespace().lastIndexOf("/");
        String serviceName = service.toString().replaceAll(CLEANNAME, "");
        if (index > 0) {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll(CLEANNAME, "");
        }
        return namespaceAlias.get(service.getNamespace()) + "_" + serviceName + "_" + operation.getParent().getLabel() + "_" + operation.toString();
    }

    /**
     * Builds a reference to the bound operation in the form service_parent_operation
     *
     * @param service the service node
     * @param b the binding of the operation
     * @return the operation reference
     */
    private String getOperationReference(ServiceNode service, TaskOperationBinding b)
    {
        // A data namespace ending in "/HotelService" with parent label "HotelPort" and operation
        // label "getRooms" gives "HotelService_HotelPort_getRooms"; no alias prefix is added.
        int index = service.getDataNamespace().lastIndexOf("/");
        String serviceName = service.toString().replaceAll(CLEANNAME, "");
        if (index > 0)
        {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll(CLEANNAME, "");
        }
        return serviceName + "_" + b.getOperation().getParent().getLabel() + "_"
                + b.getOperation().getLabel();
    }

    /**
     *
     * @param root the root AUI Generation Structure
     * @param t the task to looke for
     * @return the first AUI Generation Structure found derived from the Task
     * <code>t</code>
     */
    public AuiGenerationStructure getStructureFromTask(AuiGenerationStructure root, Taskd t)
    {
        // Depth-first search: a Pts node searches its children, a Task node matches or searches
        // its children, and any other source type, such as the Interface root, returns null.
        switch (root.getSourceElementType())
        {
            case Task:
                Taskd task = (Taskd) root.getSourceElement();
                if (task.equals(t))
                {
                    return root;
                } else
                {
                    for (AuiGenerationStructure s : root.getChildren())
                    {
                        AuiGenerationStructure found = getStructureFromTask(s, t);
                        if (found != null)
                        {
                            return found;
                        }
                    }
                    return null;
                }

            case Pts:
                for (AuiGenerationStructure s : root.getChildren())
                {
                    AuiGenerationStructure found = getStructureFromTask(s, t);
                    if (found != null)
                    {
                        return found;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Attaches a new structure for a task-based interactor to its father and records the service
     * node it was built from, which getStructureByServiceNode matches on.
     */
    private AuiGenerationStructure createAuiGenerationStructure(Object interfaceStructure,
            Taskd sourceElement, AuiGenerationStructure fatherStructure, AuiGenerationStructure.Type generationType, ServiceNode node)
    {
        AuiGenerationStructure returnStructure = new AuiGenerationStructure();
        returnStructure.setInterfaceElement(interfaceStructure);
        returnStructure.setSourceElement(sourceElement);
        fatherStructure.addChild(returnStructure);
        returnStructure.setType(generationType);
        returnStructure.setSourceElementType(AuiGenerationStructure.SourceElementType.Task);
        returnStructure.setServiceNode(node);
        return returnStructure;
    }

    /**
     * Attaches a presentation-level structure whose source is a task set.
     */
    private AuiGenerationStructure createAuiGenerationStructure(Object interfaceStructure,
            PresentationTaskSet sourceElement, AuiGenerationStructure fatherStructure, AuiGenerationStructure.Type generationType)
    {
        AuiGenerationStructure returnStructure = new AuiGenerationStructure();
        returnStructure.setInterfaceElement(interfaceStructure);
        returnStructure.setSourceElement(sourceElement);
        fatherStructure.addChild(returnStructure);
        returnStructure.setType(generationType);
        returnStructure.setSourceElementType(AuiGenerationStructure.SourceElementType.Pts);
        return returnStructure;
    }
    
    /**
     * Builds the grouping for a marked task: marked children with children become nested
     * groupings, marked leaves become interactors, and unmarked children are left out.
     */
    private GroupingType groupingFromMarkedTask(Taskd t, AuiGenerationStructure fatherStruct, String presId)
    {
        GroupingType g = new GroupingType();
        g.setId(createId(t.getName(), presId));
        AuiGenerationStructure groupStructure = createAuiGenerationStructure(g, t, fatherStruct, AuiGenerationStructure.Type.Grouping, null);
        idMap.put(g.getId(), groupStructure);
        for (Taskd child : t.getChildren())
        {
            if (child.isMarked())
            {
                if (child.getChildrenCount() > 0)
                {
                    GroupingType childGroup = groupingFromMarkedTask(child, groupStructure,presId);
                    g.getInteractorExpressGroup().add(childGroup);
                } else
                {
                    RecursionStruct rs = new RecursionStruct(child, groupStructure, g,presId);
                    createInteractor(rs);
                }
            }
        }

        return g;
    }

    /**
     * Chooses the interactor for a leaf task by category and type; bindings and parameter bindings
     * are tried first, and fixed defaults are used when they yield nothing.
     */
    private void createInteractor(RecursionStruct rs)
    {
        Object toRet = null;
        switch (rs.t.getTaskCategory())
        {
            case System:
                //checks if the task is related to a service by examinating its binding
                TaskOperationBinding bind = this.searchBinding(rs.t);
                // A bound system task is triggered by an activator placed from its enabling
                // expression.
                if (bind != null)
                {
                    TaskExpression enablingExp = this.getEnablingExpression(rs.t);
                    RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g,rs.presId);
                    this.generateWsActivator(rs2, enablingExp, bind);
                    rs2 = null;
                    //if System task of visualize type, activate the visualization of parameters
                    if (rs.t.getType() == Taskd.TaskCategory.Visualize)
                    {
                        int outputCount = 0;
                        //checks the kind of output parameters
                        for (ParameterDescriptor des : bind.getParameterDescriptors())
                        {
                            if (des.getTaskFunction() == TaskOperationBinding.TaskFunction.Output)
                            {
                                outputCount++;
                            }
                        }
                        // A visualize task whose binding has no output descriptors shows every
                        // output parameter of the operation instead.
                        if (outputCount == 0)
                        {
                            for (ServiceNode child : bind.getOperation().getChildren())
                            {
                                switch (child.getType())
                                {
                                    case OutputParam:
                                    {
                                        String baseName = "data:" + getDataModelReference(bind.getOperation().getParent().getParent(), bind.getOperation()) + "/" + child.getName();
                                        rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                                        toRet = applyAnnotationsToParameter(rs2, child, baseName, true, "", -1);
                                        rs2 = null;
                                        break;
                                    }
                                    case ParameterList:
                                        for (ServiceNode child2 : child.getChildren())
                                        {
                                            switch (child2.getType())
                                            {
                                                case OutputParam:
                                                    String baseName = "data:" + getDataModelReference(bind.getOperation().getParent().getParent(), bind.getOperation()) + "/" + child.getName() + "/" + child2.getName();
                                                    rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                                                    toRet = applyAnnotationsToParameter(rs2, child2, baseName, true, "", -1);
                                                    rs2 = null;
                                                    break;
                                            }
                                        }
                                }
                            }

                        }
                    }
                } else
                {
                    /*
                     * Some task types require the addition of special interactors
                     */
                    switch (rs.t.getType())
                    {
                        case Feedback:
                            //tries to create the interactor from the parameter binding first
                            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                            toRet = createFromParameterBinding(rs2);
                            rs2 = null;
                            // Without a parameter binding the task still gets a placeholder
                            // feedback, alarm or description element.
                            if (toRet == null)
                            {
                                FeedbackType feedback = new FeedbackType();
                                feedback.setId(createId(rs.t.getName(),rs.presId));
                                toRet = feedback;
                                //add feedback action as the last action of the parent
                                rs.g.getInteractorExpressGroup().add(toRet);
                                idMap.put(feedback.getId(), createAuiGenerationStructure(feedback, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Feedback, null));
                            }
                            break;
                        case GeneratingAlert:
                            //tries to create the interactor from the parameter binding first
                            rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                            toRet = createFromParameterBinding(rs2);
                            rs2 = null;
                            if (toRet == null)
                            {
                                AlarmType alarm = new AlarmType();
                                alarm.setId(createId(rs.t.getName(),rs.presId));
                                toRet = alarm;
                                //add alarm as the last action of the parent
                                rs.g.getInteractorExpressGroup().add(toRet);
                                idMap.put(alarm.getId(), createAuiGenerationStructure(alarm, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Alarm, null));
                            }
                            break;
                        case Visualize:
                            rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                            toRet = createFromParameterBinding(rs2);
                            rs2 = null;
                            if (toRet == null)
                            {
                                DescriptionType des = new DescriptionType();
                                toRet = des;
                                rs.g.getInteractorExpressGroup().add(toRet);
                                des.setId(createId(rs.t.getName(),rs.presId));
                                idMap.put(des.getId(), createAuiGenerationStructure(des, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Description, null));
                            }
                            break;
                        default:
                            //if there is no service corresponding to the task and it does not belong to a special category put it in state waiting
                            idMap.put(createId(rs.t.getName(),rs.presId), rs.fatherStruct);
                            break;
                    }
                }
                break;
            case Interaction:
                switch (rs.t.getType())
                {
                    case SingleChoice:
                        RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                        toRet = createFromParameterBinding(rs2);
                        rs2 = null;
                        if (toRet == null)
                        {
                            SingleChoiceType single = new SingleChoiceType();
                            // The fallback single choice has cardinality 4.
                            single.setCardinality(BigInteger.valueOf(4));
                            toRet = single;
                            rs.g.getInteractorExpressGroup().add(toRet);
                            single.setId(createId(rs.t.getName(),rs.presId));
                            idMap.put(single.getId(), createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, null));
                        }
                        break;
                    case MultipleChoice:
                        rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                        toRet = createFromParameterBinding(rs2);
                        rs2 = null;
                        if (toRet == null)
                        {
                            MultipleChoiceType multiple = new MultipleChoiceType();
                            toRet = multiple;
                            rs.g.getInteractorExpressGroup().add(toRet);
                            multiple.setId(createId(rs.t.getName(),rs.presId));
                            idMap.put(multiple.getId(), createAuiGenerationStructure(multiple, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.MultipleChoice, null));
                        }
                        break;
                    case Control:
                        // Control tasks get an activator whose id is the task id.
                        AuiGenerationStructure.Type st = AuiGenerationStructure.Type.Activator;
                        SimpleTaskExpression exp = this.getSimpleExpression(rs.t);
                        if (exp != null)
                        {
                           ComplexTaskExpression cExp = exp.getFather();
                            if (cExp != null)
                            {
                                if (cExp.getLeftOperand() == exp && cExp.getOperator() == Taskd.TemporalOperator.EnablingInfo)
                                {
                                    st = AuiGenerationStructure.Type.Activator;
                                } else if (cExp.getRightOperand() == exp && cExp.getOperator() == Taskd.TemporalOperator.Disabling)
                                {
                                    st = AuiGenerationStructure.Type.Activator;
                                }
                               
                            }
                        }
                        switch (st)
                        {
                            case Activator:
                                ActivatorType act = new ActivatorType();
                                toRet = act;
                                rs.g.getInteractorExpressGroup().add(toRet);
                                act.setId(createId(rs.t.getName(),rs.presId));
                                idMap.put(act.getId(), createAuiGenerationStructure(act, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Activator, null));
                                break;
                            case Navigator:
                                NavigatorType nav = new NavigatorType();
                                toRet = nav;
                                rs.g.getInteractorExpressGroup().add(toRet);
                                nav.setId(createId(rs.t.getName(),rs.presId));
                                idMap.put(nav.getId(), createAuiGenerationStructure(nav, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Navigator, null));
                                break;
                        }
                        
                        break;
                    case Edit:
                        rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                        toRet = createFromParameterBinding(rs2);
                        rs2 = null;
                        if (toRet == null)
                        {
                            TextEditType text = new TextEditType();
                            toRet = text;
                            rs.g.getInteractorExpressGroup().add(toRet);
                            text.setId(createId(rs.t.getName(),rs.presId));
                            idMap.put(text.getId(), createAuiGenerationStructure(text, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.TextEdit, null));
                        }
                        break;
                    case Monitoring:
                        rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                        toRet = createFromParameterBinding(rs2);
                        rs2 = null;
                        if (toRet == null)
                        {
                            DescriptionType des = new DescriptionType();
                            toRet = des;
                            rs.g.getInteractorExpressGroup().add(toRet);
                            des.setId(createId(rs.t.getName(),rs.presId));
                            idMap.put(des.getId(), createAuiGenerationStructure(des, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Description, null));
                        }
                        break;
                    // Interaction types not listed fall back to a text edit.
                    default:
                        TextEditType textEdit = new TextEditType();
                        toRet = textEdit;
                        rs.g.getInteractorExpressGroup().add(toRet);
                        textEdit.setId(createId(rs.t.getName(),rs.presId));
                        idMap.put(textEdit.getId(), createAuiGenerationStructure(textEdit, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.TextEdit, null));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /*
     * this method checks if the given parameter has assigned a "pick from list" semantic annotation
     */
    private ServiceNode checkPickFromList(Taskd t, ParameterDescriptor des)
    {
        // Returns the node referenced by the parameter's semantic data type relation when its
        // first attribute is "pick from list" in any case; otherwise null.
        ServiceNode node = des.getParameterElement();
        AnnotationInfo info = new AnnotationInfo("", node);
        if (info.semanticDataTypeRelation != null && info.semanticDataTypeRelation.getChildren().size() > 0)
        {
            AnnotationNode ref = info.semanticDataTypeRelation.getChildren().get(0);
            //checks if performing a select operation
            if (info.semanticDataTypeRelation.getAttributes().size() > 0
                    && ((String) info.semanticDataTypeRelation.getAttributes().get(0)).equalsIgnoreCase("pick from list"))
            {
                return (ServiceNode) ref.getUserObject();
            }
        }
        return null;
    }
    
    /*
     * Returns the AUI Generation Structure from the given list with the more similar 
     * tree of parents present in the <code>toCheck</code> AUI Generation Structure
     */
    private AuiGenerationStructure getClosestStruct(List<AuiGenerationStructure> list,AuiGenerationStructure toCheck)
    {
        
        // Picks the structure whose path from the presentation shares the longest prefix with
        // toCheck's path; an empty list gives null, one element is returned as is, and ties keep
        // the earlier element.
        switch(list.size())
        {
            case 0:
                return null;
            case 1:
                return list.get(0);
        }
        int maxhops = -1;
        AuiGenerationStructure toReturn = null;
        //creates a path of the parent structures of the AUI Struct to check
        LinkedList<AuiGenerationStructure> toCheckPath = new LinkedList<>();
        createStructurePath(toCheck, toCheckPath);
        for(AuiGenerationStructure element : list)
        {
            //create a temporary list
            LinkedList<AuiGenerationStructure> elementPath = new LinkedList<>();
            createStructurePath(element,elementPath);
            ListIterator<AuiGenerationStructure> el = elementPath.listIterator();                 
            ListIterator<AuiGenerationStructure> ch = toCheckPath.listIterator();
            int hops = 0;
            AuiGenerationStructure ch_i = null;
            // Counts matching structures from the top: paths [G1, G2, A] and [G1, G3] share one
            // hop.
            while(ch.hasNext() && el.hasNext())
            {
                AuiGenerationStructure el_i = el.next();
                ch_i = ch.next();
                if (ch_i != el_i)
                    break;
                hops++;
            }
            if (hops > maxhops)
            {
                toReturn = element;
                maxhops = hops;
            }
        }
        return toReturn;
    }  
   
    
   


	/**
	 * Creates interactors from the parameter descriptors bound to the task and returns the top
	 * one, or null when no descriptor is bound.
	 */
	private Object createFromParameterBinding(RecursionStruct rs){
		Object toRet = null;
		List<ParameterDescriptor> parameterNodes = searchBindingParameter(rs.t);

		//check if all the parameters associated with the task are input
		//in this case we always construct a grouping element
		boolean allInputs = true;
		for (ParameterDescriptor des:parameterNodes)
			allInputs = allInputs && des.getTaskFunction()==TaskOperationBinding.TaskFunction.Input;

		// When several descriptors are all inputs, the grouping path and interactors are built for
		// the first descriptor, placed at its grouping index.
		if (allInputs && parameterNodes.size()>1){
			ParameterDescriptor des = parameterNodes.get(0);
			GroupingType currentGrouping = createDescriptorStructure(des,rs.g);
			String baseName = "data:"+createParameterReferenceName(des);
			// Inside a repeater the data reference switches to the repeater alias plus the
			// parameter name.
			if (currentGrouping.getClass().equals(RepeaterType.class)){
				RepeaterType repeater = (RepeaterType)currentGrouping;
				baseName = repeater.getGenericElementAlias() + "/" + des.getParameterElement().getName();
			}

			RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, currentGrouping, rs.presId);
			toRet = applyAnnotationsToParameter(rs2, des.getParameterElement(), baseName, des.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, "", des.getGroupingIndex());
			rs2 = null;

			return toRet;
		}

		switch (parameterNodes.size()){
		case 0:
			//model error, maybe log a message. A linter could be useful.
			break;

		case 1:
			//simple interactor, check if it is an interactor on datalist or a data element
			//this detection is performed looking if in the dataflow there is a element bind
			//with pick from list expression with this element as target
			boolean selectionInRepeater = false;
			ParameterDescriptor des = parameterNodes.get(0);
			ServiceNode pickFromListRef = checkPickFromList(rs.t, des);
			// A single-choice task whose parameter picks from a list becomes a selection activator
			// next to the list display of the referenced operation.
			if (rs.t.getType() == Taskd.TaskCategory.SingleChoice && pickFromListRef!=null){
				//the interactor creates a selection activator
				ServiceNode cursor = pickFromListRef;
				// Climbs from the referenced node to its operation; the parent check stops at the
				// tree root.
				while (cursor.getType() != ServiceNode.NodeType.Operation && cursor.getParent()!=null) //the parent check is really useful for very simple ws description (no multiple interface)
					cursor = cursor.getParent();
				if (cursor.getParent()!=null){
					List<AuiGenerationStructure> displayGroup = getStructureByServiceNode(cursor);
					if (displayGroup.size()>0){

						//choose the closer element
						AuiGenerationStructure closer = getClosestStruct(displayGroup, rs.fatherStruct);
						
						ActivatorType selectionActivator = new ActivatorType();
						selectionActivator.setId(createId(rs.t.getName(), rs.presId));

						AuiGenerationStructure selectionStruct = createAuiGenerationStructure(selectionActivator, rs.t, closer, AuiGenerationStructure.Type.Activator, des.getParameterElement());
						idMap.put(selectionActivator.getId(), selectionStruct);

						GroupingType gr = (GroupingType)closer.getInterfaceElement();
						RepeaterType rp = searchRepeater(gr);
						// The activator goes into the repeater when the chosen grouping has one,
						// so it is repeated with each item.
						if (rp!=null){
							rp.getInteractorExpressGroup().add(selectionActivator);
							toRet = selectionActivator;
							selectionInRepeater = true;
						} else {
							gr.getInteractorExpressGroup().add(selectionActivator);
							toRet = selectionActivator;
							selectionInRepeater =true;
						}
					}
				}
			}

			// Without a pick-from-list selection, the descriptor's grouping path is built and the
			// parameter interactors are created in it.
			if (selectionInRepeater==false){
				GroupingType currenGrouping = createDescriptorStructure(des,rs.g);
				String baseName = "data:" + createParameterReferenceName(des);
				RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct, currenGrouping, rs.presId);
				if (currenGrouping.getClass().equals(RepeaterType.class)){
					RepeaterType repeater = (RepeaterType)currenGrouping;
					baseName = repeater.getGenericElementAlias() + "/" + des.getParameterElement().getName();
				}

				toRet = applyAnnotationsToParameter(rs2, des.getParameterElement(), baseName, des.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, "", des.getGroupingIndex());
				rs2 = null;
			}
			break;
		default:
			switch (rs.t.getTaskCategory()){
			case Interaction:
				switch(rs.t.getType()){
				case SingleChoice:
					//search choice list
					ParameterDescriptor inputDes = null;
					for (ParameterDescriptor descriptor:parameterNodes){
						// For a single choice with several descriptors, the output named ID (any
						// case) identifies the list items.
						if (descriptor.getTaskFunction()==TaskOperationBinding.TaskFunction.Output && descriptor.getParameterElement().getName().equalsIgnoreCase("ID")){
							inputDes = descriptor;
							break;
						}
					}
					
					if (inputDes!=null){
						SingleChoiceType single = new SingleChoiceType();
						single.setId(createId(rs.t.getName(), rs.presId));

						//search choice list
						ServiceNode dataList = getDataList(inputDes.getElements());


						// With elements [op, output, hotels, id], hotels a data list with data
						// name "hotel", start is 2: the data reference ends in "/output/hotels"
						// and the choice value is "hotel/id".
						int start = inputDes.getElements().indexOf(dataList);
						if (dataList!=null){
							//create the choice
							//choice relative
							
							String dataRef = getDataModelReference(inputDes.getFather().getOperation().getParent().getParent(), inputDes.getFather().getOperation());
							StringBuilder buf = new StringBuilder(dataRef);
							for (int i=1;i<=start;i++){
								ServiceNode el = inputDes.getElements().get(i);
								buf.append("/");
								buf.append(el.getName());
							}
							single.setDataReference(buf.toString());

							//choice element
							ChoiceElementType choice = new ChoiceElementType();
							choice.setGenericElementAlias(dataList.getDataName());
							buf.replace(0, buf.length(), "");
							buf.append(dataList.getDataName());
							for (int i=start+1;i<inputDes.getElements().size();i++){
								ServiceNode el = inputDes.getElements().get(i);
								buf.append("/");
								buf.append(el.getName());
							}
							choice.setValue(buf.toString());
							single.getChoiceElement().add(choice);
						}

						// The single choice is registered and added even when no data list was
						// found, then without a data reference.
						idMap.put(single.getId(), createAuiGenerationStructure(single, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.SingleChoice, dataList));
						rs.g.getInteractorExpressGroup().add(single);
						
						toRet = single;
					}
					break;
				default:
					//no other interaction task available
					break;
				}
				break;
			// Other tasks with several descriptors get one composition grouping holding the
			// interactors of every descriptor.
			default:
				//the interactor is the composition of multiple sub interactor, a grouping is constructed and the parameters are added recursively.
				GroupingType compositionGrouping = new GroupingType();
				compositionGrouping.setId(createId(rs.t.getName(), rs.presId));

				// The operation of the first descriptor is recorded as the grouping's service
				// node.
				AuiGenerationStructure parStruct = createAuiGenerationStructure(compositionGrouping, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.Grouping, parameterNodes.get(0).getFather().getOperation()); //all the elements should have the same father
				idMap.put(compositionGrouping.getId(), parStruct);

				for (ParameterDescriptor descriptor:parameterNodes){
					GroupingType currenGrouping = createDescriptorStructure(descriptor, compositionGrouping);
					String baseName = "data:" + createParameterReferenceName(descriptor);
					if (currenGrouping.getClass().equals(RepeaterType.class)){
						RepeaterType repeater = (RepeaterType)currenGrouping;
						baseName = repeater.getGenericElementAlias() + "/" + descriptor.getParameterElement().getName();
					}

					RecursionStruct rs2 = new RecursionStruct(rs.t, parStruct, currenGrouping, rs.presId);
					applyAnnotationsToParameter(rs2, descriptor.getParameterElement(), baseName, descriptor.getTaskFunction()==TaskOperationBinding.TaskFunction.Output, descriptor.getParameterElement().getName(), descriptor.getGroupingIndex());
					rs2 = null;

				}
				rs.g.getInteractorExpressGroup().add(compositionGrouping);
				toRet = compositionGrouping;
			}
			break;
		}

		
		
		return toRet;
	}
	
	/**
	 * Returns the grouping itself when it is a repeater, else a direct repeater child, else the
	 * first repeater found inside plain child groupings.
	 */
	private RepeaterType searchRepeater(GroupingType gr){
		if (gr.getClass().equals(RepeaterType.class))
			return (RepeaterType)gr;

		for (Object o:gr.getInteractorExpressGroup()){
			if (o.getClass().equals(RepeaterType.class))
				return (RepeaterType)o;
		}

		for (Object o:gr.getInteractorExpressGroup()){
			if (o.getClass().equals(GroupingType.class)){
				GroupingType current = (GroupingType)o;
				RepeaterType currentRepeater = searchRepeater(current);
				if (currentRepeater!=null) return currentRepeater;
			}
		}

		return null;
	}
	/**
	 * Scans from the end, so the deepest data list on the path is returned.
	 */
	private ServiceNode getDataList(List<ServiceNode> n){
		for (int i=n.size()-1;i>=0;i--){
			ServiceNode node = n.get(i);

			if (node.isDataList()) return node;
		}
		return null;
	}

	
	/*
	 * This method create the structure of groupings to support the parameter path
	 */
	private GroupingType createDescriptorStructure(ParameterDescriptor des, GroupingType g){
		GroupingType current = g;
		String id = g.getId();

		List<ServiceNode> currentOrder = null;

		//we start from the first element under the operation (the zero element is the operation level, the last is the data element or atomic type)
		for (int i=1;i<des.getElements().size()-1;i++){
			// Ids grow with each path name: from "P2_Book" and path [op, request, address, city],
			// "P2_Book_request" then "P2_Book_request_address".
			ServiceNode currentNode = des.getElements().get(i);
			AnnotationInfo info = new AnnotationInfo("", currentNode);

			id = id + "_" + currentNode.getName();

			//search if element already exists
			GroupingType next = null;
			// An existing child grouping with the same id is reused, so descriptors sharing a path
			// share groupings.
			for (Object o:current.getInteractorExpressGroup()){
				if (o instanceof GroupingType==false) continue;

				GroupingType element = (GroupingType)o;
				if (element.getId().equals(id)){
					next = element;
					break;
				}
			}

			//if do not exists create it
			if (next==null){
				boolean isList=false;
				if (currentNode.getType()==ServiceNode.NodeType.DataElement){
					Element e = (Element)currentNode.getContent();
					isList = isList(e, null);
				}

				// A list node becomes a repeater named after the node's data name and protected
				// from collapsing.
				if (isList){
					RepeaterType repeater = new RepeaterType();
					repeater.setId(id);
					annotatedGroupings.add (repeater);

					repeater.setGenericElementAlias(currentNode.getDataName());
					
					String dataListref = "";
					if (current instanceof RepeaterType){
						RepeaterType currentRep = (RepeaterType)current;
						dataListref = currentRep.getGenericElementAlias() + "/" + currentNode.getDataName();
					} else {
						dataListref = createParameterReferenceName(des);
						// A top-level repeater's list reference drops the trailing path segments:
						// for a reference ending in "/request/rooms/type", four path elements and
						// the list at index 2, diff is 1, so the text ending in "/request/rooms"
						// is kept.
						int lastIndex = lastIndexOf(dataListref, '/', des.getElements().size() - i - 1);
 						dataListref = dataListref.substring(0, lastIndex);
 					}

					repeater.setDataListReference(dataListref);

					applyAnnotationInfo(repeater, info, currentNode);
					setChildGroupPosition(currentOrder, current, i, des, repeater);
					current = repeater;
				} else {
					GroupingType grouping = new GroupingType();
					grouping.setId(id);

					applyAnnotationInfo(current, info, currentNode);
					setChildGroupPosition(currentOrder, current, i, des, grouping);
					current = grouping;
				}
			} else {
				current = next;
			}

			//keep update on the group order
			if (!currentNode.getName().equals("complex content"))
				currentOrder = info.groupElements;
		}

		// The descriptor's grouping index is the position of its leaf in the last group order
		// seen, or -1 when absent.
		if (currentOrder!=null)
			des.setGroupingIndex(currentOrder.indexOf(des.getElements().get(des.getElements().size()-1)));

		return current;
	}
	
	//finds the position of the diff-th separator counted from the end of the string
	private int lastIndexOf(String ref, char sep, int diff){
		int count = 0;
		
		for (int i=ref.length()-1;i>=0;i--){
			if (ref.charAt(i)==sep) count++;
			if (count==diff) return i;
		}
		return -1;
	}
	
	/**
	 * Climbs from the task's expression and returns the left operand of the nearest ancestor where
	 * the climbed node is the right operand of an Enabling or EnablingInfo operator; null when
	 * there is none.
	 */
	private TaskExpression getEnablingExpression(Taskd t){
		TaskExpression exp = simulator.getExpression().search(t);
		
		if (exp!=null){
			TaskExpression current = exp;
			TaskExpression enablingExp = null;
			TaskExpression next = null;
			boolean found = false;
			do {
				next = current.getFather();
				if (next!=null && next.isLeaf()==false){
					ComplexTaskExpression c = (ComplexTaskExpression)next;
					if (c.getRightOperand().equals(current)){
						if (c.getOperator()==Taskd.TemporalOperator.Enabling || c.getOperator()==Taskd.TemporalOperator.EnablingInfo){
							found = true;
							enablingExp = c.getLeftOperand();
						}
					}
					current = next;	
				}
			} while (found == false && next!=null);

			if (found)
				return enablingExp;
		}
		return null;
	}
	
	/*
	 * This function scan the web service call parameter and populate the invoke element
	 * This function is complicated by the presence of multiple type of parameters and different service description data model
	 */
	private void scanWsCallParameters(ServiceNode parList, ServiceNode service, TaskOperationBinding bind, InvokeFunctionType invoke, List<ChangePropertyType> changes){
		// Walks the operation's parameters: inputs and outputs become invoke parameters and
		// results referring to "<data model ref>/input/<name>" or "/output/<name>", and nested
		// nodes are scanned recursively.
		for (ServiceNode par:parList.getChildren()) {
			switch (par.getType()){
			case InputParam:
				InvokeFunctionType.Parameter invokeParameter = new InvokeFunctionType.Parameter();
				switch(par.getServiceDefinitionType()){
				case Wadl:
					if (par.getContent() instanceof Param){
						Param part = (Param)par.getContent();
						String partName = part.getName();
						// A WADL param without a name is named by its type's local part.
						if (partName==null) partName = part.getType().getLocalPart();
						invokeParameter.setName(partName);
						invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + partName);
					} else if(par.getContent() instanceof Representation){
						Representation part = (Representation)par.getContent();
						if (part.getElement()!=null){
							invokeParameter.setName(part.getElement().getLocalPart());
							invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + part.getElement().getLocalPart());
						} else {
							invokeParameter.setName(par.getDataName());
							invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + par.getDataName());
						}
					}

					invoke.getParameter().add(invokeParameter);
					break;

				case Wsdl:
					TPart parameter = (TPart)par.getContent();
					invokeParameter.setName(parameter.getName());
					invokeParameter.setDataRef(this.getDataModelReference(service, bind) + "/input/" + parameter.getName());

					invoke.getParameter().add(invokeParameter);
					break;

				default:
					//TODO:other type
					break;
				}
				break;

			case OutputParam:
				InvokeFunctionType.Result invokeResult = new InvokeFunctionType.Result();
				switch(par.getServiceDefinitionType()){
				case Wadl:
					if (par.getContent() instanceof Param){
						Param part = (Param)par.getContent();
						String partName = part.getName();
						if (partName==null) partName = part.getType().getLocalPart();
						invokeResult.setName(partName);
						invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + partName);
					} else if(par.getContent() instanceof Representation){
						Representation part = (Representation)par.getContent();
						if (part.getElement()!=null){
							invokeResult.setName(part.getElement().getLocalPart());
							invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + part.getElement().getLocalPart());
						} else {
							invokeResult.setName(par.getDataName());
							invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + par.getDataName());
						}
					}

					break;

				case Wsdl:
					TPart result = (TPart)par.getContent();
					invokeResult.setName(result.getName());
					invokeResult.setDataRef(this.getDataModelReference(service, bind) + "/output/" + result.getName());

					break;

				default:
					//TODO:other type
					break;
				}

				invoke.getResult().add(invokeResult);

				// An output with a semantic relation gets a change that copies the result into the
				// referenced element.
				for (AnnotationNode an:par.getAnnotations()){
					switch (an.getType()){
					case SemanticDataTypeRelation:
						if (an.getChildren().isEmpty()==false && an.getChildren().get(0).getType()==AnnotationNode.NodeType.Reference){
							ChangePropertyType cp = new ChangePropertyType();
							cp.setDataReference(this.getParameterElementReference((ServiceNode)an.getChildren().get(0).getUserObject()));
							cp.setDataValue("data:" + invokeResult.getDataRef());
							changes.add(cp);
						}
						break;
					default:
						break;
					}
				}

				ServiceNode next = par;
				//a complex parameter without children is scanned through its resolved type
				if (par.isSimple()==false && par.getChildren().isEmpty()){
					// A complex output without children is scanned through its resolved type, so
					// its elements are still visited.
					next = ServiceRepository.getServiceRepository().resolveType(par);
					ChangePropertyType cp = new ChangePropertyType();
					cp.setDataValue("data:" + invokeResult.getDataRef());
					
				}
				
				this.scanWsCallParameters(next, service, bind, invoke, changes);
				break;
				
			case DataType:
				this.scanWsCallParameters(par, service, bind, invoke, changes);
				break;

			case DataElement:
				// Each data element refines the last collected change: its own relation can
				// retarget it, and its name is appended to the value, e.g.
				// "data:ns1_S_P_op/output/result" becomes ".../result/city".
				if (changes.isEmpty()==false){
					ChangePropertyType cp = changes.get(changes.size()-1);
					for (AnnotationNode an:par.getAnnotations()){
						switch (an.getType()){
						case SemanticDataTypeRelation:
							if (an.getChildren().isEmpty()==false && an.getChildren().get(0).getType()==AnnotationNode.NodeType.Reference){
								cp.setDataReference(this.getParameterElementReference((ServiceNode)an.getChildren().get(0).getUserObject()));
							}
							break;
						default:
							break;
						}
					}
					
					cp.setDataValue(cp.getDataValue() + "/" + par.getName());
				}
				break;
				
			case ParameterList:
				this.scanWsCallParameters(par, service, bind, invoke, changes);
				break;
				
			default:
				break;
			}

		}
	}
	
	/**
	 * Returns the first binding for the task in the sorted order set by setBindings, or null.
	 */
	private TaskOperationBinding searchBinding(Taskd task){
		for (TaskOperationBinding bind:bindings)
			if (bind.getTask().equals(task))
				return bind;
		return null;
	}

	/**
	 * Collects every descriptor bound to the task across all bindings, in binding order; the list
	 * is empty when there are none.
	 */
	private List<ParameterDescriptor> searchBindingParameter(Taskd task){
		List<ParameterDescriptor> toRet = new ArrayList<ParameterDescriptor>();
		for (TaskOperationBinding bind:bindings)
			for (ParameterDescriptor des:bind.getParameterDescriptors())
				if (des.getTask().equals(task))
					toRet.add(des);
		return toRet;
	}

	/**
	 * Same as the unfiltered search, keeping only descriptors with the given input or output
	 * function.
	 */
	private List<ParameterDescriptor> searchBindingParameter(Taskd task, TaskOperationBinding.TaskFunction function){
		List<ParameterDescriptor> toRet = new ArrayList<ParameterDescriptor>();
		for (TaskOperationBinding bind:bindings)
			for (ParameterDescriptor des:bind.getParameterDescriptors())
				if (des.getTask().equals(task) && des.getTaskFunction()==function)
					toRet.add(des);
		return toRet;
	}

	/**
	 * Finds the task's leaf expression in the simulator's current state; null without a simulator
	 * or a match.
	 */
	private SimpleTaskExpression getSimpleExpression(Taskd t){
		if (simulator!=null){
			for (SimpleTaskExpression s:simulator.getCurrentState().getLeafExpressions())
				if (s.getTask().equals(t)) return s;
			return null;
		}
		return null;
	}

	//marks the tasks of the set and all their ancestors
	private void markGroupingTasks(PresentationTaskSet set){
		// Marks from an earlier set are cleared first, so only this set's tasks and their
		// ancestors are marked.
		rootTask.resetMark();
		for (Taskd t:set.getTasks()){
			t.mark();
			for (Taskd father = t.getFather(); father!=null; father = father.getFather())
				father.mark();
		}
	}

	/**
	 * Prefixes "P<presentation>_" and replaces whitespace and the characters ' , ; : { } ( ) with
	 * underscores: "Search Hotel's (city)" in presentation 2 gives "P2_Search_Hotel_s__city_".
	 */
	private String createId(String name, String presentationId){
		String id = "P" + presentationId + "_" + name.replaceAll("\\s|'|,|;|:|\\{|\\}|\\(|\\)", "_");
		return id;
	}

	//reserves a slot for each ordered element and puts the group in the slot of the element it contains
	private void setChildGroupPosition(List<ServiceNode> currentOrder, GroupingType current, int i, ParameterDescriptor des, GroupingType group){
		// Appends one placeholder per ordered element, then sets the group at index h of the order
		// entry that matches a remaining path element; the last match wins and the index counts
		// from the start of the list. For order [a, b, c] with b on the path, slot 1 is set.
		if (currentOrder!=null){
			int index = -1;
			for (int h=0;h<currentOrder.size();h++){
				current.getInteractorExpressGroup().add(new Object());
				ServiceNode n = currentOrder.get(h);
				int j = i;
				while (j<des.getElements().size()-1){
					if (n.equals(des.getElements().get(j))){
						index = h;
						break;
					}
					j++;
				}
			}
			if (index>=0)
				current.getInteractorExpressGroup().set(index, group);
		} else {
			current.getInteractorExpressGroup().add(group);
		}
	}

	/**
	 * Called once per presentation by generateAui, so a task shared by several sets keeps the
	 * first set it was found in.
	 */
	private void addToPreconditionTask(PresentationTaskSet set, List<PresentationTaskSet> preconditionSets, List<Taskd> preconditionTask){
		for (Taskd t:set.getTasks()){
			// Only tasks with a non-empty precondition are collected, each once and together with
			// its set, so the two lists stay parallel.
			if (t.getPrecondition()!=null && t.getPrecondition().getChildCount()>0){
				if (!preconditionTask.contains(t)) {
					preconditionTask.add(t);
					preconditionSets.add(set);
				}
			}
		}
	}
}
