/*
 * Applies each key press to the expression text and cursor. Every edit takes the text with any
 * selection removed and finds the run of digits and points around the cursor. It checks that run
 * against InputRules, then inserts the new text and moves the cursor through setText. Evaluation
 * uses EvalEx with an added ÷ operator and can replace the text with its result, after which the
 * next digit starts a new expression.
 */
package com.telbelia.mpos.calculator;

import android.os.Parcel;
import android.os.Parcelable;

import com.udojava.evalex.Expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Editable calculator expression together with its cursor selection.
 */
class CalculatorState implements Parcelable {

    public static final Creator<CalculatorState> CREATOR = new Creator<CalculatorState>() {
        @Override
        public CalculatorState createFromParcel(Parcel in) {
            return new CalculatorState(in);
        }

        @Override
        public CalculatorState[] newArray(int size) {
            return new CalculatorState[size];
        }
    };
    /**
     * Set after evaluate succeeds, so that the next insertDigit clears the text instead of
     * appending to the result.
     */
    private boolean resultShown = false;
    private String expression = "";
    private SelectionCursors selection = new SelectionCursors(0, 0);

    CalculatorState() {
    }

    private CalculatorState(Parcel in) {
        // Reads the fields in the order writeToParcel writes them: flag byte, then text, then
        // selection.
        resultShown = in.readByte() != 0;
        expression = in.readString();
        selection = in.readParcelable(SelectionCursors.class.getClassLoader());
    }

    /**
     * Returns the whole run of digits and points touching index. For "12+345" at 4 it joins "3"
     * from the left with "45" from the right to give "345".
     */
    private String numberAround(String s, int index) {
        StringBuilder sb = new StringBuilder();
        prependNumberChars(s, sb, index - 1);
        appendNumberChars(s, sb, index);
        return sb.toString();
    }

    /**
     * The index is clamped to the text. s goes in through its string form, so an int digit 7
     * becomes "7" and not a char code.
     */
    private String insertAt(String expression, Object s, int index) {
        index = Math.max(Math.min(index, expression.length()), 0);
        return new StringBuilder(expression).insert(index, s).toString();
    }

    /**
     * On success the text becomes the plain result and the cursor sits at its end, because setText
     * clamps length plus one back to length. Any failure becomes a NumberFormatException, or a
     * null return when throwOnSyntaxError is false.
     */
    private BigDecimal evaluateResult(boolean throwOnSyntaxError, boolean resultShownOnSuccess) {
        try {
            BigDecimal evaluationResult = evaluateExpression();
            String resultValue = evaluationResult.toPlainString();
            setText(resultValue, new SelectionCursors(resultValue.length(), resultValue.length()), true);
            resultShown = resultShownOnSuccess;
            return evaluationResult;
        } catch (Exception e) {
            if (throwOnSyntaxError) {
                throw new NumberFormatException(e.getMessage());
            }
        }
        return null;
    }

    private void setText(String s, SelectionCursors selection, boolean grow) {
        // When text grows, the cursor goes one past selectionStart, just after the inserted char.
        // Otherwise it goes to selectionStart for a selection, or one before cursorStart. Both are
        // clamped to the text: inserting at 2 gives 3, and a result of length 4 gives 4.
        int newPosition = grow ? selection.getSelectionStart() + 1
                : selection.hasSelection() ? selection.getSelectionStart() : selection.getSelectionEnd() - 1;
        newPosition = Math.max(0, newPosition);
        newPosition = Math.min(newPosition, s.length());
        expression = s;
        this.selection = new SelectionCursors(newPosition, newPosition);
    }

    private void prependNumberChars(String s, StringBuilder prependTo, int index) {
        // Walks left from index while the chars are digits or points, putting each one at the
        // front so the run keeps its order.
        for (int i = index; i >= 0; i--) {
            char c = s.charAt(Math.min(i, s.length() - 1));
            if (isNumberChar(c)) {
                prependTo.insert(0, c);
            } else {
                return;
            }
        }
    }

    private boolean isNumberChar(char c) {
        return Character.isDigit(c) || '.' == c;
    }

