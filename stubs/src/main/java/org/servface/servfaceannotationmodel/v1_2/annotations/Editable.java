/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Editable annotation: whether the annotated element is editable.
 */
public class Editable {

    private final boolean editable;

    /**
     * @param editable whether the element is editable
     */
    public Editable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @return whether the element is editable
     */
    public boolean isEditable() {
        return editable;
    }
}
