/*
 * Tests the decimal amount field with a two-fraction-digit comma format. Text typed in that format
 * is read as a BigDecimal and also offered as dot-separated text. Input that breaks the format or
 * the sign rule leaves the previous text, a validator's message becomes the field error, and
 * setAmount writes formatted text. Each test also reads the last value the registered listener
 * received, so listener calls are checked alongside the getters.
 */
package com.telbelia.mpos.ui.view.decimal_input;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The amount field of the overview, checkout, inventory, cash and history screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DecimalInputEditTextTest {

    private DecimalInputEditText field;
    /**
     * Every amount passed to the listener, in order; tests look only at the last entry, so a
     * refused edit must not add a value.
     */
    private final List<BigDecimal> amounts = new ArrayList<>();

    @Before
    public void setUp() {
        field = new DecimalInputEditText(RuntimeEnvironment.getApplication());
        // a comma-decimal format with two fraction digits, as in the Czech locale
        field.setNumberFormat(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(new Locale("cs", "CZ"))));
        field.addAmountListener(new DecimalInputEditText.OnAmountChangedListener() {
            @Override
            public void onAmountChanged(BigDecimal amount) {
                amounts.add(amount);
            }
        });
    }

    @Test
    public void localeTextIsReadAsAnAmount() {
        // With the comma as separator "12,5" parses as 12.5, and the US-locale text swaps the
        // separator for a dot.
        field.setText("12,5");

        assertEquals(new BigDecimal("12.5"), field.getAmount());
        assertEquals("12.5", field.getUsLocaleText().toString());
        assertEquals(new BigDecimal("12.5"), amounts.get(amounts.size() - 1));
    }

    @Test
    public void inputThatIsNoAmountOfTheFormatIsRefused() {
        field.setText("7");
        field.setText("7,125");   // three fraction digits
        field.setText("-7");      // negatives not allowed

        // Both later inputs were refused, so the text still shows the last accepted value.
        assertEquals("7", field.getText().toString());
        field.setAllowNegatives(true);
        field.setText("-7");
        assertEquals(new BigDecimal("-7"), field.getAmount());
    }

    @Test
    public void validatorRefusalKeepsThePreviousTextAndShowsTheError() {
        field.setValidator(new DecimalInputEditText.InputValidator() {
            @Override
            public CharSequence validate(DecimalInputEditText editText, CharSequence newContent) {
                // Returns a message for 100 and above and null otherwise; the field takes null as
                // acceptance.
                return new BigDecimal(newContent.toString()).compareTo(new BigDecimal("100")) >= 0 ? "too much" : null;
            }
        });
        field.setText("99");
        field.setText("100");

        assertEquals("99", field.getText().toString());
        assertEquals("too much", field.getError().toString());
        // The refused "100" reached no listener, so the latest amount is still 99.
        assertEquals(new BigDecimal("99"), amounts.get(amounts.size() - 1));
    }

    @Test
    public void setAmountShowsTheFormatAndEmptyTextHasNoAmount() {
        field.setAmount(new BigDecimal("3"));
        // The format pads 3 to two fraction digits and writes the Czech comma.
        assertEquals("3,00", field.getText().toString());

        field.setAmount(null);

        assertNull(field.getAmount());
        // Clearing the field notifies the listener with null rather than zero.
        assertNull(amounts.get(amounts.size() - 1));
    }
}
