package maria.ws;

import it.cnr.isti.giove.aui.ActivationEventType;
import it.cnr.isti.giove.aui.ActivationHandlerType;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.AlarmType;
import it.cnr.isti.giove.aui.ChangePropertyType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.FeedbackType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.IfType;
import it.cnr.isti.giove.aui.InvokeFunctionType;
import it.cnr.isti.giove.aui.MultipleChoiceType;
import it.cnr.isti.giove.aui.NavigatorType;
import it.cnr.isti.giove.aui.NumericalEditFullType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.SequenceType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import maria.task.ComplexTaskExpression;
import maria.task.ConditionRule;
import maria.task.PresentationTaskSet;
import maria.task.SimpleTaskExpression;
import maria.task.TaskExpression;
import maria.task.Taskd;
import maria.ws.annotations.expression.Parser;
import maria.ws.annotations.expression.Scanner;

import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeAction;
import org.servface.servfaceannotationmodel.v1_2.annotations.AppearanceChangeRule;

/**
 * Generates a single user interface for a Tasks that uses at least a Concrete Service with 
 * Composable User Interface (ServFace) annotations.
 * @see AuiGenerationStructure
 */
public class AuiGenerator {
    
    private HashMap<String, AuiGenerationStructure> idMap;    
    
    private List<AnnotationNode> formCompletions = new ArrayList<>();
    private List<Pair<AuiGenerationStructure, AnnotationNode>> appearanceChange
            = new ArrayList<>();
        
    private class Pair<L,R> {        
        L first;
        R second;
        
        public Pair(L first, R second) {
            this.first = first;
            this.second = second;
        }
    }
    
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
        
        // A missing expression has no precondition task.
        if (texp == null) return false;
        
        // A leaf is checked directly as a single task. In that case the leafs list is not used.
        if (texp.isLeaf()) return isPreconditionTask(texp.getTask(), set, preconditionSets, preconditionTasks);

