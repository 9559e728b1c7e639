/*
 * Keypad-and-display view of the calculator. It inflates the keypad layout, fills the currency
 * spinner from the profile and styles the key buttons. Every key tap becomes a pressButton call on
 * the hosting CalculatorScreen, carrying the key type, the current text, the cursor positions and
 * a character. Model changes come back through onChanged, which only syncs the spinner, while the
 * AmountEditText registers separately for the text. Outside the layout editor, the host context
 * must implement CalculatorScreen.
 */
package com.telbelia.mpos.calculator;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;

import securetrading.mpos.trust.R;

public class CalculatorView extends LinearLayout implements ModelListener<CalculatorViewModel> {

    /**
     * Null only in the layout editor; every click handler assumes it is set.
     */
    private final CalculatorScreen listener;

    @BindView(R.id.edit_text_amount)
    AmountEditText amountText;

    @BindView(R.id.currency_spinner)
    Spinner currencySpinner;

    private ArrayAdapter<CharSequence> currencyAdapter;
    private final Typeface thinTypeface;
    private final Typeface lightTypeface;

    /**
     * Text size shared by all keypad buttons: it stays 0 until the first button with a nonzero
     * height sets it, and is then reused for the rest.
     */
    private float keypadTextSize;

    public CalculatorView(Context context) {
        this(context, null);
    }

    public CalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true places the layout's children directly under this view,
        // so ButterKnife can bind against this.
        inflater.inflate(R.layout.view_calculator, this, true);
        ButterKnife.bind(this, this);
        thinTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Thin.ttf");
        lightTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
        setupCurrencies();
        setupAmountInput();

