/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration annotation: the values the annotated element may take.
 */
public class Enumeration {

    private final List<String> values;

    /**
     * @param values the values, in the order they are offered
     */
    public Enumeration(List<String> values) {
        this.values = new ArrayList<>(values);
    }

    /**
     * @return the values, in the order they are offered
     */
    public List<String> getValues() {
        return values;
    }
}
