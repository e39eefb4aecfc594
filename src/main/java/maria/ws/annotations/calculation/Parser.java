package maria.ws.annotations.calculation;

import it.cnr.isti.giove.aui.BinaryOperationGroup;
import it.cnr.isti.giove.aui.BinaryOperationLiteral;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import maria.ws.annotations.calculation.Scanner.Kind;
import maria.ws.annotations.calculation.Scanner.Token;

/**
 * Reads an arithmetic formula into a BinaryOperationGroup. The grammar:
 * <pre>
 * Formula = Sum End
 * Sum     = Product { ("+" | "-") Product }
 * Product = Factor { ("*" | "/") Factor }
 * Factor  = "-" Factor | "(" Sum ")" | identifier | number
 * </pre>
 * A group applies its operator ("add", "sub", "mul" or "div") to its operands from left to right,
 * so "a - b - c" is one group "sub" over a, b and c, while "a + b - c" is a group "sub" over the
 * group "add" of a and b, and c. An identifier becomes a literal with the data reference the
 * identifier map gives it, a number a literal with that data value; "-" before a number negates
 * it, before anything else it subtracts from 0. A formula that is a single operand gives a group
 * with no operator holding that operand. A syntax error, or an identifier the map does not hold,
 * is logged and leaves no result.
 */
public class Parser {

    private final Scanner scanner;

    /**
     * The lookahead token. Each rule starts on its first token and leaves it on the first token it
     * did not use.
     */
    private Token la;

    /**
     * Replaced, not copied, by setIdentifierMap. An identifier missing from it stops the parse.
     */
    private HashMap<String, String> identifierMap = new HashMap<>();

    private BinaryOperationGroup binaryOperationGroup;

    /**
     * Thrown inside the parser on the first error of the formula.
     */
    private static class ParseException extends Exception {
        ParseException(String message) {
            super(message);
        }
    }

    /**
     * Creates a parser reading the tokens of a scanner.
     * @param scanner the scanner over the formula
     */
    public Parser(Scanner scanner) {
        this.scanner = scanner;
    }

    /**
     * Sets the map from the identifiers of the formula to the data references they stand for.
     * @param identifierMap identifier to data reference
     */
    public void setIdentifierMap(HashMap<String, String> identifierMap) {
        this.identifierMap = identifierMap;
    }

    /**
     * Reads the whole formula. On an error the error is logged and the result is null.
     */
    public void Parse() {
        // Cleared first so that a failed parse never leaves the result of an earlier one.
        binaryOperationGroup = null;
        try {
            la = scanner.Scan();
            Object operand = sum();
            // Without this check trailing text, such as the "b" of "a b", would be dropped
            // silently.
            if (la.kind != Kind.End)
                throw error("end of formula");
            // A lone operand such as "5" or "(x)" is wrapped so that callers always get a group.
            // That group then has no operator.
            if (operand instanceof BinaryOperationGroup) {
                binaryOperationGroup = (BinaryOperationGroup) operand;
            } else {
                binaryOperationGroup = new BinaryOperationGroup();
                binaryOperationGroup.getOperandOrOperandGroup().add(operand);
            }
        } catch (ParseException ex) {
            Logger.getLogger(Parser.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @return the formula read by Parse, null if it had an error or Parse has not run
     */
    public BinaryOperationGroup getBinaryOperationGroup() {
        return binaryOperationGroup;
    }

    private Object sum() throws ParseException {
        Object left = product();
        // Loops rather than recursing, so "a - b - c" is read as (a - b) - c.
        while (la.kind == Kind.Plus || la.kind == Kind.Minus) {
            String operator = la.kind == Kind.Plus ? "add" : "sub";
            la = scanner.Scan();
            left = apply(operator, left, product());
        }
        return left;
    }

    private Object product() throws ParseException {
        Object left = factor();
        while (la.kind == Kind.Times || la.kind == Kind.Divide) {
            String operator = la.kind == Kind.Times ? "mul" : "div";
            la = scanner.Scan();
            left = apply(operator, left, factor());
        }
        return left;
    }

    private Object factor() throws ParseException {
        Token t = la;
        switch (t.kind) {
            case Minus:
                la = scanner.Scan();
                Object negated = factor();
                // A number is negated in place, with no subtraction group. "-5" gives the literal
                // -5, and "--5" flips it back to 5.
                if (negated instanceof BinaryOperationLiteral && ((BinaryOperationLiteral) negated).getDataValue() != null) {
                    BinaryOperationLiteral number = (BinaryOperationLiteral) negated;
                    String value = number.getDataValue();
                    number.setDataValue(value.startsWith("-") ? value.substring(1) : "-" + value);
                    return number;
                }
                // Anything else becomes 0 minus it. "-x" gives a "sub" group over 0 and x, and "-x
                // - y" then extends that same group to 0, x, y.
                BinaryOperationLiteral zero = new BinaryOperationLiteral();
                zero.setDataValue("0");
                return apply("sub", zero, negated);
            case LeftParenthesis:
                la = scanner.Scan();
                Object inner = sum();
                if (la.kind != Kind.RightParenthesis)
                    throw error("\")\"");
                la = scanner.Scan();
                return inner;
            case Identifier:
                String reference = identifierMap.get(t.val);
                // An unknown identifier fails the whole formula rather than becoming a literal
                // without a reference.
                if (reference == null)
                    throw new ParseException("unknown identifier \"" + t.val + "\" at " + t.pos);
                la = scanner.Scan();
                BinaryOperationLiteral data = new BinaryOperationLiteral();
                data.setDataReference(reference);
                return data;
            case Number:
                la = scanner.Scan();
                BinaryOperationLiteral number = new BinaryOperationLiteral();
                number.setDataValue(t.val);
                return number;
            // Also reached by Invalid tokens, such as the "." of "3." or ".5", and by End when the
            // formula stops right after an operator.
            default:
                throw error("identifier, number or \"(\"");
        }
    }

    /**
     * Applies an operator to two operands. A left group with the same operator takes the right
     * operand as its last one, which keeps the left-to-right reading.
     */
    private Object apply(String operator, Object left, Object right) {
        // Only a left group is extended, which keeps the order. "a - (b - c)" has a literal on the
        // left, so it becomes a new group over a and the group of b and c, never a flat a, b, c.
        if (left instanceof BinaryOperationGroup && operator.equals(((BinaryOperationGroup) left).getOperator())) {
            ((BinaryOperationGroup) left).getOperandOrOperandGroup().add(right);
            return left;
        }
        BinaryOperationGroup group = new BinaryOperationGroup();
        group.setOperator(operator);
        group.getOperandOrOperandGroup().add(left);
        group.getOperandOrOperandGroup().add(right);
        return group;
    }

    private ParseException error(String expected) {
        return new ParseException(expected + " expected at " + la.pos + ", found \"" + la.val + "\"");
    }
}
