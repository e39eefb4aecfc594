package maria.ws;

import java.util.ArrayList;
import java.util.List;

import maria.task.Taskd;

/**
 * A node of the tree that mirrors a generated AUI: it links each generated object (interface,
 * presentation, grouping or interactor) to what it was generated from (the presentation task set
 * list, a presentation task set or a task) and, for parameters, to the service node it shows.
 */
public class AuiGenerationStructure {

    /**
     * The kind of the generated AUI object.
     */
    public enum Type {
        Interface, Presentation, Grouping, Activator, Navigator, SingleChoice, MultipleChoice,
        TextEdit, NumericalEditFull, Description, Alarm, Feedback
    }

    /**
     * The kind of the source element: a presentation task set or a task.
     */
    public enum SourceElementType {
        Pts, Task
    }

    private Object interfaceElement;
    private Object sourceElement;
    private Type type;
    private SourceElementType sourceElementType;
    private ServiceNode serviceNode;
    private AuiGenerationStructure father;
    /**
     * Starts empty and is never replaced, so getChildren and searchTask need no null check.
     */
    private List<AuiGenerationStructure> children = new ArrayList<AuiGenerationStructure>();

    /**
     * @return the generated AUI object
     */
    public Object getInterfaceElement() {
        return interfaceElement;
    }

    /**
     * @param interfaceElement the generated AUI object
     */
    public void setInterfaceElement(Object interfaceElement) {
        this.interfaceElement = interfaceElement;
    }

    /**
     * @return the element the AUI object was generated from
     */
    public Object getSourceElement() {
        return sourceElement;
    }

    /**
     * Sets the source element; its kind is taken from its class (a task, otherwise a presentation
     * task set or their list) until it is set explicitly.
     * @param sourceElement the element the AUI object was generated from
     */
    public void setSourceElement(Object sourceElement) {
        this.sourceElement = sourceElement;
        // Anything that is not a Taskd, null included, is taken as Pts. A later
        // setSourceElementType overrides this until setSourceElement is called again.
        this.sourceElementType = (sourceElement instanceof Taskd) ? SourceElementType.Task : SourceElementType.Pts;
    }

    /**
     * @return the kind of the generated AUI object
     */
    public Type getType() {
        return type;
    }

    /**
     * @param type the kind of the generated AUI object
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return the kind of the source element
     */
    public SourceElementType getSourceElementType() {
        return sourceElementType;
    }

    /**
     * @param sourceElementType the kind of the source element
     */
    public void setSourceElementType(SourceElementType sourceElementType) {
        this.sourceElementType = sourceElementType;
    }

    /**
     * @return the service node the AUI object shows, or null
     */
    public ServiceNode getServiceNode() {
        return serviceNode;
    }

    /**
     * @param serviceNode the service node the AUI object shows
     */
    public void setServiceNode(ServiceNode serviceNode) {
        this.serviceNode = serviceNode;
    }

    /**
     * @return the father structure, or null at the root
     */
    public AuiGenerationStructure getFather() {
        return father;
    }

    /**
     * @return the child structures, in order
     */
    public List<AuiGenerationStructure> getChildren() {
        return children;
    }

    /**
     * Appends a child structure and makes this structure its father.
     * @param child the child structure
     */
    public void addChild(AuiGenerationStructure child) {
        child.father = this;
        children.add(child);
    }

    /**
     * Searches depth-first, in pre-order, for the first structure generated from the task.
     * @param task the task to look for
     * @param deep true to search the whole subtree, false to search this structure and its
     * children only
     * @return the outermost structure generated from the task, or null
     */
    public AuiGenerationStructure searchTask(Taskd task, boolean deep) {
        // This node is tested before its children, so the outermost match wins. A node with no
        // source element never matches.
        if (sourceElement != null && sourceElement.equals(task)) return this;
        for (AuiGenerationStructure child : children) {
            // With deep false, only the children's own source elements are compared, never
            // grandchildren. The task must then not be null, since task.equals is called on it.
            AuiGenerationStructure found = deep ? child.searchTask(task, true)
                    : (task.equals(child.sourceElement) ? child : null);
            if (found != null) return found;
        }
        return null;
    }
}
