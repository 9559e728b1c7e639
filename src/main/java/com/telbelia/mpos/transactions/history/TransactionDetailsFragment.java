/*
 * Shows one transaction's details and lets the user start a refund or open a receipt. onCreate
 * takes the Transaction from the arguments, and onCreateView binds the layout and calls
 * bindDetails. bindDetails fills the header views, appends titled sections built from section and
 * row views, and lists the receipts as clickable rows. onClick maps a tapped row back to its
 * receipt through the adapter and pushes a receipt detail fragment; the refund menu item builds a
 * REFUND request and opens the refund overview. Without a transaction, the screen shows only a
 * warning section and no menu.
 */
package com.telbelia.mpos.transactions.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.TransactionsReceiptListAdapter;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.transaction.TransactionViews;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import securetrading.mpos.trust.R;

public class TransactionDetailsFragment extends TitledFragment implements View.OnClickListener {

    /**
     * Serves as both the receipt detail fragment's tag and its back stack entry name.
     */
    private static final String TAG = Log2.shortTagOf(TransactionDetailsFragment.class);

    /**
     * Set in onCreate from the "transaction_key" argument and null when there are no arguments. A
     * null value makes bindDetails show the warning section and keeps the refund menu hidden.
     */
    private Transaction transaction;

    @BindView(R.id.text_date)
    TextView dateTextView;

    @BindView(R.id.text_amount)
    TextView amountWithCurrencyEditText;

    @BindView(R.id.text_state)
    TextView stateTextView;

    @BindView(R.id.text_tranction_type)
    TextView transactionTypeTextView;

    @BindView(R.id.transaction_state_image)
    ImageView viewStateImage;

    @BindView(R.id.text_reference)
    TextView transactionId;

    @BindView(R.id.transaction_type_image)
    ImageView transactionTypeImage;

    @BindView(R.id.payment_method_image)
    ImageView paymentMethodImage;

    @BindView(R.id.layout_content)
    LinearLayout layoutContent;

    @BindView(R.id.section_transaction_receipts)
    LinearLayout receiptsLayout;

    @BindView(R.id.list_transactions)
    LinearLayout receiptListView;

    /**
     * Kept from onCreateView so createSection and addRow can inflate section and row layouts while
     * bindDetails runs.
     */
    private LayoutInflater inflater;
    /**
     * Holds the filtered receipt list so onClick can turn a row's child index back into its
     * receipt. It stays null when the transaction has no receipts, and then no clickable rows
     * exist.
     */
    private TransactionsReceiptListAdapter receiptListAdapter;

    @Override
    public int getTitleResId() {
        return R.string.title_activity_transaction_details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_transaction_details, container, false);
        this.inflater = inflater;
        ButterKnife.bind(this, view);

        // Runs after ButterKnife.bind, so every bound view exists before bindDetails writes to it.
        bindDetails();

        if (transaction == null) {
            return view;
        }

        // The action bar is reset only when there is a transaction. Navigation mode 0 is the
        // standard mode, so tab navigation and any tabs are dropped.
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(0);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refund item appears only for a successful sale. It also needs cash payments enabled,
        // or FeatureFlags reporting ready for transactions while card_refund_enabled is true.
        if (transaction != null && transaction.isSuccessfulSale()) {
            if (AppPreferences.getInstance().isCashPaymentEnabled() ||
                    (FeatureFlags.isReadyForTransactions() && getResources().getBoolean(R.bool.card_refund_enabled))) {
                inflater.inflate(R.menu.transaction_history_detail, menu);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate runs before onCreateView, so transaction is already set when bindDetails reads
        // it.
        if (getArguments() != null) {
            transaction = getArguments().getParcelable("transaction_key");
        }

        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refund) {
            startRefund();
            return true;
        }

        // Returning false lets other handlers deal with any item other than refund.
        return false;
    }

