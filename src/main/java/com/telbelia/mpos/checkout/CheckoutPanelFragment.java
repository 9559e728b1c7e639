/*
 * Drives the checkout screen's sliding panel and action bar without drawing a view of its own. On
 * first creation it adds the checkout and cart fragments. After that it mirrors each CheckoutModel
 * change onto the action bar title, the clickable custom title, the panel state and any pending
 * dialog. The hosting activity must implement CheckoutView, which serves as the model source, the
 * panel slide listener and the receiver of title clicks. The fragment registers for model changes
 * in onActivityCreated and unregisters in onDestroyView.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

public class CheckoutPanelFragment extends TitledFragment implements View.OnClickListener, ModelListener<CheckoutModel> {

  private CheckoutView listener;
  private SlidingUpPanelLayout slidingPanel;
  private SelectGroupFragment groupFragment;
  private ActionBar actionBar;
  private View customTitleView;
  private TextView titleView;

  /**
   * Sets both the standard title and the custom title text, so the title is correct whichever of
   * the two is displayed.
   */
  private void updateTitle(String title) {
    actionBar.setTitle(title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Reuses a group fragment the fragment manager already holds under the tag, and otherwise adds a
   * new one; either way that fragment listens to panel slides.
   */
  private void updateGroupPanel(CheckoutModel model) {
    if (model.isArticleGroupsSupported()) {
      groupFragment = (SelectGroupFragment) getParentFragmentManager().findFragmentByTag("CheckoutSelectGroupFragment");
      if (groupFragment == null) {
        groupFragment = new SelectGroupFragment();
        getParentFragmentManager().beginTransaction().replace(R.id.group_category_panel, groupFragment, "CheckoutSelectGroupFragment").commit();
      }
      slidingPanel.addPanelSlideListener(groupFragment);
    } else {
      slidingPanel.setEnabled(false);
    }
  }

  /**
   * A custom view hides the standard title and turns on the home and up button. Null removes the
   * custom view and restores the standard title.
   */
  private void setCustomActionBarView(View customView) {
    boolean hasCustomView = customView != null;
    actionBar.setDisplayShowTitleEnabled(!hasCustomView);
    actionBar.setDisplayShowCustomEnabled(hasCustomView);
    if (!hasCustomView) {
      actionBar.setCustomView(null);
      return;
    }
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setCustomView(customView);
  }

  /**
   * Inflated once and without a parent; the whole view is clickable and forwards clicks to
   * onClick.
   */
  private void ensureCustomTitleView() {
    if (customTitleView == null) {
      customTitleView = getActivity().getLayoutInflater().inflate(R.layout.checkout_custom_actionbar_title, null);
      customTitleView.setOnClickListener(this);
      titleView = customTitleView.findViewById(R.id.actionbarTitle);
    }
  }

  /**
   * Returns 0; the displayed title is set from the model in updateTitle.
   */
  @Override public int getTitleResId() {
    return 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Added only on first creation, because after recreation the fragment manager restores these
    // fragments itself.
    if (savedInstanceState == null) {
      getParentFragmentManager().beginTransaction().add(R.id.fragment_container, new CheckoutFragment(), "checkoutFragment").add(R.id.drawer_list,
                                                                                          new CheckoutCartFragment(),
                                                                                          "checkoutCartFragment").commit();
    }
    // Looked up in the activity, so the activity's layout must already contain the sliding layout
    // when this runs.
    slidingPanel = getActivity().findViewById(R.id.sliding_layout);
    slidingPanel.addPanelSlideListener(listener);
    // Returns null because this fragment draws nothing and works only through the activity's
    // views.
    return null;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host does not implement CheckoutView.
    listener = (CheckoutView) context;
  }

  @Override public void onChanged(CheckoutModel model) {
    // Runs on the first model change. Once a group fragment exists it is skipped; while groups are
    // unsupported groupFragment stays null, so it runs again on every change.
    if (groupFragment == null) {
      updateGroupPanel(model);
    }
    boolean groupsScreen = model.isGroupsScreen();
    boolean customViewVisible = actionBar.getCustomView() != null;
    // The custom title is shown exactly on the groups screen, and it is swapped only when that
    // disagrees with what the action bar currently holds.
    if (groupsScreen != customViewVisible) {
      if (groupsScreen) {
        ensureCustomTitleView();
      }
      setCustomActionBarView(groupsScreen ? customTitleView : null);
    }
    updateTitle(model.getTitle());
    SlidingUpPanelLayout.PanelState state = slidingPanel.getPanelState();
    SlidingUpPanelLayout.PanelState newState = model.isPanelOpen()
        ? SlidingUpPanelLayout.PanelState.EXPANDED
        : SlidingUpPanelLayout.PanelState.COLLAPSED;
    // Moves the panel only when the model's open flag disagrees with the panel's current state.
    if (state != newState) {
      slidingPanel.setPanelState(newState);
    }
    // Dragging is allowed only when online and on the groups screen, whatever updateGroupPanel set
    // earlier.
    slidingPanel.setEnabled(!model.isOffline() && model.isGroupsScreen());

    if (model.hasDialog()) {
      // The model's pending dialog builder is built and shown through the base activity.
      ActionDialog dialog = model.takeDialog().create();
      getBaseActivity().showDialog(dialog);
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // listener is cleared in onDetach, which runs after onDestroyView, so it is still set here.
    listener.removeListener(this);
    slidingPanel.removePanelSlideListener(listener);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // onChanged uses the action bar, so it must exist before this fragment registers for model
    // changes below.
    actionBar = getBaseActivity().getSupportActionBar();
    if (actionBar == null) {
      throw new IllegalStateException("Activity '" + this + "' does not have any ActionBar");
    }
    listener.addListener(this);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putByte("something", (byte) 128);
  }

  @Override public void onClick(View v) {
    listener.onTitleClick();
  }
}
