/*
 * Maps each kind of calculator key to the CalculatorState operation it triggers. Callers pass the
 * state, the current selection and the key's character. Each constant forwards these to its action
 * and returns that operation's boolean result.
 */
package com.telbelia.mpos.calculator;

enum ButtonType {
    NUMBER(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            // Turns a digit character into its value, for example '7' - '0' = 7; the character is
            // expected to be '0' to '9'.
            int num = c - '0';
            return calculatorState.insertDigit(num, selectionCursors);
        }
    }),
    /**
     * Deletion uses the selection to decide what to remove and ignores the character.
     */
    DEL(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            return calculatorState.deleteAt(selectionCursors);
        }
    }),
    /**
     * Ignores both the selection and the character and clears the whole state.
     */
    CE(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            return calculatorState.clear();
        }
    }),
    /**
     * Inserts the operator as its own character, for example '+' taken from the button label.
     */
    OPERATOR(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            return calculatorState.insertChar(c, selectionCursors);
        }
    }),
    DECIMAL_POINT(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            return calculatorState.insertDecimalPoint(selectionCursors);
        }
    }),
    /**
     * On an empty state, returns false without calling evaluate.
     */
    EQUALS(new ButtonAction() {
        @Override
        public boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
            return !calculatorState.isEmpty() && calculatorState.evaluate();
        }
    });

    private final ButtonAction buttonAction;

    ButtonType(ButtonAction buttonAction) {
        this.buttonAction = buttonAction;
    }

    boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c) {
        return buttonAction.apply(calculatorState, selectionCursors, c);
    }

    private interface ButtonAction {

        boolean apply(CalculatorState calculatorState, SelectionCursors selectionCursors, char c);
    }

}
