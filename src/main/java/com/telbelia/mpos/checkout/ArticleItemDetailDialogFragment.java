/*
 * Shows one goods item in a dialog where the user changes its basket quantity, either with plus
 * and minus buttons or by typing a decimal amount. newInstance stores the item in the arguments,
 * and onCreateDialog calls buildDialog, which reads it back, derives the allowed decimal places,
 * inflates and binds the layout, and fills in the item details. The host activity, cast to
 * CheckoutView in onAttach, supplies the image cache and receives every quantity change. The
 * fragment listens to the checkout model from onStart to onStop, and onStop also commits whatever
 * amount is left in the field. Model updates are written into the field in a posted runnable while
 * suppressInput is set, so the field's own change callbacks are not sent back as new commits.
 */
package com.telbelia.mpos.checkout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.inventory.ImageCache;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import securetrading.mpos.trust.R;

public class ArticleItemDetailDialogFragment extends AppCompatDialogFragment
        implements ModelListener<CheckoutModel>, DecimalInputEditText.OnAmountChangedListener {

    /**
     * newInstance stores the item under this key, and buildDialog reads it back with the same key.
     */
    private static String TAG_ARTICLE_ITEM = "article_item";

    @BindView(R.id.goods_item_image)
    ImageView imageView;

    @BindView(R.id.goods_item_name)
    TextView nameTextView;

    @BindView(R.id.goods_item_price)
    TextView priceTextView;

    @BindView(R.id.measurement_text_view)
    TextView measurementTextView;

    @BindView(R.id.measurement_text_view2)
    TextView measurementTextView2;

    @BindView(R.id.article_count)
    NonFullscreenEditText articleCount;

    /**
     * Set in onAttach and cleared in onDetach; onAttach throws ClassCastException if the host
     * context is not a CheckoutView.
     */
    private CheckoutView callbacks;
    private GoodsItem item;
    /**
     * Set in buildDialog from the item's measurement unit, or 0 when there is none; both the field
     * format and commitScaled use it.
     */
    private int decimalPlaces;
    /**
     * Stays true from setAmountDeferred until its posted runnable has run, and onAmountChanged
     * ignores edits during that time.
     */
    private boolean suppressInput;

    public static ArticleItemDetailDialogFragment newInstance(GoodsItem item) {
        ArticleItemDetailDialogFragment fragment = new ArticleItemDetailDialogFragment();
        Bundle args = new Bundle();

        args.putParcelable(TAG_ARTICLE_ITEM, item);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * There are three cases: a null path runs the updater with a null bitmap, a cache hit sets the
     * cached bitmap at once, and a cache miss starts the loader on AsyncTask's background executor
     * and returns without touching the image view now.
     */
    private void loadImage(String imagePath) {
        Runnable bitmapUpdater;
        if (imagePath == null) {
            bitmapUpdater = CheckoutViewUtils.createBitmapUpdater(null, imageView);
        } else {
            ImageCache cache = callbacks.getImageCache();
            Bitmap imageMap = cache.getBitmap(imagePath);
            if (imageMap == null) {
                Runnable loader = CheckoutViewUtils.createImageLoader(imagePath, imageView, cache);
                AsyncTask.execute(loader);
                return;
            }
            bitmapUpdater = CheckoutViewUtils.createBitmapUpdater(imageMap, imageView);
        }
        bitmapUpdater.run();
    }

    private void bindItem(GoodsItem item) {
        loadImage(item.getImagePath());
        nameTextView.setText(item.getTextNormalized());
        // The price is always formatted with 2 decimal places, whatever decimalPlaces the
        // measurement unit gives the count.
        priceTextView.setText(DisplayFormatter.formatPriceWithCurrencyCode(item.getPrice(), 2, item.getCurrency(), getActivity()));
        measurementTextView.setText(item.getMeasurementUnit().getLongText());
        measurementTextView2.setText(item.getMeasurementUnit().getShortText());
        imageView.requestFocus();
    }

    /**
     * A zero change is dropped, so the host gets no call for a change that does nothing.
     */
    private void changeCount(BigDecimal change) {
        if (BigDecimal.ZERO.compareTo(change) == 0) {
            return;
        }
        callbacks.changeArticleQuantity(item, change);
    }

    @OnClick(R.id.btn_plus)
    void onPlus() {
        changeCount(BigDecimal.ONE);
    }

    @OnClick(R.id.btn_minus)
    void onMinus() {
        changeCount(BigDecimal.ONE.negate());
    }

    /**
     * The field is updated in a runnable posted to its message queue, not immediately. The caret
     * position is read before the text is replaced and then restored, clamped to the new length: a
     * caret at 4 with new text "2" ends at 1.
     */
    private void setAmountDeferred(final BigDecimal amount) {
        suppressInput = true;
        articleCount.post(new Runnable() {
            @Override
            public void run() {
                int start = articleCount.getSelectionStart();

                // Leave an empty field empty when the amount is zero.
                if (articleCount.getText().length() > 0 || amount.compareTo(BigDecimal.valueOf(0)) != 0) {
                    articleCount.setAmount(amount);
                    articleCount.setSelection(Math.min(start, articleCount.getText().length()));
                }
                // The flag is cleared only after setAmount, so the amount callback that setAmount
                // fires is still ignored.
                suppressInput = false;
            }
        });
    }

    /**
     * Rounds HALF_UP to the unit's decimal places before committing: with 2 places 1.235 becomes
     * 1.24, and with 0 places 2.5 becomes 3.
     */
    private void commitScaled(BigDecimal value) {
        commitAmount(value.setScale(decimalPlaces, RoundingMode.HALF_UP));
    }

    private void commitAmount(BigDecimal amount) {
        callbacks.setArticleQuantity(item, amount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (CheckoutView) context;
    }

    @Override
    public void onChanged(CheckoutModel model) {
        // The tag marks that the field is already set up. The first onChanged sets its format,
        // validator and amount listener, and later calls only update the amount, so the fragment
        // is never added as a listener twice.
        if (articleCount.getTag() == null) {
            boolean isAttached = model.isAttached(item);
            // The model's isAttached result decides both whether negative amounts can be typed and
            // how BasketLengthFilter validates the input.
            articleCount.applyFormat(decimalPlaces, isAttached);
            articleCount.setValidator(new BasketLengthFilter(isAttached));
            articleCount.addAmountListener(this);
            articleCount.setTag(ArticleItemDetailDialogFragment.class);
        }
        setAmountDeferred(model.getQuantity(item));
    }

    @Override
    public void onAmountChanged(BigDecimal value) {
        if (suppressInput) {
            return;
        }
        if (value == null) {
            // An empty field reports null, and that is committed as a quantity of zero.
            commitAmount(BigDecimal.ZERO);
        } else {
            commitScaled(value);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the soft keyboard hidden when the dialog window opens and lets the window
            // resize when the keyboard does appear.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Registered here and removed in onStop. The two calls must stay paired.
        callbacks.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Commits the field's current value by the same rule as onAmountChanged, so a typed amount
        // is saved even if no amount callback committed it, and then stops listening to the model.
        BigDecimal amount = articleCount.getAmount();
        if (amount == null) {
            commitAmount(BigDecimal.ZERO);
        } else {
            commitScaled(amount);
        }
        callbacks.removeListener(this);
    }

    public AppCompatDialog buildDialog(Bundle savedInstanceState) {
        this.item = getArguments().getParcelable(TAG_ARTICLE_ITEM);

        // Fails at once with a message when the arguments hold no item, because every later step
        // reads it.
        if (item == null) {
            throw new NullPointerException("No item specified in the arguments");
        }

        MeasurementUnitItem measurementUnit = item.getMeasurementUnit();
        decimalPlaces = measurementUnit == null ? 0 : measurementUnit.getDecimalPlaces();

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button has no listener of its own, so pressing it only closes the dialog through
        // AlertDialog's default handling.
        builder.setPositiveButton(R.string.ok, null);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.article_item_detail, null);
        // Binding must come before bindItem, because bindItem writes into the bound view fields.
        ButterKnife.bind(this, view);
        bindItem(item);
        builder.setView(view);
        // Create the AlertDialog object and return it

        return builder.create();
    }

    /**
     * A DecimalInputEditText that asks the input method for no extract UI, so typing does not
     * switch to a full-screen editor, for example in landscape.
     */
    public static class NonFullscreenEditText extends DecimalInputEditText {
        public NonFullscreenEditText(Context context) {
            super(context);
        }

        public NonFullscreenEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public NonFullscreenEditText(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        private void applyFormat(final int toDecimalPlaces, boolean isPartialAmountAllowed) {
            // The format is cloned, so setting the maximum fraction digits changes only this
            // field's copy and not the instance DisplayFormatter returned.
            final DecimalFormat format = (DecimalFormat) DisplayFormatter.getAmountFormatWithDigits(toDecimalPlaces).clone();
            format.setMaximumFractionDigits(toDecimalPlaces);

            setNumberFormat(format);
            setGravity(Gravity.END);
            // Negative amounts can be typed only when isPartialAmountAllowed is true, which
            // onChanged takes from the model's isAttached.
            setAllowNegatives(isPartialAmountAllowed);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
            return inputConnection;
        }
    }
}
