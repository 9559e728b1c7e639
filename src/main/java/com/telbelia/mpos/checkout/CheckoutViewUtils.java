/*
 * Static view helpers for checkout: image loading split into a background decode step and a
 * main-thread display step, a price button toggle, and a cross-fade between two views. The image
 * loader caches each decoded bitmap and posts the display step to the main looper, so it may run
 * on any thread. The cross-fade keeps the other view's target visibility in that view's tag, so
 * repeated requests for the same state are ignored.
 */
package com.telbelia.mpos.checkout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.telbelia.mpos.inventory.ImageCache;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import securetrading.mpos.trust.R;

final class CheckoutViewUtils {

  static Runnable createBitmapUpdater(final Bitmap bitmap, final ImageView img) {
    return new Runnable() {
      @Override public void run() {
        ImageView.ScaleType scaleType;
        // A null bitmap shows the placeholder centred and never scaled up; a real bitmap is scaled
        // to fit the view.
        if (bitmap == null) {
          img.setImageResource(R.drawable.noimage);
          scaleType = ImageView.ScaleType.CENTER_INSIDE;
        } else {
          img.setImageBitmap(bitmap);
          scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        img.setScaleType(scaleType);
      }
    };
  }

  static Runnable createImageLoader(final String path, ImageView img, final ImageCache imageCache) {
    // Holds the view only weakly, so a pending load does not keep a discarded view alive. If the
    // view is collected, the bitmap is still cached but not shown.
    final WeakReference<ImageView> ref = new WeakReference<>(img);

    return new Runnable() {
      @Override public void run() {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A failed decode, such as a missing or unreadable file, leaves both the cache and the
        // view unchanged.
        if (bitmap != null) {
          imageCache.putBitmap(path, bitmap);
          ImageView img = ref.get();
          if (img != null) {
            // View changes must happen on the main thread, so the display step is posted there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(createBitmapUpdater(bitmap, img));
          }
        }
      }
    };
  }

  private static void cancelAnimation(Animation animation) {
    if (animation != null) {
      animation.cancel();
    }
  }

  /**
   * Sets visibility of the price button. Changes text if show is <code>true</code>. In that case, currency
   * must not be null.
   */
  static void setPriceButton(Button button, boolean show, BigDecimal price, XPayCurrency currency) {
    if (show) {
      if (currency == null) {
        throw new IllegalStateException("currency is null when showCheckout is true");
      }
      button.setText(DisplayFormatter.formatPrice(price, currency));
    }
    // Hiding uses GONE, so the button takes no space, and its text is left as it was.
    button.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  static void crossFadeVisibility(final boolean show, final View thisView, final View otherView) {
    // The first call records the other view's current visibility as a Boolean tag, which from then
    // on holds the target state. Example: the other view is visible and show is true, so the tag
    // becomes true and the call returns at once.
    if (otherView.getTag() == null) {
      otherView.setTag(otherView.getVisibility() == View.VISIBLE);
    }
    if (Boolean.valueOf(show).equals(otherView.getTag())) {
      return;
    }

    otherView.setTag(show);

    // Cancelling first lets a quick reversal replace a fade that is still running.
    cancelAnimation(otherView.getAnimation());
    cancelAnimation(thisView.getAnimation());

    Animation fadeOut = AnimationUtils.loadAnimation(thisView.getContext(), R.anim.fade_out);
    Animation fadeIn = AnimationUtils.loadAnimation(thisView.getContext(), R.anim.fade_in);

    // When show is true the other view fades in and this view fades out; when it is false the
    // roles swap.
    Animation inAnimation = show ? fadeIn : fadeOut;
    Animation outAnimation = show ? fadeOut : fadeIn;

    inAnimation.setAnimationListener(new Animation.AnimationListener() {

      // Both views are made visible while animating so that each fade can be seen; the end
      // listeners then set the final states, using GONE for the hidden view.
      @Override public void onAnimationStart(Animation animation) {
        otherView.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        otherView.setVisibility(show ? View.VISIBLE : View.GONE);
      }
    });

    outAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        thisView.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        thisView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    });

    otherView.startAnimation(inAnimation);
    thisView.startAnimation(outAnimation);
  }
}
