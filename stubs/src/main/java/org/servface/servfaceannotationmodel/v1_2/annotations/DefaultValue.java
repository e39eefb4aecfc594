/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Default value annotation: the value the annotated element starts with.
 */
public class DefaultValue {

    private final String value;

    /**
     * @param value the value the element starts with
     */
    public DefaultValue(String value) {
        this.value = value;
    }

    /**
     * @return the value the element starts with
     */
    public String getValue() {
        return value;
    }
}
