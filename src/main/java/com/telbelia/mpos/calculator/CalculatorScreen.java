/*
 * Lists the actions the calculator views call on their host, which also lets them observe the
 * CalculatorViewModel for changes.
 */
package com.telbelia.mpos.calculator;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.sdk.mpos.XPayCurrency;

interface CalculatorScreen extends ModelObservable<CalculatorViewModel> {

    void pressButton(ButtonType type, String currentExpression, SelectionCursors selection, char operator);

    void selectCurrency(XPayCurrency currency);

    void calculate();

}