        ComplexTaskExpression exp = (ComplexTaskExpression) texp;
        // Marks the complex expression as Enabled before the leaves are checked. Only leaves whose
        // own state is Enabled are considered below.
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
                    // A task is registered at most once. The set and the task are appended
                    // together, so preconditionSets and preconditionTasks stay index-aligned.
                    if (!preconditionTasks.contains(task)) {
                            preconditionSets.add(set);
                            preconditionTasks.add(task);
                            
                            // Returns on the first new precondition task found, so at most one
                            // leaf is registered per call.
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
            // Appending to both lists at once keeps preconditionSets.get(i) as the presentation of
            // preconditionTasks.get(i).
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
        // Each pair links the interactor that receives the handler (first) with the
        // AppearanceChangeRule annotation node (second). One activation handler is built for each
        // pair.
        for (Pair<AuiGenerationStructure, AnnotationNode> app : appearanceChange) {
            AppearanceChangeRule acr = (AppearanceChangeRule) app.second.getUserObject();
            
            IfType _if = null;
            SequenceType _seq = new SequenceType();
            Parser expParser = null;
            
            // A rule without a condition yields a plain sequence of property changes. A rule with
            // a condition wraps that sequence in an If whose Then branch holds it.
            if (acr.getCondition() != null) {
                _if = new IfType();
                
                IfType.Then _then = new IfType.Then();
                _if.setThen(_then);
                
                // The condition expression is read with the platform default charset. The parser
                // is only created here and runs after all children are scanned, because it needs
                // the complete id mapping.
                InputStream expStream = new ByteArrayInputStream(acr.getCondition().getExpression().getBytes());
                Scanner expScanner = new Scanner(expStream);
                expParser = new Parser(expScanner);
            }
            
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
                                        // The first attribute of the mapping node is the
                                        // identifier used in the expression. It is mapped to the
                                        // data reference of the referenced parameter. A repeated
                                        // identifier keeps the last mapping.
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
                        
                        // Each action becomes one property assignment: show and hide set "hidden",
                        // clear empties "value", and enable and disable set "enabled". An
                        // unrecognised action leaves both the name and the value as "".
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
                        
                        // Every change targets the rule's own interactor, app.first. It is not a
                        // node named in the annotation.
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
            if (expParser != null) {
                // The mapping must be set before Parse so that identifiers in the condition are
                // translated to data references.
                expParser.setIdentifierMap(idMapping);
                expParser.Parse();
                condition =  expParser.getPropertyConditionGroup();
            }
            
            ActivationHandlerType aht = new ActivationHandlerType();
            if (_if != null) {
                _if.setConditionGroup(condition);
                _if.getThen().setSequence(_seq);
                
                SequenceType _ifSeq = new SequenceType();
                _ifSeq.getStatementGroup().add(_if);
                
                // The If is wrapped in its own sequence because the handler holds sequences or
                // change properties, not bare If statements.
                aht.getScriptOrChangeProperty().add(_ifSeq);
            } else {
                aht.getScriptOrChangeProperty().add(_seq);
            }
            
            // The handler goes to the event matching the interactor kind: activation for
            // activators, selection change for choices, and value change for edits. Missing event
            // containers are created first. Any other type receives no handler.
            switch (app.first.getType()) {
                case Activator:
                    ActivatorType interactor = (ActivatorType) app.first.getInterfaceElement();
                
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
        
        AuiGenerationStructure str = rs.fatherStruct.searchTask(enablingTask, true);
        
        // When the enabling task is not found under this father, the search is repeated one level
        // up with a copy of rs. The copy differs only in fatherStruct, so the presentation id and
        // grouping are kept. The recursion ends at the root, whose father is null.
        if (str == null && rs.fatherStruct.getFather() != null) {
            RecursionStruct rs2 = new RecursionStruct(rs.t, rs.fatherStruct.getFather(), 
                    rs.g, rs.presId);
            
            collapseActivator(rs2, enablingTask, bind);
            rs2 = null;
        }
        
        // If the task was found at this level, str is used here. If it was only found by the
        // recursive call above, that call has already done the work and str is still null.
        if (str != null) {
            ActivatorType act;
            
            switch (str.getType()) {
                case Activator:
                    //found an activator in the structure
                    act = (ActivatorType) str.getInterfaceElement();
                    createAuiGenerationStructure(act, bind.getTask(),
                            str.getFather(), AuiGenerationStructure.Type.Activator, 
                            bind.getOperation());
                    createWsCall(act, bind, rs.fatherStruct);
                    AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());
                    
                    if (info.filled) {
                        addAnnotationLogEntry(act.getId(), bind.getOperation());
                    }   
                    
                    // The operation is also logged under the enclosing grouping's id. This happens
                    // whether or not the annotation info was filled.
                    if (str.getFather() != null
                            && str.getFather().getType() == AuiGenerationStructure.Type.Grouping){
                        GroupingType enclosing = (GroupingType) str.getFather().getInterfaceElement();
                        addAnnotationLogEntry(enclosing.getId(), bind.getOperation());
                    }
                    
                    break;
                // A Navigator cannot carry the web-service call, so an Activator is built from its
                // fields, including the same id. It then replaces the navigator both in the
                // structure and in the parent grouping's interactor list.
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
                    
                    // Only an empty Events container is created. Handlers from the navigator's
                    // events are not copied over.
                    if (nav.getEvents() != null) act.setEvents(new ActivatorType.Events());
                    
                    str.setInterfaceElement(act);
                    str.setType(AuiGenerationStructure.Type.Activator);
                    //replace a navigator with his relative activator
                    
                    //this is the father structure
                    AuiGenerationStructure father = str.getFather();
                    
                    // The father is dereferenced without a null check, so a Navigator structure
                    // here is expected to always have a parent.
                    if (father.getType() == AuiGenerationStructure.Type.Grouping) {
                        GroupingType navGrouping = (GroupingType) father.getInterfaceElement();
                        // indexOf uses the navigator object itself. When it is not in the list
                        // (-1), the grouping keeps its old child and only the structure is
                        // updated.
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
        
        ActivatorType act = new ActivatorType();
        // The id is the task-based id plus "_activator_" and progId, so progId must differ between
        // activators created for the same task and presentation.
        act.setId(createId(rs.t.getName(), rs.presId) + "_activator_" + progId);
        createWsCall(act, bind, rs.fatherStruct);
        
        AnnotationInfo info = new AnnotationInfo(rs.presId, bind.getOperation());   
        if (info.filled) {
            addAnnotationLogEntry(act.getId(), bind.getOperation());
        }
        
        // The activator is appended at the end of the current grouping.
        rs.g.getInteractorExpressGroup().add(act);
    }
    
    /**
     * Generates a path from an element to the root or the first 
     * Presentation (parent node) reached in the path.
     */
    private void createStructurePath(AuiGenerationStructure toCheckCursor,
            LinkedList<AuiGenerationStructure> toCheckPath) {
        // Stops at the first node whose source is a presentation task set (Pts), or at the root. A
        // null cursor leaves the list unchanged.
        while (toCheckCursor != null
                && toCheckCursor.getSourceElementType() !=
                AuiGenerationStructure.SourceElementType.Pts) {
            // Each ancestor is prepended, so the finished list runs from the topmost node below
            // the presentation down to the starting element. The Pts node itself is never added.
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
        // Only the interactor types produced by this class are covered. Any other type gives null.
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
        for (AnnotationNode formCompletion : formCompletions) {
            AnnotationNode keys = null;
            AnnotationNode results = null;
            ServiceNode operationNode = null;
            
            for (AnnotationNode child : formCompletion.getChildren()) {
                switch (child.getType()) {
                    case ParameterMappings:
                        // The label text decides the role: a node containing "Key mappings"
                        // supplies the trigger inputs and one containing "Result mappings"
                        // supplies the fields to fill. With several such children, the last one
                        // wins.
                        if (child.getLabel().contains("Key mappings")) keys = child;
                        if (child.getLabel().contains("Result mappings")) results = child;
                        
                        break;
                    case Reference:
                        operationNode = (ServiceNode) child.getUserObject();
                        
                        break;
                }
            }

            // The changes are collected first so they can be put after the function call in the
            // same handler sequence.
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
                        dataRef = "";
                                
                        if (from != null) {
                            dataRef = getParameterElementReference((
                                    ServiceNode) from.getUserObject());
                        }
                        
                        // A result may target several interactors bound to the same service node,
                        // and each gets its own change carrying the same data reference.
                        if (to != null) {
                            interactorStructs = getStructureByServiceNode(
                                    (ServiceNode) to.getUserObject());
                        }
                        
                        for (AuiGenerationStructure interactorStruct : interactorStructs) {
                            ChangePropertyType change = new ChangePropertyType();
                            String interactorId = "";
                            String propertyName = "";
                            
                            // Choices receive "selectedValue" and edits and descriptions receive
                            // "value". Other types produce a change with an empty id and an empty
                            // property name.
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
                            
                            // The value is given as a data reference, not a literal, so the
                            // interactor is filled from the operation result.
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

                // Only the last From/To pair across all key mappings is kept.
                for (AnnotationNode child : keys.getChildren()) {
                    if (child.getType() == AnnotationNode.NodeType.ParameterMapping) {
                        for (AnnotationNode n : child.getChildren()) {
                            if (n.getType() == AnnotationNode.NodeType.From) from = n;
                            if (n.getType() == AnnotationNode.NodeType.To) to = n;
                        }
                    }
                }
                
                AuiGenerationStructure interactorStruct = null;

                if (interactorStruct != null && to != null) {
                    InvokeFunctionType.Parameter par = new InvokeFunctionType.Parameter();
                    par.setName(getOperationParameterPath((ServiceNode) to.getUserObject()));
                    invokeFunction.getParameter().add(par);
                    
                    SequenceType sequence = new SequenceType();
                    ActivationHandlerType handler = new ActivationHandlerType();
                    handler.getScriptOrChangeProperty().add(sequence);
                    
                    // The function call comes first, so the result changes run after the operation
                    // is invoked.
                    sequence.getStatementGroup().add(invokeFunction);
                    sequence.getStatementGroup().addAll(changes);
                    
                    SingleChoiceType single;
                    TextEditType textEdit;
                    
                    
                    switch (interactorStruct.getType()) {
                        case SingleChoice: 
                            single = (SingleChoiceType)
                                    interactorStruct.getInterfaceElement();
                            
                            // The parameter reads from the interactor's own current value through
                            // a "ui:<id>/<property>" reference.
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
     * Linear scan over all generated structures. An empty list means no interactor is bound to the
     * node.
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
        StringBuilder build = new StringBuilder();
        
        ServiceNode cursor = parameterElement;
        // The walk climbs toward the root and stops at the first operation-level or service-level
        // node, or at a node with no parent. Each step prepends "name/", so names end up in
        // root-to-leaf order.
        while (cursor.getType() != ServiceNode.NodeType.Operation &&
                cursor.getType() != ServiceNode.NodeType.OperationList &&
                cursor.getType() != ServiceNode.NodeType.Service &&
                cursor.getType() != ServiceNode.NodeType.ServiceRepository &&
                cursor.getParent() != null) {
            // Nodes labelled "complex content" are structural wrappers. They are skipped, so the
            // path holds only element names, for example "order/item" rather than "order/complex
            // content/item".
            if (!cursor.getLabel().equals("complex content")) {
                build.insert(0, "/");
                build.insert(0, cursor.getName());
            }
            
            cursor = cursor.getParent();
        }
        
        // The loop stopped on an Operation node, so the path is prefixed with the data model
        // reference built from the operation's grandparent and the operation, giving
        // "<model>/order/item/". This expects the operation to have at least two ancestors.
        if (cursor.getType() == ServiceNode.NodeType.Operation) {
            //case for input/output basic parameters
            //shifting to operation node
            build.insert(0, "/");
            build.insert(0, getDataModelReference(
                    cursor.getParent().getParent(), cursor));
        }
        
        // Drops the trailing "/" that each loop step appends after a name, so "a/b/" becomes
        // "a/b". When the loop adds nothing, for example when the starting node is already an
        // Operation or lacks a parent, the builder is empty and this call throws
        // StringIndexOutOfBoundsException.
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
        StringBuilder build = new StringBuilder();
        
        ServiceNode cursor = parameterElement;
        // Same upward walk as getParameterElementReference but with no data model prefix. The
        // result is the bare element chain inside the operation payload, for example "request/id".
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
        
        // Same trailing-separator removal as in getParameterElementReference. It throws on an
        // empty builder, which happens when parameterElement is itself an Operation,
        // OperationList, Service or ServiceRepository node, or has no parent.
        build.replace(build.length() - 1, build.length(), "");
        return build.toString();
    }    
}
