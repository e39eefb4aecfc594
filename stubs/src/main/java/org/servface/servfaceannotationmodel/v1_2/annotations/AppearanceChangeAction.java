/*
 * Stand-in for the ServFace annotation model (org.servface.servfaceannotationmodel v1.2), which no
 * registry serves: only the members this project calls, plus what a caller needs to annotate a
 * service.
 */
package org.servface.servfaceannotationmodel.v1_2.annotations;

/**
 * One action of an appearance change rule: show, hide, enable, disable or clear.
 */
public class AppearanceChangeAction {

    private final String changeAction;

    /**
     * @param changeAction the action name
     */
    public AppearanceChangeAction(String changeAction) {
        this.changeAction = changeAction;
    }

    /**
     * @return the action name
     */
    public String getChangeAction() {
        return changeAction;
    }
}