    /**
     * Builds a REFUND request with the original sale's amount and currency and the inventory items
     * attached now. It then opens the refund overview with discount, MCM and VAT selection
     * disabled and the original document number read-only.
     */
    private void startRefund() {
        Set<GoodsItem> itemsList = new InventoryItemProvider(getActivity()).getAttachedItems();
        TransactionRequest request = new TransactionRequest(XPayTransactionType.REFUND, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, null, itemsList);
        request.setAmountAndCurrency(transaction.getAmount(), transaction.getCurrencyCode());

        DocumentHeader documentHeader = transaction.getDocumentHeader();
        // Without a document header, the request carries neither an original document number nor
        // VAT amounts.
        if (documentHeader != null) {
            request.setOriginalDocumentNumber(documentHeader.getDocumentNumber());

            Map<BigDecimal, BigDecimal> vatTable = documentHeader.getVatTable();
            // A null VAT table is passed as an empty map, so setAmounts never receives null.
            request.setAmounts(vatTable == null ? Collections.emptyMap() : vatTable);
        }

        TransactionOptions.TransactionOptionsBuilder builder = new TransactionOptions.TransactionOptionsBuilder()
                .withHideDiscount(true)
                .withHideMcm(true)
                .withHideCard(!getResources().getBoolean(R.bool.card_refund_enabled))
                .withVatSelectionEnabled(false)
                .withTransactionDescriptions(true)
                .withOrigDocNumberReadOnly(true)
                .withTransactionType(XPayTransactionType.REFUND)
                .withTitleId(R.string.refund)
                .withTransactionRequest(request);

        String variableSymbol = transaction.getVariableSymbol();
        // A variable symbol from the sale is copied and locked. One that StringUtils.isEmpty
        // rejects leaves the field editable and unset.
        if (!StringUtils.isEmpty(variableSymbol)) {
            builder.withVariableSymbolNotEditable(true);
            request.setVariableSymbol(variableSymbol);
        }
        startActivity(NewOverviewActivity.DirectRefundOverviewActivity.createRefundIntent(getActivity(), builder.build()));
    }

