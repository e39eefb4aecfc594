package maria.ws;
import it.cnr.isti.giove.aui.ActivatorType;
import it.cnr.isti.giove.aui.AlarmType;
import it.cnr.isti.giove.aui.DescriptionType;
import it.cnr.isti.giove.aui.FeedbackType;
import it.cnr.isti.giove.aui.GroupingType;
import it.cnr.isti.giove.aui.MultipleChoiceType;
import it.cnr.isti.giove.aui.NavigatorType;
import it.cnr.isti.giove.aui.SingleChoiceType;
import it.cnr.isti.giove.aui.TextEditType;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import maria.task.ComplexTaskExpression;
import maria.task.PresentationTaskSet;
import maria.task.SimpleTaskExpression;
import maria.task.TaskExpression;
import maria.task.Taskd;

/**
 * Creates a new AUI from a task pattern. The generation is guided by annotations if any
 */
public class AuiGenerator
{

    /**
     * Keys are the ids built by createId from a task name and a presentation id. A later put with
     * the same id replaces the earlier structure.
     */
    private HashMap<String, AuiGenerationStructure> idMap;

    /**
     * Bundles the task being processed with the structure and grouping that new interactors are
     * attached to, and the presentation id used to build their ids.
     */
    private class RecursionStruct
    {

        public Taskd t;
        public AuiGenerationStructure fatherStruct;
        public GroupingType g;
        public String presId;

