/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Enabled annotation: whether the annotated element is enabled.
 */
public class Enabled {

    private final boolean enabled;

    /**
     * @param enabled whether the element is enabled
     */
    public Enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return whether the element is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
}
