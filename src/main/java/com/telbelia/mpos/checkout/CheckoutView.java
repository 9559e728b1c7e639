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

  void showQuantityDialog(GoodsItem articleItem);

  void showArticleDetail(GoodsItem articleItem);

  /**
   * The item is set to this quantity. changeArticleQuantity changes it by the given amount instead.
   */
  void setArticleQuantity(GoodsItem item, BigDecimal quantity);

  void changeArticleQuantity(GoodsItem item, BigDecimal change);

  void clearBasket();

  void stopSearch();

  void openBarcodeScanner();

  void startSearch();

  void openOverview();

  void setSearchQuery(String query);

  void goBack();

  ImageCache getImageCache();

}