        public RecursionStruct(Taskd t, AuiGenerationStructure fatherStruct, GroupingType g, String presId)
        {
            this.t = t;
            this.fatherStruct = fatherStruct;
            this.g = g;
            this.presId = presId;
        }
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
        // Only a slash after the first character counts. A namespace with no slash, or one only at
        // position 0, falls back to the service's toString.
        int index = service.getDataNamespace().lastIndexOf("/");
        // Drops every "?" or "." together with the letters right after it. For example "Shop.wsdl"
        // becomes "Shop" and "Svc?wsdl" becomes "Svc".
        String serviceName = service.toString().replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        if (index > 0)
        {
            serviceName = service.getDataNamespace().substring(index + 1).replaceAll("(\\?|\\.)[a-zA-Z]*", "");
        }
        // The result is serviceName_parentLabel_operationLabel, for example "Shop_Port_getItems".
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
        // This is a depth-first, pre-order search that returns the first match. Pts nodes are
        // searched through but can never match themselves. Any other source type ends the search
        // of that branch with null, even if it has children.
        switch (root.getSourceElementType())
        {
            case Task:
                Taskd task = (Taskd) root.getSourceElement();
                // Matching uses equals, not identity, so two distinct but equal tasks both match.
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
     * Links the new structure under fatherStructure as a side effect. The caller must pass a
     * non-null father.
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
        // Only the Task variant records a service node. The PresentationTaskSet variant leaves it
        // unset.
        returnStructure.setServiceNode(node);
        return returnStructure;
    }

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
     * Builds one grouping per marked task that has children, and recurses into marked children.
     * Unmarked children and all of their descendants are skipped.
     */
    private GroupingType groupingFromMarkedTask(Taskd t, AuiGenerationStructure fatherStruct, String presId)
    {
        GroupingType g = new GroupingType();
        g.setId(createId(t.getName(), presId));
        AuiGenerationStructure groupStructure = createAuiGenerationStructure(g, t, fatherStruct, AuiGenerationStructure.Type.Grouping, null);
        // The group is registered before its children are processed, so it sits in idMap even if
        // the recursion below throws.
        idMap.put(g.getId(), groupStructure);
        for (Taskd child : t.getChildren())
        {
            if (child.isMarked())
            {
                // A marked child with its own children becomes a nested grouping. A marked leaf
                // becomes an interactor added directly to g.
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

    private void createInteractor(RecursionStruct rs)
    {
        Object toRet = null;
        // Only System and Interaction tasks produce anything. Tasks in other categories are
        // ignored.
        switch (rs.t.getTaskCategory())
        {
            case System:
                //checks if the task is related to a service by examinating its binding
                TaskOperationBinding bind = this.searchBinding(rs.t);
                // A bound System task always gets a web service activator, whatever its type. The
                // type-specific interactors below are used only when there is no binding.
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
                        // Descriptions are built from the operation's output parameters only when
                        // the binding itself declares no Output descriptors.
                        if (outputCount == 0)
                        {
                            for (ServiceNode child : bind.getOperation().getChildren())
                            {
                                switch (child.getType())
                                {
                                    case OutputParam:
                                    {
                                        // The data reference is "data:" plus the model reference
                                        // of the operation's grandparent and the operation,
                                        // followed by "/" and the parameter name.
                                        String baseName = "data:" + getDataModelReference(bind.getOperation().getParent().getParent(), bind.getOperation()) + "/" + child.getName();
                                        rs2 = new RecursionStruct(rs.t, rs.fatherStruct, rs.g, rs.presId);
                                        toRet = applyAnnotationsToParameter(rs2, child, baseName, true, "", -1);
                                        rs2 = null;
                                        break;
                                    }
                                    case ParameterList:
                                        // Output parameters nested one level inside a
                                        // ParameterList are handled the same way. Deeper nesting
                                        // is not searched.
                                        for (ServiceNode child2 : child.getChildren())
                                        {
                                            switch (child2.getType())
                                            {
                                                case OutputParam:
                                                    String baseName = "data:" + getDataModelReference(bind.getOperation().getParent().getParent(), bind.getOperation()) + "/" + child.getName();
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
                            // A binding-derived interactor takes precedence. The generic Feedback
                            // interactor is created only when createFromParameterBinding returns
                            // null.
                            toRet = createFromParameterBinding(rs2);
                            rs2 = null;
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
                            // Fallback single choices get a fixed cardinality of 4.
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
                        // Activator is the starting value, and each branch below also assigns
                        // Activator.
                        AuiGenerationStructure.Type st = AuiGenerationStructure.Type.Activator;
                        SimpleTaskExpression exp = this.getSimpleExpression(rs.t);
                        if (exp != null)
                        {
                           ComplexTaskExpression cExp = exp.getFather();
                            if (cExp != null)
                            {
                                // The operands are compared by reference, so only this exact
                                // expression object counts as the left or right operand.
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
                                // The group add happens before setId. This is harmless because the
                                // same object is stored in the group.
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
                    default:
                        // Any other interaction type falls back to a plain text edit, with no
                        // attempt to use a parameter binding.
                        TextEditType nav = new TextEditType();
                        toRet = nav;
                        rs.g.getInteractorExpressGroup().add(toRet);
                        nav.setId(createId(rs.t.getName(),rs.presId));
                        idMap.put(nav.getId(), createAuiGenerationStructure(nav, rs.t, rs.fatherStruct, AuiGenerationStructure.Type.TextEdit, null));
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
        // Reads the parameter's annotations and checks only the first related node and the first
        // attribute of the semantic data type relation.
        ServiceNode node = des.getParameterElement();
        AnnotationInfo info = new AnnotationInfo("", node);
        if (info.semanticDataTypeRelation != null && info.semanticDataTypeRelation.getChildren().size() > 0)
        {
            AnnotationNode ref = (AnnotationNode) info.semanticDataTypeRelation.getChildren().get(0);
            //checks if performing a select operation
            if (info.semanticDataTypeRelation.getAttributes().size() > 0
                    && ((String) info.semanticDataTypeRelation.getAttributes().get(0)).equalsIgnoreCase("pick from list"))
            {
                // Returns the service node referenced by the first annotation child. A null return
                // means the parameter has no such annotation.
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
        
        // With zero candidates the result is null, and with one it is returned without comparing
        // paths.
        switch(list.size())
        {
            case 0:
                return null;
            case 1:
                return list.get(0);
        }
        // Starts at -1 so that even a candidate sharing no path element with toCheck is selected,
        // which keeps the result non-null for a non-empty list.
        int maxhops = -1;
        AuiGenerationStructure toReturn = null;
        //creates a path of the parent structures of the AUI Struct to check
        LinkedList<AuiGenerationStructure> toCheckPath = new LinkedList<>();
        AuiGenerationStructure toCheckCursor = toCheck;
        createStructurePath(toCheckCursor, toCheckPath);
        for(AuiGenerationStructure element : list)
        {
            //create a temporary list
            LinkedList<AuiGenerationStructure> elementPath = new LinkedList<>();
            AuiGenerationStructure elementCursor =element;
            createStructurePath(elementCursor,elementPath);
            ListIterator<AuiGenerationStructure> el = elementPath.listIterator();                 
            ListIterator<AuiGenerationStructure> ch = toCheckPath.listIterator();
            int hops = 0;
            AuiGenerationStructure ch_i = null;
            // hops counts how many leading path entries are the same objects in both paths. For
            // example, paths [A,B,C] and [A,B,D] give 2. The comparison stops at the first
            // difference or at the end of the shorter path.
            while(ch.hasNext() && el.hasNext())
            {
                AuiGenerationStructure el_i = el.next();
                ch_i = ch.next();
                // Uses identity, not equals. The paths must share the actual structure instances
                // to count as common.
                if (ch_i != el_i)
                    break;
                hops++;
            }
            // The strict comparison keeps the earliest candidate when two share the same number of
            // common entries.
            if (hops > maxhops)
            {
                toReturn = element;
                maxhops = hops;
            }
        }
        return toReturn;
    }  
   
    
   
}
