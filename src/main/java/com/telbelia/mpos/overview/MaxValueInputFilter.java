/*
 * Flags decimal input that reaches maxValue: validate returns a formatted "max value reached"
 * message for such input, and null otherwise. The message shows the largest value still allowed at
 * the given precision.
 */
package com.telbelia.mpos.overview;

import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

class MaxValueInputFilter implements DecimalInputEditText.InputValidator {

  private final StringFormatter formatter;
  private final BigDecimal maxValue;
  private final String maxValueText;

  MaxValueInputFilter(StringFormatter formatter, BigDecimal maxValue, int precision) {
    this.formatter = formatter;
    this.maxValue = maxValue;
    double pow = Math.pow(10, precision);
    // One step at the given precision, for example 0.01 for precision 2, so maxValue 100 is shown
    // as 99.99; precision 0 gives a step of 1 and 99.
    BigDecimal increase = precision == 0 ? BigDecimal.ONE : BigDecimal.valueOf(1d / pow);
    BigDecimal maxAllowedValue = maxValue.subtract(increase);
    maxValueText = DisplayFormatter.formatAmountWithDigits(maxAllowedValue, precision);
  }

  @Override
  public CharSequence validate(DecimalInputEditText editText, CharSequence inputValueString) {
    // The input must be parseable as a BigDecimal.
    BigDecimal inputValue = new BigDecimal(inputValueString.toString());
    // The comparison includes equality, so maxValue itself is already rejected.
    if (inputValue.compareTo(maxValue) >= 0) {
      return formatter.formatString(R.string.max_value_reached, maxValueText);
    }
    return null;
  }
}
