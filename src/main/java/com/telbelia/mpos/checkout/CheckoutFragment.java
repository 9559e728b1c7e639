/*
 * Connects a CheckoutModel to the article grid and search field, with the host activity acting as
 * CheckoutView for every action. The fragment registers as a model listener in onViewCreated and
 * unregisters in onDestroyView. Each onChanged call refreshes the adapter, progress, status text,
 * search field and menu from the new model. Taps, search text and menu items go back out through
 * the CheckoutView rather than changing the model directly.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * The article grid of the sale screen. It shows the articles the model has loaded (the selected
 * group, narrowed by the search text) and hands a tapped article to the activity, which asks for
 * its quantity. The menu toggles the search and opens the barcode scanner.
 */
public class CheckoutFragment extends TitledFragment implements ModelListener<CheckoutModel> {

    /**
     * The host cast in onAttach and cleared in onDetach.
     */
    private CheckoutView navigator;
    private RecyclerView grid;
    private EditText searchText;
    private View progress;
    private TextView statusText;
    private final ArticleAdapter adapter = new ArticleAdapter();
    /**
     * Last model passed to onChanged; it stays null until the first call, which is why the search
     * and menu code checks it.
     */
    private CheckoutModel model;

    @Override
    public int getTitleResId() {
        return R.string.dashboard_sale;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CheckoutView fails here with ClassCastException.
        navigator = (CheckoutView) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the menu callbacks below would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout, container, false);
        grid = view.findViewById(R.id.article_grid);
        searchText = view.findViewById(R.id.search_text);
        progress = view.findViewById(R.id.progressBar);
        statusText = view.findViewById(R.id.status_text);
        // The column count comes from an integer resource, so it can vary with the screen
        // configuration.
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.checkout_grid_columns)));
        grid.setAdapter(adapter);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing into a visible search field narrows the articles.
                if (model != null && model.isSearchActive() && !s.toString().equals(StringUtils.toStringSafe(model.getSearchText(), false))) {
                    // Text equal to the model's current search text is not sent again, so a model
                    // update that already holds this query does not trigger a repeat of it.
                    navigator.setSearchQuery(s.toString());
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with removeListener in onDestroyView, so onChanged only touches views that exist.
        navigator.addListener(this);
    }

    @Override
    public void onDestroyView() {
        navigator.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The grid's click listeners check for null, so taps after detach do nothing.
        navigator = null;
        super.onDetach();
    }

    @Override
    public void onChanged(CheckoutModel model) {
        this.model = model;
        List<BasketItem> items = model.getCartItems();
        adapter.setItems(items, model.getCurrency());

        // The status text follows a fixed order: offline wins, then an empty list once loading has
        // finished, otherwise it is hidden. For example, when offline with articles shown, the
        // offline message still appears.
        progress.setVisibility(model.isLoading() ? View.VISIBLE : View.GONE);
        if (model.isOffline()) {
            statusText.setText(R.string.checkout_offline);
            statusText.setVisibility(View.VISIBLE);
        } else if (!model.isLoading() && items.isEmpty()) {
            statusText.setText(R.string.checkout_no_articles);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }

        boolean searching = model.isSearchActive();
        searchText.setVisibility(searching ? View.VISIBLE : View.GONE);
        // Ending a search clears any leftover query; the watcher fires on this setText but sends
        // nothing, since the search is no longer active.
        if (!searching && searchText.length() > 0) {
            searchText.setText("");
        }
        if (getActivity() != null) {
            // Makes the menu be prepared again so the scan item follows the new model; getActivity
            // is null once detached.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.checkout_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem scan = menu.findItem(R.id.action_scan);
        if (scan != null) {
            // The scan item stays hidden until a model reports a camera.
            scan.setVisible(model != null && model.isCameraAvailable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts as a toggle; before any model arrives it always starts the search.
        if (item.getItemId() == R.id.action_search) {
            // startSearch turns the search on, stopSearch turns it off again.
            if (model != null && model.isSearchActive()) {
                navigator.stopSearch();
            } else {
                navigator.startSearch();
            }
            return true;
        } else if (item.getItemId() == R.id.action_scan) {
            navigator.openBarcodeScanner();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps its own copy of the rows plus the currency used to format prices.
     */
    private class ArticleAdapter extends RecyclerView.Adapter<ArticleHolder> {

        private final List<BasketItem> items = new ArrayList<>();
        private XPayCurrency currency;

        void setItems(List<BasketItem> newItems, XPayCurrency currency) {
            this.currency = currency;
            // The lists are compared element by element with equals; an equal list skips the full
            // rebind that notifyDataSetChanged causes.
            if (!items.equals(newItems)) {
                items.clear();
                // Copies the elements, so the adapter's rows change only through setItems.
                items.addAll(newItems);
                notifyDataSetChanged();
            }
        }

        @Override
        public ArticleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ArticleHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.checkout_article_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ArticleHolder holder, int position) {
            final BasketItem basketItem = items.get(position);
            final GoodsItem article = basketItem.getItem();
            holder.name.setText(article.getText());
            // Without a currency, the price is formatted as a plain amount.
            holder.price.setText(currency == null ? DisplayFormatter.formatAmount(article.getPrice())
                    : DisplayFormatter.formatPrice(article.getPrice(), currency));
            // signum ignores scale, so 0 and 0.00 both hide the badge; any nonzero value is shown
            // in it.
            boolean inBasket = basketItem.getUnitPrice().signum() != 0;
            holder.count.setText(inBasket ? DisplayFormatter.formatAmountOrInteger(basketItem.getUnitPrice()) : "");
            holder.count.setVisibility(inBasket ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null) {
                        // Passes the GoodsItem, not the BasketItem; the activity decides the
                        // quantity.
                        navigator.showQuantityDialog(article);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the three text views of a grid cell so binding does not look them up again.
     */
    private static class ArticleHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final TextView count;

        ArticleHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text_item_name);
            price = itemView.findViewById(R.id.text_item_price_total);
            count = itemView.findViewById(R.id.text_item_count);
        }
    }
}
