/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Hidden annotation: whether the annotated element is hidden.
 */
public class Hidden {

    private final boolean hidden;

    /**
     * @param hidden whether the element is hidden
     */
    public Hidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return whether the element is hidden
     */
    public boolean isHidden() {
        return hidden;
    }
}