        final ViewGroup keypadLayout = findViewById(R.id.keypad_layout);
        // Styles the keypad after the first layout pass, when button heights are known, and then
        // removes itself so it does not run on every layout.
        keypadLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                styleKeypad(CalculatorView.this);
                // Below API 16 the listener is removed through the older method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    keypadLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    keypadLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // In the layout editor the context is not a CalculatorScreen, so no listener is
        // registered.
        if (!isInEditMode()) {
            listener = (CalculatorScreen) context;
            listener.addListener(this);
        } else {
            listener = null;
        }
    }

    /**
     * Returns the size to use for the remaining buttons. A size of 0 or less means none has been
     * chosen yet, so it takes the smaller of the current text size and 70% of the button height.
     * For example, a 100 px button with 48 px text gets min(48, 70) = 48, and a 50 px button gets
     * 35. A button not yet laid out (height 0) is left untouched and the size stays unchosen.
     */
    private float fitText(TextView button, float textSize) {
        if (textSize <= 0) {
            float currentTextSize = button.getTextSize();
            int height = button.getHeight();
            if (height == 0) {
                return textSize;
            }
            float percentageFix = 0.7f;
            textSize = Math.min(currentTextSize, height * percentageFix);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Sets the text again as spannable and requests layout so the button remeasures with the
        // new size.
        button.setText(button.getText(), TextView.BufferType.SPANNABLE);
        button.requestLayout();
        return textSize;
    }

    /**
     * Key characters come from the button labels, so a key must be a TextView with non-empty text;
     * otherwise this throws with the view's id and resource name.
     */
    private String textOf(View view) {
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(
                    "Cannot get text from view " + view + " [id=" + view.getId() + ", " + getContext().getResources().getResourceEntryName(view.getId())
                            + "] because it is ot TextView");
        }
        CharSequence text = ((TextView) view).getText();
        if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException(
                    "Cannot get text from view " + view + " [id=" + view.getId() + ", " + getContext().getResources().getResourceEntryName(view.getId())
                            + "] because its text is null or empty");
        }
        return text.toString();
    }

    private void setupCurrencies() {
        if(isInEditMode()){
            // The layout editor preview uses a fixed one-item list in place of the profile's
            // currencies.
            currencyAdapter = new ArrayAdapter<>(getContext(), R.layout.currency_spinner, new CharSequence[] {"CZK"});
        } else {
            // Spinner positions follow the profile's currency names, and onCurrencySelected relies
            // on them lining up index by index with getCurrencyCodes.
            currencyAdapter = new ArrayAdapter<>(getContext(), R.layout.currency_spinner, SmartPosApp.getProfile().getCurrencyNames());
            currencySpinner.setAdapter(currencyAdapter);
        }
    }

    /**
     * Walks the view tree recursively. Every Button except CE gets the thin font and the shared
     * size, and the first button that computes a size fixes keypadTextSize for all the others.
     */
    private void styleKeypad(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ViewGroup) {
                styleKeypad((ViewGroup) child);
            } else if (child instanceof Button && child.getId() != R.id.btn_ce) {
                Button button = (Button) child;
                button.setTypeface(thinTypeface);
                keypadTextSize = fitText(button, keypadTextSize);
            }
        }
    }

    private void setupAmountInput() {
        // Sets the input type without changing the key listener, and makes the text selectable so
        // the cursor can be placed by touch.
        amountText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        amountText.setTextIsSelectable(true);
        amountText.setTypeface(lightTypeface);
        amountText.setText("");
        // Starts empty with the cursor at position 0, until the model pushes its first expression.
        amountText.setSelection(0);
    }

    @Override
    public void onChanged(CalculatorViewModel model) {
        XPayCurrency currency = model.getCurrency();
        if (currency != null) {
            // Finds the currency by its name in the adapter; the spinner only moves when the model
            // has a currency.
            int index = currencyAdapter.getPosition(currency.name());
            currencySpinner.setSelection(index);
        }
    }

    @OnLongClick(R.id.edit_text_amount)
    public boolean onAmountLongClick() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(amountText.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * position indexes both the spinner and the profile's currency codes. Each code is parsed as
     * an integer currency value, so a code "123" gives fromValue(123).
     */
    public void onCurrencySelected(AdapterView<?> parent, View view, int position, long id) {
        XPayCurrency selectedCurrency = XPayCurrency
                .fromValue(Integer.parseInt(SmartPosApp.getProfile().getCurrencyCodes()[position].toString()));
        listener.selectCurrency(selectedCurrency);
    }

    @OnClick(R.id.btn_decimal_point)
    public void onDecimalPointClicked(View view) {
        // Each handler passes the text and cursor positions as they are at the moment of the tap,
        // so the host works on the current expression.
        listener.pressButton(ButtonType.DECIMAL_POINT, amountText.getText().toString(), amountText.getCursors(), '.');
    }

    @OnClick(R.id.btn_equal)
    public void onEqualsClicked(View view) {
        listener.pressButton(ButtonType.EQUALS, amountText.getText().toString(), amountText.getCursors(), '=');
    }

    @OnClick(R.id.btn_ce)
    public void onEraseAllClicked(View view) {
        // CE and DEL have no character of their own, so (char) 0 is passed.
        listener.pressButton(ButtonType.CE, amountText.getText().toString(), amountText.getCursors(), (char) 0);
    }

    @OnClick(R.id.img_arrow_del)
    public void onEraseOneClicked(View view) {
        listener.pressButton(ButtonType.DEL, amountText.getText().toString(), amountText.getCursors(), (char) 0);
    }

    @OnClick({R.id.btn_number_0, R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4, R.id.btn_number_5, R.id.btn_number_6, R.id.btn_number_7, R.id.btn_number_8, R.id.btn_number_9})
    public void onNumberClicked(View view) {
        String buttonText = textOf(view);
        // The digit is the first character of the button label, so number buttons must be labelled
        // '0' to '9'.
        listener.pressButton(ButtonType.NUMBER, amountText.getText().toString(), amountText.getCursors(), buttonText.charAt(0));
    }

    @OnClick({R.id.btn_plus, R.id.btn_minus, R.id.btn_multiply, R.id.btn_divide})
    public void onOperatorClicked(View view) {
        String operatorText = textOf(view);
        // The operator sent is the first character of the button label.
        listener.pressButton(ButtonType.OPERATOR, amountText.getText().toString(), amountText.getCursors(), operatorText.charAt(0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Restyles on every size change; once keypadTextSize is set it is reapplied, not
        // recomputed.
        styleKeypad(this);
    }
}
