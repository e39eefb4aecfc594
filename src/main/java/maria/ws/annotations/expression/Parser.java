package maria.ws.annotations.expression;

import it.cnr.isti.giove.aui.BoolOperatorValueType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import maria.ws.annotations.expression.Scanner.Kind;
import maria.ws.annotations.expression.Scanner.Token;

/**
 * Reads a condition into a PropertyConditionGroup. The grammar:
 * <pre>
 * Condition  = Or End
 * Or         = And { ("or" | "||") And }
 * And        = Not { ("and" | "&amp;&amp;") Not }
 * Not        = ("not" | "!") Not | "(" Or ")" | Comparison
 * Comparison = Operand ("=" | "==" | "!=" | "&lt;&gt;" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=") Operand
 * Operand    = identifier | number | string | "true" | "false"
 * </pre>
 * A comparison becomes a group with the comparison operator and two literals: an identifier is
 * mapped through the identifier map to a data reference, a literal becomes a data value. A chain
 * of "and" or of "or" becomes one group with that operator over its parts, and "not" a group with
 * the operator not over one part. A syntax error, or an identifier the map does not hold, is
 * logged and leaves no result.
 */
public class Parser {

    private final Scanner scanner;

    private Token la;

    private HashMap<String, String> identifierMap = new HashMap<>();

    private PropertyConditionGroup propertyConditionGroup;

    /**
     * Thrown inside the parser on the first error of the condition.
     */
    private static class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    /**
     * Creates a parser reading the tokens of a scanner.
     * @param scanner the scanner over the condition
     */
    public Parser(Scanner scanner) {
        this.scanner = scanner;
    }

    /**
     * Sets the map from the identifiers of the condition to the data references they stand for.
     * @param identifierMap identifier to data reference
     */
    public void setIdentifierMap(HashMap<String, String> identifierMap) {
        this.identifierMap = identifierMap;
    }

    /**
     * Reads the whole condition. On an error the error is logged and the result is null.
     */
    public void Parse() {
        // Cleared first so that a failed parse never leaves an earlier result.
        propertyConditionGroup = null;
        try {
            la = scanner.Scan();
            PropertyConditionGroup group = or();
            // Rejects trailing text, such as a second comparison with no "and" or "or" before it.
            expect(Kind.End, "end of condition");
            propertyConditionGroup = group;
        } catch (ParseException ex) {
            Logger.getLogger(Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @return the condition read by Parse, null if it had an error or Parse has not run
     */
    public PropertyConditionGroup getPropertyConditionGroup() {
        return propertyConditionGroup;
    }

    private PropertyConditionGroup or() throws ParseException {
        PropertyConditionGroup first = and();
        // A single part is returned as it is, so "a = 1" stays one comparison group and is not
        // wrapped in an OR group.
        if (la.kind != Kind.Or)
            return first;
        PropertyConditionGroup group = new PropertyConditionGroup();
        group.setOperator(BoolOperatorValueType.OR);
        group.getConditionOrConditionGroup().add(first);
        // All parts joined by "or" go into one group, so "a = 1 or b = 2 or c = 3" is one OR group
        // of three comparisons. "and" binds tighter: "a = 1 and b = 2 or c = 3" is an OR over the
        // AND of the first two and c = 3.
        while (la.kind == Kind.Or) {
            la = scanner.Scan();
            group.getConditionOrConditionGroup().add(and());
        }
        return group;
    }

    private PropertyConditionGroup and() throws ParseException {
        PropertyConditionGroup first = not();
        if (la.kind != Kind.And)
            return first;
        PropertyConditionGroup group = new PropertyConditionGroup();
        group.setOperator(BoolOperatorValueType.AND);
        group.getConditionOrConditionGroup().add(first);
        while (la.kind == Kind.And) {
            la = scanner.Scan();
            group.getConditionOrConditionGroup().add(not());
        }
        return group;
    }

    private PropertyConditionGroup not() throws ParseException {
        // "not" covers only what follows it at this level, so "not a = 1 and b = 2" negates only a
        // = 1.
        if (la.kind == Kind.Not) {
            la = scanner.Scan();
            PropertyConditionGroup group = new PropertyConditionGroup();
            group.setOperator(BoolOperatorValueType.NOT);
            group.getConditionOrConditionGroup().add(not());
            return group;
        }
        // Parentheses hold a whole condition, not an operand. "(a) = 1" therefore fails, because
        // inside them "a" needs a comparison.
        if (la.kind == Kind.LeftParenthesis) {
            la = scanner.Scan();
            PropertyConditionGroup group = or();
            expect(Kind.RightParenthesis, "\")\"");
            return group;
        }
        // Every remaining part must be a comparison. A bare "flag" or "true" on its own is an
        // error, not a boolean test.
        PropertyConditionGroup group = new PropertyConditionGroup();
        group.getConditionOrConditionGroup().add(operand());
        if (la.kind != Kind.Comparison)
            throw error("comparison operator");
        // Only the scanner's comparison texts reach here. "=" and "==" mean the same, and so do
        // "!=" and "<>".
        switch (la.val) {
            case "=": case "==": group.setOperator(BoolOperatorValueType.EQ); break;
            case "!=": case "<>": group.setOperator(BoolOperatorValueType.NEQ); break;
            case "<": group.setOperator(BoolOperatorValueType.LT); break;
            case ">": group.setOperator(BoolOperatorValueType.GT); break;
            case "<=": group.setOperator(BoolOperatorValueType.LTE); break;
            case ">=": group.setOperator(BoolOperatorValueType.GTE); break;
        }
        la = scanner.Scan();
        // The group holds the left operand, then the right one; the operator is set between the
        // two.
        group.getConditionOrConditionGroup().add(operand());
        return group;
    }

    private PropertyConditionLiteral operand() throws ParseException {
        PropertyConditionLiteral literal = new PropertyConditionLiteral();
        if (la.kind == Kind.Identifier) {
            String reference = identifierMap.get(la.val);
            if (reference == null)
                throw new ParseException("unknown identifier \"" + la.val + "\" at " + la.pos);
            literal.setDataReference(reference);
        } else if (la.kind == Kind.Literal) {
            literal.setDataValue(la.val);
        } else {
            throw error("identifier or literal");
        }
        la = scanner.Scan();
        return literal;
    }

    /**
     * Moves on only when the token matches, so the error reports the token that did not match.
     */
    private void expect(Kind kind, String what) throws ParseException {
        if (la.kind != kind)
            throw error(what);
        la = scanner.Scan();
    }

    private ParseException error(String expected) {
        return new ParseException(expected + " expected at " + la.pos + ", found \"" + la.val + "\"");
    }
}
