/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Validation annotation: the value of the annotated element must satisfy an expression.
 */
public class Validation {

    private final Expression expression;

    /**
     * @param expression the expression the value must satisfy
     */
    public Validation(Expression expression) {
        this.expression = expression;
    }

    /**
     * @return the expression the value must satisfy
     */
    public Expression getExpression() {
        return expression;
    }
}
