/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Format annotation: the pattern the value of the annotated element is written in.
 */
public class Format {

    private final String pattern;

    /**
     * @param pattern the pattern, a regular expression
     */
    public Format(String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return the pattern, a regular expression
     */
    public String getPattern() {
        return pattern;
    }
}
