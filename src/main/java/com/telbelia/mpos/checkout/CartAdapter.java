/*
 * Feeds a RecyclerView with one row per basket item. When a VAT layout is supplied and the basket
 * is not empty, one footer row is added at the end. View type 1 marks article rows and type 2 the
 * footer; the type decides how a holder is created and bound and which stable id it gets. VAT
 * figures arrive through setVatData and are dropped by reset, and both calls refresh the whole
 * list.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.cloud.merchantportal.Objects;

import java.util.List;

class CartAdapter extends RecyclerView.Adapter {

  private final List<BasketItem> items;
  private final LayoutInflater inflater;
  private final int layoutId;
  private final CheckoutCartVatLayout vatLayout;
  private final boolean hasVatFooter;
  private VatData vatData;

  CartAdapter(Context context, List<BasketItem> items, final int layoutId, CheckoutCartVatLayout vatLayout) {
    this.items = items;
    this.layoutId = layoutId;
    this.vatLayout = vatLayout;
    this.hasVatFooter = vatLayout != null;
    inflater = LayoutInflater.from(context);
    setHasStableIds(true);
  }

  /**
   * Linear search using article equality; returns -1 when the article is not in the basket.
   */
  int indexOfArticle(GoodsItem article) {
    for (int i = 0; i < items.size(); i++) {
      if (Objects.equals(article, items.get(i).getItem())) {
        return i;
      }
    }
    return -1;
  }

  public CartViewHolder createHolder(ViewGroup parent, int viewType) {
    if (viewType == 1) {
      BasketArticleItemView view = (BasketArticleItemView) inflater.inflate(layoutId, parent, false);
      return new ItemViewHolder(view);
    } else {
      // The footer holder wraps the single layout given to the constructor instead of inflating a
      // new one, so there can only be one footer view.
      return new VatViewHolder(vatLayout);
    }
  }

  void reset() {
    vatData = null;
    notifyDataSetChanged();
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((CartViewHolder) holder, position);
  }

  public void bindHolder(CartViewHolder holder, int position) {
    int viewType = getItemViewType(position);
    View view = holder.itemView;
    if (viewType == 1) {
      ((BasketArticleItemView) view).setArticleItem(items.get(position));
    } else {
      CheckoutCartVatLayout cartVatLayout = (CheckoutCartVatLayout) view;
      // Without VAT data, before the first setVatData or after reset, the footer's rows are
      // cleared.
      if (vatData != null) {
        cartVatLayout.setVatItems(vatData.vatRows, vatData.currency);
      } else {
        cartVatLayout.clearRows();
      }
    }
  }

  void setVatData(List<VatAmount> vatRows, XPayCurrency currency) {
    vatData = new VatData(vatRows, currency);
    notifyDataSetChanged();
  }

  @Override public int getItemCount() {
    int count = items.size();
    // An empty basket shows nothing, not even the footer. Example: 3 items with a footer give 4
    // rows, positions 0 to 2 for the articles and 3 for the footer.
    if (count == 0) {
      return 0;
    }
    //Extra Item for VAT Footer, if we have to show it
    return hasVatFooter ? count + 1 : count;
  }

  @Override public long getItemId(int position) {
    int viewType = getItemViewType(position);
    if (viewType == 1) {
      // Article rows use the article's hashCode widened to long as their id; the footer always
      // uses id 1.
      return items.get(position).getItem().hashCode();
    } else {
      return 1;
    }
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override public int getItemViewType(int position) {
    // Any position at or past the item count is the footer; for example, position 3 with 3 items
    // gives type 2.
    return position < items.size() ? 1 : 2;
  }

  private class VatData {

    private final List<VatAmount> vatRows;
    private final XPayCurrency currency;

    VatData(List<VatAmount> vatRows, XPayCurrency currency) {
      this.vatRows = vatRows;
      this.currency = currency;
    }
  }

  abstract class CartViewHolder extends RecyclerView.ViewHolder {

    CartViewHolder(View itemView) {
      super(itemView);
    }
  }

  private class ItemViewHolder extends CartViewHolder {

    ItemViewHolder(View v) {
      super(v);
    }
  }

  private class VatViewHolder extends CartViewHolder {

    VatViewHolder(View v) {
      super(v);
    }
  }
}
