/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * Appearance change rule: its actions change the appearance of the annotated element when its
 * condition holds.
 */
public class AppearanceChangeRule {

    private final Expression condition;

    /**
     * @param condition the condition over the identifiers of the rule, null to act always
     */
    public AppearanceChangeRule(Expression condition) {
        this.condition = condition;
    }

    /**
     * @return the condition of the rule, null when the rule always acts
     */
    public Expression getCondition() {
        return condition;
    }
}
