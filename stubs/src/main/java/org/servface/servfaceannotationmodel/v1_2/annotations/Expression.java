/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * An expression text with the language it is written in.
 */
public class Expression {

    private final String expression;

    private final ExpressionType expressionType;

    /**
     * Creates an expression with no declared language (conditions and formulas).
     * @param expression the expression text
     */
    public Expression(String expression) {
        this(null, expression);
    }

    /**
     * Creates an expression written in the given language.
     * @param expressionType the language, such as REGEX
     * @param expression the expression text
     */
    public Expression(ExpressionType expressionType, String expression) {
        this.expressionType = expressionType;
        this.expression = expression;
    }

    /**
     * @return the expression text
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @return the language of the expression, null when not declared
     */
    public ExpressionType getExpressionType() {
        return expressionType;
    }
}