    /**
     * Fills the header views from the transaction, then appends sections to layoutContent in a
     * fixed order: batchable warning, transaction info, merchant, descriptions, items. It finishes
     * with the receipt list. Each row comes from addRow, and each row and section is added full
     * width with wrap-content height.
     */
    private void bindDetails() {
        if (transaction != null) {
            dateTextView.setText(TransactionViews.dateTimeText(getActivity(), transaction.getDate()));
            transactionTypeTextView.setText(TransactionViews.amountTypeLabel(getActivity(), transaction.getTransactionType()));
            amountWithCurrencyEditText.setText(TransactionViews.transactionTypeText(getActivity(), transaction));
            transactionId.setText(TransactionViews.amountText(transaction));
            stateTextView.setText(TransactionViews.transactionStateText(getActivity(), transaction.getEffectiveState()));

            paymentMethodImage.setImageResource(TransactionViews.paymentMethodIcon(transaction.getPaymentMethod()));

            // The state icon is set only when isPaymentInfoShown allows it; otherwise the image
            // keeps what the layout gives it.
            if (TransactionViews.isPaymentInfoShown(transaction.getState(), transaction.getPaymentMethod())) {
                viewStateImage.setImageResource(TransactionViews.transactionStateIcon(transaction.getState()));
            }

            int transactionTypeIcon = TransactionViews.transactionTypeIcon(transaction.getTransactionType());

            // 0 means there is no icon for this type, so the image is left untouched rather than
            // set to resource 0.
            if (transactionTypeIcon != 0) {
                transactionTypeImage.setImageResource(transactionTypeIcon);
            }

            if (transaction.isBatchable()) {
                // For batchable transactions, the warning section holds one title-only row with
                // the payment method summary, since its value is null.
                TransactionDetailSectionView sectionView = createSection(getString(R.string.title_transaction_unknown_warning));
                sectionView.addView(addRow(sectionView, TransactionViews.paymentMethodSummary(getActivity(), transaction.getPaymentMethod()), null),
                        createLayoutParams());
                layoutContent.addView(sectionView, createLayoutParams());
            }

            // This section is added whenever hasAdditionalInfo is true. It holds whichever of the
            // variable symbol, amount-and-tip and authorization code rows apply.
            if (transaction.hasAdditionalInfo()) {
                TransactionDetailSectionView sectionView = createSection(getString(R.string.title_transaction));
                if (transaction.hasVariableSymbol()) {
                    sectionView.addView(addRow(sectionView, getString(R.string.title_variable_symbol) + ":", transaction.getVariableSymbol()),
                            createLayoutParams());
                }

                // With a tip, the base amount and the tip appear as separate rows, each formatted
                // in the transaction's currency.
                if (transaction.hasTip()) {
                    sectionView.addView(addRow(sectionView, getString(R.string.title_amount) + ":", getAmountFormatted()),
                            createLayoutParams());
                    sectionView.addView(addRow(sectionView, getString(R.string.title_tip) + ":", getTipFormatted()),
                            createLayoutParams());
                }

                // The authorization code row is limited to MCM payments that have a code.
                if (transaction.getPaymentMethod() == PaymentMethodEnum.MCM && transaction.hasAuthCode()) {
                    sectionView.addView(addRow(sectionView, getString(R.string.title_authcode) + ":", transaction.getAuthCode()),
                            createLayoutParams());
                }

                layoutContent.addView(sectionView, createLayoutParams());
            }

            // MCM payments also get a merchant section with the merchant id and the bank name
            // derived from the acquirer code. The terminal id is added only when a device id
            // exists.
            if (transaction.getPaymentMethod() == PaymentMethodEnum.MCM) {

                TransactionDetailSectionView sectionView = createSection(getString(R.string.category_merchant_title));
                sectionView.addView(addRow(sectionView, getString(R.string.category_merchant_title) + ":", transaction.getMerchantId()),
                        createLayoutParams());
                sectionView.addView(addRow(sectionView, getString(R.string.settings_mcm_bank) + ":", TransactionViews.bankName(transaction.getAcquirerCode())), createLayoutParams());

                if (transaction.hasDeviceId()) {
                    sectionView.addView(addRow(sectionView, getString(R.string.settings_mcm_terminal_id) + ":",
                            transaction.getDeviceId()), createLayoutParams());
                }
                layoutContent.addView(sectionView, createLayoutParams());
            }

            if (transaction.hasDescriptions()) {
                // Descriptions, like item details below, form a one-row section that shows the
                // text as a title-only row.
                TransactionDetailSectionView sectionView = createSection(getString(R.string.payment_description_title));
                sectionView.addView(addRow(sectionView, transaction.getDescriptions(), null), createLayoutParams());
                layoutContent.addView(sectionView, createLayoutParams());
            }

            if (transaction.hasItemsDetail()) {
                TransactionDetailSectionView sectionView = createSection(getString(R.string.title_transaction_items));
                sectionView.addView(addRow(sectionView, transaction.getItemsDetail(), null), createLayoutParams());
                layoutContent.addView(sectionView, createLayoutParams());
            }

            // Copied so that sorting and removing signature receipts leave the transaction's own
            // list unchanged.
            List<TransactionReceipt> transactionReceipts = new ArrayList<>(transaction.getReceipts());
            List<TransactionReceipt> signatureReceipts = new ArrayList<>();
            // The receipts area is forced visible when the command-line option is on and receipts
            // exist; otherwise TransactionViews.receiptVisibility decides.
            receiptsLayout.setVisibility(CommandLineCheats.getInstance().isRecunkEnabled() && !transactionReceipts.isEmpty() ? View.VISIBLE : TransactionViews.receiptVisibility(transaction));

            if (!transactionReceipts.isEmpty()) {
                // Sorted by TransactionReceipt's natural ordering before filtering, so the
                // remaining rows keep that order.
                Collections.sort(transactionReceipts);
                for (int i = 0; i < transactionReceipts.size(); i++) {
                    if (ReceiptTypeEnum.SIGNATURE.equals(transactionReceipts.get(i).getReceiptType())) {
                        signatureReceipts.add(transactionReceipts.get(i));
                    }
                }
                // Signature receipts are collected first and removed afterwards, so the index loop
                // never removes while iterating. Example: sorted [signature S, A, B] leaves [A, B]
                // for the adapter.
                transactionReceipts.removeAll(signatureReceipts);
                receiptListAdapter = new TransactionsReceiptListAdapter(getActivity(), transactionReceipts);

                // Rows are built directly from the adapter into a LinearLayout, so child index i
                // matches adapter position i. onClick depends on this, and on receiptListView
                // having no other children.
                for (int i = 0; i < transactionReceipts.size(); i++) {
                    View view = receiptListAdapter.getView(i, null, receiptListView);
                    view.setOnClickListener(this);
                    receiptListView.addView(view);
                }
            }
        } else {
            // Without a transaction, the content shows only a warning section with the
            // no-transaction message as a title-only row.
            TransactionDetailSectionView sectionView = createSection(getString(R.string.dialog_warning_title));
            sectionView.addView(addRow(sectionView, getString(R.string.no_transaction), null), createLayoutParams());
            layoutContent.addView(sectionView, createLayoutParams());
        }
    }

