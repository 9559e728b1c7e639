/*
 * Shows a paged list of stored transactions of one TransactionsTypeEnum, narrowed by a filter from
 * the parent activity, and starts export, backup and deletion from its menu. Each page is appended
 * to the transactions list that backs the adapter. The offset then advances by the page size, and
 * reaching the last row fetches the next page. A changed filter builds a new
 * TransactionsQueryBuilder and reloads from offset 0. Deletion may first go through the passcode
 * lock, and the saved askingForPassword flag makes onResume resume it. The scroll position and
 * loaded row count are saved so that a rebuilt view reloads as many rows as were shown before.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.TransactionsListAdapter;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.security.PasscodeLockManager;
import com.telbelia.mpos.transactions.sales.SalesActivity;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.ShareUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class TransactionsListFragment extends TitledFragment implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, TransactionsListActivity.FilterListener {

    private static final String TAG = Log2.shortTagOf(TransactionsListFragment.class);

    /**
     * The page size is 20 on tablets and 10 otherwise. It is read once, at class load, through the
     * application context.
     */
    private static final int defaultPageSize = SmartPosApp.getContext().getResources().getBoolean(R.bool.isTablet) ? 20 : 10;

    @BindView(R.id.list_transactions)
    ListView transactionListView;

    @BindView(android.R.id.empty)
    TextView emptyView;

    protected TransactionsListAdapter adapter;
    protected TransactionProvider repository;
    /**
     * The adapter is built on this list. fetchPage appends rows to it, and refreshList then
     * notifies the adapter.
     */
    private List<Transaction> transactions = new ArrayList<>();
    private TransactionsQueryBuilder filterQuery;
    /**
     * Row offset of the next page. It advances by the requested page size, not by the number of
     * rows actually returned.
     */
    private long offset;
    private boolean filtered;
    private TransactionsListHandler uiHandler;
    private int scrolledPosition = 0;
    /**
     * Row count when the fragment last stopped. It is used as the first page size when the view is
     * rebuilt, so the list grows back to its earlier length.
     */
    private int fetchedCount = defaultPageSize;
    private boolean askingForPassword;
    private TransactionsListActivity parentActivity;
    /**
     * Holds a filter that arrived before the views were bound. It is applied at the end of
     * onCreateView and then cleared.
     */
    private TransactionsFilter pendingFilter;

    public static TransactionsListFragment newInstance(TransactionsTypeEnum type, boolean allowPullToRefresh) {
        TransactionsListFragment fragment = new TransactionsListFragment();
        Bundle args = new Bundle();
        args.putInt("paymentMethod", type == null ? -1 : type.ordinal());
        args.putBoolean("allowPullToRefresh", allowPullToRefresh);
        fragment.setArguments(args);

        return fragment;
    }

    private void setupList(int position, int pageSize) {
        transactionListView.setAdapter(adapter);
        transactionListView.setOnItemClickListener(this);
        transactionListView.setEmptyView(emptyView);

        // Rows already held on this instance, for example when only the view is rebuilt, are not
        // fetched again.
        if (transactions.isEmpty() && fetchPage(pageSize)) {
            refreshList();
        }

        if (transactions.isEmpty()) {
            transactionListView.setVisibility(View.GONE);
        }

        // Restores the saved first visible row.
        transactionListView.smoothScrollToPosition(position);
    }

    private void showTransactionDetails(Transaction transaction) {
        startActivity(TransactionDetailsActivity.newIntent(getActivity(), transaction));
    }

    private TransactionsTypeEnum getTransactionsType() {
        // A missing argument gives ordinal 0, the first constant, FINANCIAL.
        int typeOrdinal = getArguments().getInt("paymentMethod", 0);
        return TransactionsTypeEnum.values()[typeOrdinal];
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    private void openSales() {
        startActivity(new Intent(getActivity(), SalesActivity.class));
    }

    @Override public int getTitleResId() {
        return R.string.title_activity_transactions_list;
    }

    private void requestPasswordForDeletion() {
        // The flag makes the next onResume() call continue with sendDeleteRequest instead of hiding the
        // keyboard.
        askingForPassword = true;
        PasscodeLockManager.getInstance().getPasscodeLockPolicy().attachActivity(getActivity());
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created first because onActivityCreated later hands messages from this handler to the
        // parent activity.
        uiHandler = new TransactionsListHandler(this);

        View rootView = inflater.inflate(R.layout.fragment_transaction_list, container, false);
        ButterKnife.bind(this, rootView);
        setHasOptionsMenu(true);
        repository = new TransactionProvider(getActivity());
        adapter = new TransactionsListAdapter(getActivity(), transactions);
        transactionListView.setOnScrollListener(this);

        if (savedInstanceState != null) {
            scrolledPosition = savedInstanceState.getInt("scrolled_position_key", scrolledPosition);
            fetchedCount = savedInstanceState.getInt("fetched_items_count", fetchedCount);
            askingForPassword = savedInstanceState.getBoolean("askingForPassword");
        }

        // Example on a phone: if 35 rows were shown when the fragment stopped, the first fetch
        // asks for 35 rows from offset 0. The first fetch never asks for fewer than 10 rows.
        setupList(scrolledPosition, Math.max(fetchedCount, defaultPageSize));

        // Runs after setupList, so the pending filter's reload replaces the unfiltered first page.
        if (pendingFilter != null) {
            onStateChanged(pendingFilter);
            pendingFilter = null;
        }

        updateEmptyText(filtered);

        return rootView;
    }

    protected void setOffset(long offset) {
        this.offset = offset;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a TransactionsListActivity, or this cast throws ClassCastException.
        parentActivity = (TransactionsListActivity) context;
    }

    /**
     * Prepares transactions to be exported and opens {@link ExportTransactionsFragment}.
     * If a document has to be created first and no URI is known yet, only its creation is started.
     *
     * @param exportUri the file URI for where to save, if known
     */
    public void exportTransactions(Uri exportUri) {
        if (FileUtils.isPOrLater() && exportUri == null) {
            FileUtils.startCreateDocument(getBaseActivity());
        } else {
            // Exports every stored transaction, not just the loaded pages. Code 303 matches a
            // message code handed to the parent activity in onActivityCreated.
            List<Transaction> allTransactions = repository.findAllSorted();
            ExportTransactionsFragment exportTransactionsFragment =
                    ExportTransactionsFragment.newEmailInstance(allTransactions, 303, exportUri);
            getBaseActivity().addFragment(exportTransactionsFragment);
            GoogleAnalyticsEvents.logTransactionAction(GoogleAnalyticsEvents.TransactionAction.BACKUP);
        }
    }

    @Override
    public void onStateChanged(TransactionsFilter filter) {
        // A null emptyView means the views are not bound, so the filter is kept for onCreateView.
        // A later call replaces an earlier pending filter.
        if (emptyView == null) {
            pendingFilter = filter;
            return;
        }
        boolean noFilterAlready = !filtered;
        // The filter event is logged only on the change from unfiltered to filtered.
        if (noFilterAlready && filter.hasAnyFilter()) {
            GoogleAnalyticsEvents.logTransactionAction(GoogleAnalyticsEvents.TransactionAction.FILTER);
        }
        setFiltered(filter.hasAnyFilter());
        if (filtered) {
            try {
                TransactionsQueryBuilder newFilterQuery =
                        new TransactionsQueryBuilder(repository.queryBuilder(), filter, getTransactionsType());
                // If the new builder equals the current one, the list is left as it is and nothing
                // is reloaded.
                boolean noQueryChange = newFilterQuery.equals(filterQuery);
                if (noQueryChange) {
                    return;
                }
                filterQuery = newFilterQuery;
            } catch (SQLException e) {
                Log2.error(TAG, "An error occurred when creating PreparedQueryBuilder", e);
                filterQuery = null;
                setFiltered(false);
            }
        } else {
            filterQuery = null;
            // The fragment was unfiltered and still is, so there is nothing to reload.
            if (noFilterAlready) {
                return;
            }
        }
        reloadTransactions();
    }

    private void setFiltered(boolean isFiltered) {
        filtered = isFiltered;
        updateEmptyText(filtered);
    }

    private boolean fetchPage(long pageSize) {
        List<Transaction> loadedTransactions;
        if (filtered) {
            try {
                // filterQuery is non-null whenever filtered is true, because onStateChanged clears
                // filtered whenever it fails to build the query.
                loadedTransactions = repository.runQuery(filterQuery.prepareRange(offset, pageSize));
            } catch (SQLException e) {
                Log2.error(TAG, "An error occurred when trying to get filtered transactions", e);
                // A failed query is handled the same way as an empty page.
                loadedTransactions = null;
            }
        } else {
            loadedTransactions = getTransactionsType().loadTransactions(repository, offset, pageSize);
        }

        // On a null or empty page the offset stays as it is and false is returned, so callers skip
        // the adapter refresh.
        if (loadedTransactions != null && !loadedTransactions.isEmpty()) {
            transactions.addAll(loadedTransactions);
            // Example: with a page size of 10, offset 0 becomes 10 even if only 7 rows came back.
            offset += pageSize;
            return true;
        }

        return false;
    }

    private boolean isPasswordRequired() {
        PasscodeLockManager passcodeLockManager = PasscodeLockManager.getInstance();

        // A password is needed only when the passcode is enabled and a policy exists and is
        // locked.
        return passcodeLockManager.isPasscodeEnabled() && passcodeLockManager.getPasscodeLockPolicy() != null &&
                passcodeLockManager.getPasscodeLockPolicy().isLocked();
    }

    /**
     * Passes the result of the passcode check on to {@link TransactionsListActivity}.
     *
     * @param passcodeValidated true if password validated, false if cancelled or not validated
     */
    void continueDeletion(boolean passcodeValidated) {
        Log2.verbose(TAG, "continueDeletion - " + (passcodeValidated ? "continue" : "canceled by user or error occurred"));
        // Code 304 is the same code that sendDeleteRequest passes to
        // DeleteTransactionsFragment.newInstance.
        parentActivity.deliverResult(304, new Object[]{passcodeValidated});
    }

    private void updateEmptyText(boolean filtered) {
        // Uses emptyView, so this may only run once the views are bound.
        emptyView.setText(getEmptyMessageId(filtered));
    }

    private int getEmptyMessageId(boolean filtered) {
        return filtered ? R.string.no_transaction_match_filter : R.string.transactions_list_empty;
    }

    @Override public void onResume() {
        super.onResume();
        // With a passcode request pending, deletion continues here. Otherwise the soft keyboard is
        // hidden after 500 ms, which is skipped if getActivity() gives null by then.
        if (askingForPassword) {
            askingForPassword = false;
            // The passcode screen has returned, so the delete dialog is opened now. The flag is
            // cleared first so that later resumes do not open it again.
            sendDeleteRequest();
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    androidx.fragment.app.FragmentActivity d = getActivity();
                    if (d != null) {
                        InputMethodManager imm = (InputMethodManager) d.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(transactionListView.getWindowToken(), 0);
                    }
                }
            }, 500);
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override public void onDetach() {
        super.onDetach();
        this.parentActivity = null;
    }

    @Override public void onStop() {
        super.onStop();
        // Saves the first visible row and loaded row count for when the view is rebuilt on this
        // instance.
        scrolledPosition = transactionListView.getFirstVisiblePosition();
        fetchedCount = adapter.getCount();
    }

    /**
     * Send the exported file via intent with a URI reference to the file.
     *
     * @param exportedFileUri reference to the file exported
     */
    void sendExportedTransactions(Uri exportedFileUri) {
        Log2.verbose(TAG, "Sending transactions exported to '" + exportedFileUri + "'");
        ShareUtils.ShareIntentBuilder shareIntentBuilder = new ShareUtils.ShareIntentBuilder()
                .setSubject(getString(R.string.transaction_export_title_android))
                .setText(getString(R.string.attached_file_contains_transactions, new Object[]{getString(R.string.app_name)}))
                .setStream(exportedFileUri);
        boolean fileWasSent = ShareUtils.share(getActivity(), getString(R.string.action_send_export_title), shareIntentBuilder);
        if (!fileWasSent) {
            Log2.warn(TAG, "Could not send the file. No activity for sending email installed!");
            Toast.makeText(getActivity(), getString(R.string.error_no_email_client_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: with the first visible row at 5, 5 visible rows and 10 in total, 5 + 5 = 10, so
        // the next page is fetched. totalItemCount > 0 stops an empty list from triggering a
        // fetch.
        boolean isLastItem =
                totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount; // last item is visible.
        if (isLastItem && loadNextPage()) {
            refreshList();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_backup:
            exportTransactions(null);
            return true;
        case R.id.action_delete:
            // When the lock is active, deletion continues in onResume after the passcode is
            // entered.
            if (isPasswordRequired()) {
                requestPasswordForDeletion();
            } else {
                sendDeleteRequest();
            }
            return true;
        case R.id.action_sales:
            openSales();
            return true;
        case R.id.action_filter:
            parentActivity.toggleFilterDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendDeleteRequest() {
        DeleteTransactionsFragment deleteFragment;
        // With no stored transactions, an empty-state delete fragment is shown instead of the
        // choice of periods.
        if (repository.count() == 0) {
            deleteFragment = DeleteTransactionsFragment.newEmptyInstance();
        } else {
            // Builds one DeletionPeriod for each day count in the profile, in the same order.
            List<Integer> daysArray = SmartPosApp.getProfile().getTransactionsDeletePeriods();
            DeletionPeriod[] deletionPeriods = new DeletionPeriod[daysArray.size()];
            for (int i = 0; i < daysArray.size(); i++) {
                deletionPeriods[i] = new DeletionPeriod(daysArray.get(i));
            }
            // Code 301 is one of the message codes handed to the parent activity in
            // onActivityCreated. Code 304 is the code continueDeletion delivers.
            deleteFragment = DeleteTransactionsFragment.newInstance(deletionPeriods, 301, 304);
        }

        getBaseActivity().addFragment(deleteFragment);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Transaction clickedTransaction = adapter.getItem(position);
        // The adapter may give null for a position, and such clicks are ignored.
        if (clickedTransaction != null) {
            showTransactionDetails(clickedTransaction);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs parentActivity, which onAttach sets, and uiHandler, which onCreateView creates.
        // Codes 303, 301 and 302 match those given to the export, delete and backup fragments.
        parentActivity.onMessage(uiHandler.obtainMessage(303));
        parentActivity.onMessage(uiHandler.obtainMessage(301));
        parentActivity.onMessage(uiHandler.obtainMessage(302));
        parentActivity.onMessage(uiHandler.obtainMessage(300));
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list and adapter exist only after onCreateView, so each value is saved only if it is
        // set.
        if (transactionListView != null) {
            outState.putInt("scrolled_position_key", transactionListView.getFirstVisiblePosition());
        }
        if (adapter != null) {
            outState.putInt("fetched_items_count", adapter.getCount());
        }
        // Saved so that a passcode request still pending at recreation continues in onResume.
        outState.putBoolean("askingForPassword", askingForPassword);
    }

    /**
     * Starts a backup export of all transactions.
     */
    void backupAllTransactions() {
        // Backs up every stored transaction. Code 302 matches a message code handed to the parent
        // activity in onActivityCreated.
        List<Transaction> allTransactions = repository.findAllSorted();
        ExportTransactionsFragment exportTransactionsFragment =
                ExportTransactionsFragment.newBackupInstance(allTransactions, 302);
        getBaseActivity().addFragment(exportTransactionsFragment);
        GoogleAnalyticsEvents.logTransactionAction(GoogleAnalyticsEvents.TransactionAction.BACKUP);
    }

    public void reloadTransactions() {
        // Before onCreateView there is no adapter and this does nothing.
        if (adapter != null) {
            adapter.clear();
            // Resetting the offset after clearing makes the next fetch start again at the first
            // row.
            setOffset(0);

            if (loadNextPage()) {
                refreshList();
            }
        }
    }

    private boolean loadNextPage() {
        // Later pages always use the default size. Example: after restoring 35 rows, the offset is
        // 35 and the next fetch asks for 10 rows from row 35.
        return fetchPage(defaultPageSize);
    }

}