    private void appendNumberChars(String s, StringBuilder appendTo, int index) {
        for (int i = index; i < s.length(); i++) {
            char c = s.charAt(Math.max(Math.min(i, s.length() - 1), 0));
            if (isNumberChar(c)) {
                appendTo.append(c);
            } else {
                return;
            }
        }
    }

    /**
     * Without a selection this drops the char before the cursor, so "123" with the cursor at 2
     * gives "13", and a cursor at 0 removes nothing. With a selection, the selected range is
     * removed.
     */
    private String textWithSelectionRemoved(SelectionCursors selection) {
        String currentText = expression;
        int pos;
        if (!selection.hasSelection()) {
            pos = Math.max(selection.getSelectionStart() - 1, 0);
        } else {
            pos = selection.getSelectionStart();
        }
        StringBuilder sb = new StringBuilder();
        sb.append(currentText.substring(0, Math.min(pos, currentText.length())));
        sb.append(currentText.substring(Math.min(selection.getSelectionEnd(), currentText.length())));
        return sb.toString();
    }

    private String textAfterEdit(SelectionCursors selection) {
        // A plain cursor leaves the text unchanged here; only a selection is replaced by the edit.
        return selection.hasSelection() ? textWithSelectionRemoved(selection) : expression;
    }

    private String textBeforeCursor(SelectionCursors selection) {
        return numberAround(textAfterEdit(selection), selection.getSelectionStart());
    }

    /**
     * Counts only the digits and points just left of the first cursor value, so "12+5" with the
     * cursor at 2 gives 2.
     */
    private int numberLengthBeforeCursor(SelectionCursors selection) {
        int[] cursors = selection.toArray();
        String afterEdit = textAfterEdit(selection);
        StringBuilder sb = new StringBuilder();
        prependNumberChars(afterEdit, sb, cursors[0] - 1);
        return sb.length();
    }

    /**
     * Replaces the text only; selection and resultShown keep their values.
     */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Returns whether anything changed, so clearing text that is already empty reports no update.
     */
    boolean clear() {
        if (expression.isEmpty()) {
            return false;
        }
        expression = "";
        selection = new SelectionCursors(0, 0);
        return true;
    }

    boolean insertChar(char operator, SelectionCursors selectionModel) {
        if (expression.isEmpty()) {
            return false;
        }
        // An operator needs a digit before the cursor, and inside a number it needs digits on both
        // sides. So "12" with the cursor at 2 becomes "12+" with the cursor at 3, but "12."
        // accepts no operator.
        if (!InputRules.isDigitBoundary(textBeforeCursor(selectionModel), numberLengthBeforeCursor(selectionModel))) {
            return false;
        }
        String updatedExpression = insertAt(textAfterEdit(selectionModel), operator, selectionModel.getSelectionStart());
        setText(updatedExpression, selectionModel, true);
        resultShown = false;
        return true;
    }

    boolean insertDigit(int digit, SelectionCursors selection) {
        // After a result, the digit starts a new expression at the cleared cursor 0 instead of at
        // the caller's selection.
        if (resultShown) {
            clear();
            selection = this.selection;
            resultShown = false;
        }
        String text = textBeforeCursor(selection);
        int length = numberLengthBeforeCursor(selection);
        // A leading zero may not be followed by another zero. With "0" before the cursor, digit 0
        // is rejected but 5 is accepted.
        final boolean canInsertDigit = InputRules.canInsertDigit(digit, text, length);
        if (canInsertDigit) {
            String updatedExpression = insertAt(textAfterEdit(selection), digit, selection.getSelectionStart());
            setText(updatedExpression, selection, true);
            return true;
        }
        return false;
    }

