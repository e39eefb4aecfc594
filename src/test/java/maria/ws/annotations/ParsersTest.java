/*
 * Tests two parsers, one for boolean conditions and one for arithmetic formulas. Each helper feeds
 * text through its package's Scanner into its Parser, gives the parser the identifier map, parses,
 * then returns the tree root. The tests walk that tree: conditions nest PropertyConditionGroup
 * nodes over PropertyConditionLiteral leaves, and formulas nest BinaryOperationGroup nodes over
 * BinaryOperationLiteral leaves. Malformed input is expected to yield null rather than throw.
 */
package maria.ws.annotations;

import it.cnr.isti.giove.aui.BinaryOperationGroup;
import it.cnr.isti.giove.aui.BinaryOperationLiteral;
import it.cnr.isti.giove.aui.BoolOperatorValueType;
import it.cnr.isti.giove.aui.PropertyConditionGroup;
import it.cnr.isti.giove.aui.PropertyConditionLiteral;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ParsersTest {

    /**
     * Only x and y are mapped to the full references that literals must carry, so any other name,
     * such as z, is unknown to the parsers.
     */
    private static HashMap<String, String> ids() {
        HashMap<String, String> ids = new HashMap<>();
        ids.put("x", "ns1_S_P_op/input/x");
        ids.put("y", "ns1_S_P_op/input/y");
        return ids;
    }

    /**
     * The map is set before Parse and the result read after it, the order both helpers follow.
     */
    private static PropertyConditionGroup condition(String text) {
        maria.ws.annotations.expression.Parser p = new maria.ws.annotations.expression.Parser(
                new maria.ws.annotations.expression.Scanner(new ByteArrayInputStream(text.getBytes())));
        p.setIdentifierMap(ids());
        p.Parse();
        return p.getPropertyConditionGroup();
    }

    private static BinaryOperationGroup formula(String text) {
        maria.ws.annotations.calculation.Parser p = new maria.ws.annotations.calculation.Parser(
                new maria.ws.annotations.calculation.Scanner(new ByteArrayInputStream(text.getBytes())));
        p.setIdentifierMap(ids());
        p.Parse();
        return p.getBinaryOperationGroup();
    }

    @Test
    void conditionBindsAndTighterThanOrAndMapsIdentifiers() {
        // Since and binds tighter than or, the expected tree is OR(AND(GT(x,3), NEQ(y,'a b')),
        // NOT(LTE(x,2))); the quoted value keeps its inner space and loses its quotes.
        PropertyConditionGroup or = condition("x > 3 and y != 'a b' or not (x <= 2)");
        assertEquals(BoolOperatorValueType.OR, or.getOperator());
        PropertyConditionGroup and = (PropertyConditionGroup) or.getConditionOrConditionGroup().get(0);
        assertEquals(BoolOperatorValueType.AND, and.getOperator());
        PropertyConditionGroup gt = (PropertyConditionGroup) and.getConditionOrConditionGroup().get(0);
        assertEquals(BoolOperatorValueType.GT, gt.getOperator());
        assertEquals("ns1_S_P_op/input/x", ((PropertyConditionLiteral) gt.getConditionOrConditionGroup().get(0)).getDataReference());
        assertEquals("3", ((PropertyConditionLiteral) gt.getConditionOrConditionGroup().get(1)).getDataValue());
        PropertyConditionGroup neq = (PropertyConditionGroup) and.getConditionOrConditionGroup().get(1);
        assertEquals(BoolOperatorValueType.NEQ, neq.getOperator());
        assertEquals("a b", ((PropertyConditionLiteral) neq.getConditionOrConditionGroup().get(1)).getDataValue());
        PropertyConditionGroup not = (PropertyConditionGroup) or.getConditionOrConditionGroup().get(1);
        assertEquals(BoolOperatorValueType.NOT, not.getOperator());
        assertEquals(BoolOperatorValueType.LTE,
                ((PropertyConditionGroup) not.getConditionOrConditionGroup().get(0)).getOperator());
    }

    @Test
    void invalidConditionGivesNoResult() {
        // Each case fails differently: a missing right operand, an unclosed parenthesis, and an
        // identifier absent from the map.
        assertNull(condition("x == "));
        assertNull(condition("(x == 1"));
        assertNull(condition("z == 1"));
    }

    @Test
    void formulaFoldsLeftToRightAndKeepsParentheses() {
        // Expected tree is div(mul(sub(x,32,y),5),9): the parenthesised chain of the same operator
        // becomes one group of three operands, and the later operators fold leftward around it.
        BinaryOperationGroup div = formula("(x - 32 - y) * 5 / 9");
        assertEquals("div", div.getOperator());
        BinaryOperationGroup mul = (BinaryOperationGroup) div.getOperandOrOperandGroup().get(0);
        assertEquals("mul", mul.getOperator());
        assertEquals("9", ((BinaryOperationLiteral) div.getOperandOrOperandGroup().get(1)).getDataValue());
        List<Object> sub = ((BinaryOperationGroup) mul.getOperandOrOperandGroup().get(0)).getOperandOrOperandGroup();
        assertEquals(3, sub.size());
        assertEquals("ns1_S_P_op/input/x", ((BinaryOperationLiteral) sub.get(0)).getDataReference());
        assertEquals("ns1_S_P_op/input/y", ((BinaryOperationLiteral) sub.get(2)).getDataReference());

        // Parentheses on the right keep their own nested sub group instead of joining the outer
        // one, so the root has exactly two operands.
        BinaryOperationGroup right = formula("x - (y - 1)");
        assertEquals("sub", right.getOperator());
        assertEquals(2, right.getOperandOrOperandGroup().size());
        assertEquals("sub", ((BinaryOperationGroup) right.getOperandOrOperandGroup().get(1)).getOperator());
    }

    @Test
    void invalidFormulaGivesNoResult() {
        // Failures here are a missing operand, two operands with no operator, and an unmapped
        // identifier.
        assertNull(formula("x +"));
        assertNull(formula("x y"));
        assertNull(formula("x * z"));
    }
}
