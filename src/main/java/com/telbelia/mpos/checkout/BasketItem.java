/*
 * Pairs an inventory article with its basket quantity record as one cart row. Both price getters
 * read from the quantity record, and equality and hashing cover both fields.
 */
package com.telbelia.mpos.checkout;

import com.telbelia.cloud.merchantportal.Objects;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.ItemBasketQuantity;

import java.math.BigDecimal;
import java.util.Map;

class BasketItem {

  private final GoodsItem item;
  private final ItemBasketQuantity quantity;

  BasketItem(GoodsItem item, ItemBasketQuantity quantity) {
    this.item = item;
    this.quantity = quantity;
  }

  /**
   * Lets a basket held as a map keyed by article be turned into rows entry by entry.
   */
  BasketItem(Map.Entry<GoodsItem, ItemBasketQuantity> entry) {
    this(entry.getKey(), entry.getValue());
  }

  public GoodsItem getItem() {
    return item;
  }

  BigDecimal getTotalPrice() {
    return quantity.getTotal();
  }

  /**
   * The value comes from the quantity record's getQuantityAsArticleItem, not from the article.
   */
  BigDecimal getUnitPrice() {
    return quantity.getQuantityAsArticleItem();
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BasketItem that = (BasketItem) o;
    return Objects.equals(item, that.item) && Objects.equals(quantity, that.quantity);
  }

  /**
   * Matches equals, so two rows with the same article and the same quantity record are treated as
   * equal keys.
   */
  @Override public int hashCode() {
    return Objects.hash(item, quantity);
  }

  @Override public String toString() {
    return "ArticleItemInBasket{" + "item=" + item + ", quantity=" + quantity + '}';
  }
}
