/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * A unit the annotated value may be entered in, with the formulas converting from and to the
 * default unit.
 */
public class Unit {

    private final String alias;

    private final Expression fromDefaultConversion;

    private final Expression toDefaultConversion;

    /**
     * @param alias the name shown for the unit
     * @param fromDefaultConversion the formula over the entered value giving the default-unit value
     * @param toDefaultConversion the formula over the default-unit value giving the value in this unit
     */
    public Unit(String alias, Expression fromDefaultConversion, Expression toDefaultConversion) {
        this.alias = alias;
        this.fromDefaultConversion = fromDefaultConversion;
        this.toDefaultConversion = toDefaultConversion;
    }

    /**
     * @return the name shown for the unit
     */
    public String getAlias() {
        return alias;
    }

    /**
     * @return the formula over the entered value giving the default-unit value, or null
     */
    public Expression getFromDefaultConversion() {
        return fromDefaultConversion;
    }

    /**
     * @return the formula over the default-unit value giving the value in this unit, or null
     */
    public Expression getToDefaultConversion() {
        return toDefaultConversion;
    }
}