    boolean insertDecimalPoint(SelectionCursors selectionModel) {
        // Empty text first becomes "0", and the state's new cursor replaces the caller's, so a
        // point press from cursor 0 gives "0.".
        if (expression.isEmpty()) {
            setText("0", selectionModel, true);
            selectionModel = selection;
        }
        String number = textBeforeCursor(selectionModel);
        // Refused when no number char lies left of the cursor or the number already has a point,
        // as with "1.5".
        if (!InputRules.canAddDecimalPoint(numberLengthBeforeCursor(selectionModel), number)) {
            return false;
        }
        final String updatedExpression = insertAt(textAfterEdit(selectionModel), ".", selectionModel.getSelectionStart());
        setText(updatedExpression, selectionModel, true);
        resultShown = false;
        return true;
    }

    /**
     * Division by zero throws an ArithmeticException, which is a RuntimeException, so it counts as
     * invalid here.
     */
    public boolean isValid() {
        try {
            evaluateExpression();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean deleteAt(SelectionCursors selectionModel) {
        // Empty text, or an unset cursor with no selection, deletes nothing. Deleting in "123" at
        // cursor 2 gives "13" with the cursor at 1, because setText moves it one to the left.
        if (InputRules.canInsertAt(expression, selectionModel)) {
            String updatedExpression = textWithSelectionRemoved(selectionModel);
            setText(updatedExpression, selectionModel, false);
            resultShown = false;
            return true;
        }
        return false;
    }

    BigDecimal evaluateExpression() throws RuntimeException {
        // MathContext precision 0 means unlimited, so sums and products are not rounded.
        final Expression e = new Expression(expression).setPrecision(0);
        // '÷' divides, rounding half up to two decimals
        e.addOperator(e.new Operator("÷", 30, true) {
            @Override
            public BigDecimal eval(BigDecimal v1, BigDecimal v2) {
                // For example, 2÷3 gives 0.67 and 1÷8 gives 0.13.
                return v1.divide(v2, 2, RoundingMode.HALF_UP);
            }
        });
        return e.eval();
    }

    public boolean evaluate() {
        // Always returns true when it returns at all; a bad expression throws a
        // NumberFormatException instead.
        evaluateResult(true, true);
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    SelectionCursors getSelection() {
        return selection;
    }

    boolean isEmpty() {
        return expression.isEmpty();
    }

    @Override
    public String toString() {
        return expression;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (resultShown ? 1 : 0));
        dest.writeString(expression);
        dest.writeParcelable(selection, flags);
    }

    /**
     * Pure checks on the number around the cursor; none of them change the state.
     */
    private static class InputRules {

        static boolean canAddDecimalPoint(int numberAfterEditLength, String textBeforeCursor) {
            return numberAfterEditLength > 0 && !textBeforeCursor.contains(".");
        }

        static boolean canInsertDigit(int digitToAdd, String textBeforeCursor, int length) {
            if (textBeforeCursor.isEmpty()) {
                return true;
            }
            char firstNumberChar = textBeforeCursor.charAt(0);
            final boolean updateFollowingZero = firstNumberChar == '0' && digitToAdd == 0;
            return !updateFollowingZero || length > 1;
        }

        /**
         * Receives the number around the cursor and how many of its chars lie left of the cursor.
         * With "12.5" and 2 before the cursor, '2' is followed by '.', so the result is false.
         */
        static boolean isDigitBoundary(String textAfterEdit, int lengthOfNumberPreceedingEdit) {
            int expressionLength = textAfterEdit.length();
            if (expressionLength == 0) {
                return false;
            }
            if (lengthOfNumberPreceedingEdit == 0) {
                return false;
            }
            if (lengthOfNumberPreceedingEdit >= textAfterEdit.length()) {
                char last = textAfterEdit.charAt(textAfterEdit.length() - 1);
                return Character.isDigit(last);
            }
            char before = textAfterEdit.charAt(lengthOfNumberPreceedingEdit - 1);
            char after = textAfterEdit.charAt(lengthOfNumberPreceedingEdit);
            return Character.isDigit(before) && Character.isDigit(after);
        }

        /**
         * True for any non-empty text that has a selection or a set cursor.
         */
        static boolean canInsertAt(String editText, SelectionCursors selection) {
            if (editText.isEmpty()) {
                return false;
            }
            if (selection.hasSelection()) {
                return true;
            }
            if (!selection.isUnset()) {
                return true;
            }
            return false;
        }

    }

}
