/*
 * Drives a bare CalculatorState through ButtonType.apply, one character per key. The tests check
 * the text the state holds, the result of evaluating it, and which keys are refused.
 */
package com.telbelia.mpos.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/**
 * The keypad's rules, pressed key by key the way CalculatorView hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalculatorKeypadTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts from an empty state.
     */
    private final CalculatorState state = new CalculatorState();

    private boolean press(String keys) {
        boolean accepted = true;
        for (char c : keys.toCharArray()) {
            // Any character other than a digit, '.' or '=' is treated as an operator, including
            // '÷' and '*'.
            ButtonType type = Character.isDigit(c) ? ButtonType.NUMBER
                    : c == '.' ? ButtonType.DECIMAL_POINT
                    : c == '=' ? ButtonType.EQUALS
                    : ButtonType.OPERATOR;
            accepted = type.apply(state, state.getSelection(), c);
        }
        // Only the last key's acceptance is returned; refusals of earlier keys are not reported.
        return accepted;
    }

    @Test
    public void typedExpressionIsEvaluatedOnEquals() {
        press("12.5+7.5*2");
        assertEquals("12.5+7.5*2", state.toString());
        assertTrue(press("="));
        // 27.5 = 12.5 + 7.5 × 2, so multiplication binds before addition; compareTo ignores the
        // scale of the result.
        assertEquals(0, new BigDecimal("27.5").compareTo(new BigDecimal(state.toString())));
        // a digit after the result starts a new amount
        press("4");
        assertEquals("4", state.toString());
    }

    @Test
    public void divisionRoundsToCents() {
        press("10÷3");
        assertEquals(new BigDecimal("3.33"), state.evaluateExpression());
    }

    @Test
    public void malformedKeysAreRefused() {
        assertFalse(press("+"));
        assertEquals("", state.toString());
        press("0");
        // After a lone 0 a second 0 is refused, and after 0.5 a second point is refused, leaving
        // 0.5.
        assertFalse(press("0"));
        press(".5");
        assertFalse(press("."));
        assertEquals("0.5", state.toString());
        press("+");
        assertFalse(state.isValid());
    }
}
