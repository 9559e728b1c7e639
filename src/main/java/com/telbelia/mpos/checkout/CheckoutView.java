package com.telbelia.mpos.checkout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.inventory.ImageCache;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;

/**
 * Contract the checkout activity provides. Fragments cast their context to it, and it also
 * receives the drawer and sliding-panel events.
 */
interface CheckoutView extends DrawerLayout.DrawerListener, ArticleGroupListener<CheckoutModel>,
    SlidingUpPanelLayout.PanelSlideListener {

  void onTitleClick();

  void addArticle(GoodsItem articleItem);

  void removeArticle(GoodsItem articleItem);

  /**
   * The item is changed by the given amount, not set to it.
   */
  void addArticleQuantity(GoodsItem item, BigDecimal change);

  void removeArticleQuantity(GoodsItem item, BigDecimal change);

  void clearBasket();

  void openCheckout();

  void closeCheckout();

  void finishView();

  void showCart();

  void showTitle(String title);

  void showGroupSelection();

  ImageCache getInventory();

}