    private String getTipFormatted() {
        // Uses getTipAmountOrZero, so a missing tip is formatted as zero.
        return DisplayFormatter.formatPrice(transaction.getTipAmountOrZero(), transaction.getCurrencyCode());
    }

    private String getAmountFormatted() {
        return DisplayFormatter.formatPrice(transaction.getAmount(), transaction.getCurrencyCode());
    }

    /**
     * Inflates with layoutContent as parent but without attaching; the caller adds the section
     * with its own layout parameters.
     */
    private TransactionDetailSectionView createSection(String t) {
        TransactionDetailSectionView v = (TransactionDetailSectionView) inflater.inflate(
                R.layout.fragment_transaction_details_section, layoutContent, false);
        v.setTitle(t);

        return v;
    }

    /**
     * Inflated against the given parent but not attached, so the caller must add the returned row.
     * A null content gives a title-only row.
     */
    private TransactionDetailSectionRowView addRow(ViewGroup parent, String t, CharSequence content) {

        TransactionDetailSectionRowView v = (TransactionDetailSectionRowView)
                inflater.inflate(R.layout.fragment_transaction_details_section_row, parent, false);

        v.setTitleAndValue(t, content);

        return v;
    }

    @Override
    public void onClick(View v) {

        // Finds the tapped view by identity; its child index is the adapter position of its
        // receipt, so the child order must match the adapter's list.
        for (int i = 0; i < receiptListView.getChildCount(); i++) {
            if (receiptListView.getChildAt(i) == v) {
                TransactionReceipt r = receiptListAdapter.getItem(i);

                if (r != null) {
                    showReceiptDetail(r);
                }
            }
        }
    }

    /**
     * add, rather than replace, keeps this fragment underneath, and the back stack entry lets Back
     * return to the details.
     */
    private void showReceiptDetail(TransactionReceipt receipt) {
        TransactionReceiptDetailFragment transactionReceiptDetailFragment = TransactionReceiptDetailFragment.newInstance(transaction, receipt);

        getParentFragmentManager().beginTransaction()
                .add(R.id.fragment_container, transactionReceiptDetailFragment, TAG)
                .addToBackStack(TAG)
                .commit();
    }

    /**
     * Full width and content height; each child gets its own new instance.
     */
    private LinearLayout.LayoutParams createLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

}
