/*
 * Wires the item-editing fragment to its inflated layout and later unwires it. The constructor
 * looks up each required view by id and assigns it to a field on the fragment. Where the fragment
 * has a handler method, the constructor also attaches a text watcher, a click listener or a
 * spinner selection listener that forwards the event to that handler. Every view that got a
 * listener is also kept in a private field here, so that unbind can detach exactly those
 * listeners. Unbind may run only once after construction; it first nulls the fragment's view
 * fields and then strips every listener.
 */
package com.telbelia.mpos.inventory;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;

import securetrading.mpos.trust.R;

public class NewInventoryItemFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled in. Unbind sets it to null, which is how a second unbind call is
   * detected.
   */
  private NewInventoryItemFragment target;

  /**
   * Each view is stored with its watcher because removeTextChangedListener needs the very instance
   * that was added, not a new one.
   */
  private View nameView;
  private TextWatcher nameTextWatcher;
  private View barcodeView;
  private TextWatcher barcodeTextWatcher;
  private View articleNumberView;
  private TextWatcher articleNumberTextWatcher;
  /**
   * These views are held only so unbind can clear their listeners. Some of them, such as the
   * group-delete, scan and search buttons, have no field of their own on the fragment.
   */
  private View pictureView;
  private View currencySpinnerView;
  private View measurementSpinnerView;
  private View articleGroupView;
  private View attachedArticleView;
  private View attachedArticleRemoveView;
  private View vatSpinnerView;
  private View saveView;
  private View articleGroupDeleteView;
  private View scanBarcodeView;
  private View attachedArticleSearchView;

  /**
   * source is the root of the inflated layout. The anonymous listeners capture target, which is
   * why it is final. They keep calling into the fragment until unbind removes them.
   */
  public NewInventoryItemFragment_ViewBinding(final NewInventoryItemFragment target, View source) {
    this.target = target;

    View view;
    // Fields without a handler are found and cast in one step. Fields with a handler use
    // findRequiredView followed by castView, so the same raw view can also receive a listener.
    target.changeCurrencyWarning = Utils.findRequiredViewAsType(source, R.id.change_currency_warning, "field 'changeCurrencyWarning'", TextView.class);
    view = Utils.findRequiredView(source, R.id.goods_item_name, "field 'nameEditText' and method 'onNameChanged'");
    target.nameEditText = Utils.castView(view, R.id.goods_item_name, "field 'nameEditText'", EditText.class);
    nameView = view;
    // Only afterTextChanged forwards anything, and it passes the whole current Editable. For
    // example, typing a third letter hands onNameChanged the full three-letter text, not just the
    // new character. The other two callbacks do nothing.
    nameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onNameChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(nameTextWatcher);
    // The price field is bound without any watcher, so price edits reach the fragment only when it
    // reads the field itself.
    target.priceEditText = Utils.findRequiredViewAsType(source, R.id.goods_item_price, "field 'priceEditText'", AmountEditText.class);
    view = Utils.findRequiredView(source, R.id.goods_item_barcode, "field 'barcodeEditText' and method 'onEanChanged'");
    target.barcodeEditText = Utils.castView(view, R.id.goods_item_barcode, "field 'barcodeEditText'", EditText.class);
    barcodeView = view;
    // Same pattern as the name field: each completed edit sends the full barcode text to
    // onEanChanged.
    barcodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onEanChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(barcodeTextWatcher);
    view = Utils.findRequiredView(source, R.id.article_number_edittext, "field 'anrEditText' and method 'onAnrChanged'");
    target.anrEditText = Utils.castView(view, R.id.article_number_edittext, "field 'anrEditText'", EditText.class);
    articleNumberView = view;
    // Same pattern again: each completed edit sends the full article-number text to onAnrChanged.
    articleNumberTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onAnrChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(articleNumberTextWatcher);
    view = Utils.findRequiredView(source, R.id.goods_item_image, "field 'pictureImageView' and method 'onImageClicked'");
    target.pictureImageView = Utils.castView(view, R.id.goods_item_image, "field 'pictureImageView'", ImageView.class);
    pictureView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap on the image
    // does not call onImageClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onImageClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.currency_spinner, "field 'currencySpinner' and method 'onItemCurrencySelected'");
    target.currencySpinner = Utils.castView(view, R.id.currency_spinner, "field 'currencySpinner'", Spinner.class);
    // The selection listener forwards only the adapter view and the position. The item view and
    // row id are dropped, so the handler must look up the chosen entry by position.
    currencySpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Android can report the spinner's initial selection once it is laid out, so this handler
        // may run without any user action.
        target.onItemCurrencySelected(parent, position);
      }

      // Clearing the selection is not reported, so the fragment keeps whatever it derived from the
      // last selection.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // The measurement-unit spinner uses the same position-only forwarding as the currency spinner.
    view = Utils.findRequiredView(source, R.id.measurement_spinner, "field 'measurementUnitSpinner' and method 'onItemMeasurementUnitSelected'");
    target.measurementUnitSpinner = Utils.castView(view, R.id.measurement_spinner, "field 'measurementUnitSpinner'", Spinner.class);
    measurementSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onItemMeasurementUnitSelected(parent, position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    target.articleGroupLayout = Utils.findRequiredViewAsType(source, R.id.group_layout, "field 'articleGroupLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.article_group, "field 'articleGroupTextView' and method 'onArticleGroupClicked'");
    target.articleGroupTextView = Utils.castView(view, R.id.article_group, "field 'articleGroupTextView'", TextView.class);
    articleGroupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onArticleGroupClicked();
      }
    });
    // Tapping this text view and tapping the search button further down both call
    // onPickupAttachedArticleClicked.
    view = Utils.findRequiredView(source, R.id.attached_article_text_view, "field 'attachedArticleTextView' and method 'onPickupAttachedArticleClicked'");
    target.attachedArticleTextView = Utils.castView(view, R.id.attached_article_text_view, "field 'attachedArticleTextView'", TextView.class);
    attachedArticleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPickupAttachedArticleClicked();
      }
    });
    // The remove button is assigned to the fragment as a plain View with no cast, so its layout
    // type can change without affecting this line.
    view = Utils.findRequiredView(source, R.id.attached_article_remove_btn, "field 'attachedArticleRemoveButton' and method 'onDeleteAttachedArticleClicked'");
    target.attachedArticleRemoveButton = view;
    attachedArticleRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteAttachedArticleClicked();
      }
    });
    // The VAT spinner follows the same position-only forwarding as the other two spinners.
    view = Utils.findRequiredView(source, R.id.vat_spinner, "field 'vatRateSpinner' and method 'onItemVatSelected'");
    target.vatRateSpinner = Utils.castView(view, R.id.vat_spinner, "field 'vatRateSpinner'", Spinner.class);
    vatSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onItemVatSelected(parent, position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // The progress bar is stored as a plain View, so the fragment can only use View methods on it,
    // such as visibility changes.
    target.loadingImageProgressBar = Utils.findRequiredView(source, R.id.loadingProgressBar, "field 'loadingImageProgressBar'");
    target.vatRatesLayout = Utils.findRequiredViewAsType(source, R.id.include_vat_layout, "field 'vatRatesLayout'", LinearLayout.class);
    target.barcodeLayout = Utils.findRequiredViewAsType(source, R.id.barcode_layout, "field 'barcodeLayout'", LinearLayout.class);
    target.attachedArticleLayout = Utils.findRequiredViewAsType(source, R.id.attached_article_layout, "field 'attachedArticleLayout'", LinearLayout.class);
    // The save button is also kept as a plain View; its clicks are debounced like the others.
    view = Utils.findRequiredView(source, R.id.btn_save, "field 'saveButton' and method 'onSaveButtonClicked'");
    target.saveButton = view;
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSaveButtonClicked();
      }
    });
    // This button has a handler but no fragment field; the reference is kept here only for unbind.
    view = Utils.findRequiredView(source, R.id.article_group_delete_btn, "method 'onDeleteArticleGroupClicked'");
    articleGroupDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDeleteArticleGroupClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.scan_bar_btn, "method 'onScanBarcodeClicked'");
    scanBarcodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onScanBarcodeClicked();
      }
    });
    // A second route into onPickupAttachedArticleClicked, alongside the attached-article text
    // view.
    view = Utils.findRequiredView(source, R.id.attached_article_search_btn, "method 'onPickupAttachedArticleClicked'");
    attachedArticleSearchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPickupAttachedArticleClicked();
      }
    });
    // Looks up the same four action buttons again by id, in the order search, remove, scan, delete
    // group. Each lookup is required, so none is null and the list holds all four.
    target.buttons = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.attached_article_search_btn, "field 'buttons'"), 
        Utils.findRequiredView(source, R.id.attached_article_remove_btn, "field 'buttons'"), 
        Utils.findRequiredView(source, R.id.scan_bar_btn, "field 'buttons'"), 
        Utils.findRequiredView(source, R.id.article_group_delete_btn, "field 'buttons'"));
  }

  @Override
  public void unbind() {
    // target is copied to a local before the field is nulled, so the fragment's fields can still
    // be cleared below. A second call finds null and throws IllegalStateException.
    NewInventoryItemFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing these fields stops the fragment from holding on to views of a layout that is being
    // torn down.
    target.changeCurrencyWarning = null;
    target.nameEditText = null;
    target.priceEditText = null;
    target.barcodeEditText = null;
    target.anrEditText = null;
    target.pictureImageView = null;
    target.currencySpinner = null;
    target.measurementUnitSpinner = null;
    target.articleGroupLayout = null;
    target.articleGroupTextView = null;
    target.attachedArticleTextView = null;
    target.attachedArticleRemoveButton = null;
    target.vatRateSpinner = null;
    target.loadingImageProgressBar = null;
    target.vatRatesLayout = null;
    target.barcodeLayout = null;
    target.attachedArticleLayout = null;
    target.saveButton = null;
    target.buttons = null;

    ((TextView) nameView).removeTextChangedListener(nameTextWatcher);
    // The watcher has just been removed from the same view it was added to. After this, edits no
    // longer reach onNameChanged, and both references are dropped.
    nameTextWatcher = null;
    nameView = null;
    ((TextView) barcodeView).removeTextChangedListener(barcodeTextWatcher);
    barcodeTextWatcher = null;
    barcodeView = null;
    ((TextView) articleNumberView).removeTextChangedListener(articleNumberTextWatcher);
    articleNumberTextWatcher = null;
    articleNumberView = null;
    // Setting each click listener to null stops clicks that arrive after unbind from calling into
    // the fragment.
    pictureView.setOnClickListener(null);
    pictureView = null;
    ((AdapterView<?>) currencySpinnerView).setOnItemSelectedListener(null);
    // Spinner selection listeners are cleared the same way, by setting null on the AdapterView.
    currencySpinnerView = null;
    ((AdapterView<?>) measurementSpinnerView).setOnItemSelectedListener(null);
    measurementSpinnerView = null;
    articleGroupView.setOnClickListener(null);
    articleGroupView = null;
    attachedArticleView.setOnClickListener(null);
    attachedArticleView = null;
    attachedArticleRemoveView.setOnClickListener(null);
    attachedArticleRemoveView = null;
    ((AdapterView<?>) vatSpinnerView).setOnItemSelectedListener(null);
    vatSpinnerView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    articleGroupDeleteView.setOnClickListener(null);
    articleGroupDeleteView = null;
    scanBarcodeView.setOnClickListener(null);
    scanBarcodeView = null;
    attachedArticleSearchView.setOnClickListener(null);
    attachedArticleSearchView = null;
  }
}
