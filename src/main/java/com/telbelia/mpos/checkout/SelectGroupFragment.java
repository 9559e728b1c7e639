/*
 * Shows a list of article groups that always starts with ALL and FAVORITES, and reports the user's
 * choice to the hosting activity, which must implement ArticleGroupListener. The activity pushes
 * group lists through onChanged. The list is rebuilt only when the custom groups differ, a custom
 * selection is kept if its id still exists, and otherwise the selection falls back to ALL. The
 * selected group survives recreation through saved state, and the action bar is hidden while the
 * sliding panel is mostly or fully open.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.cloud.merchantportal.Objects;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public final class SelectGroupFragment extends TitledFragment implements AdapterView.OnItemClickListener,
    ModelListener<ArticleGroupListener.ArticleGroupsState>, SlidingUpPanelLayout.PanelSlideListener {

  /**
   * Shared with the adapter: index 0 is ALL, index 1 is FAVORITES, and the custom groups follow.
   */
  private final List<ArticleGroupItem> groupItems = new ArrayList<>();

  @BindView(R.id.group_list) AbsListView groupList;
  @BindView(R.id.title) TextView title;
  private ArticleGroupListener listener;
  private ArticleGroupItem selectedGroup;
  private ArticleGroupAdapter groupAdapter;
  private ActionBar actionBar;

  public SelectGroupFragment() {
    groupItems.add(ArticleGroupItem.ALL);
    groupItems.add(ArticleGroupItem.FAVORITES);
    selectedGroup = ArticleGroupItem.ALL;
  }

  /**
   * A null id or no match gives ALL, so a selected group that has been removed falls back to it.
   */
  private ArticleGroupItem findGroupById(Long id) {
    if (id != null) {
      for (ArticleGroupItem groupItem : groupItems) {
        if (id.equals(groupItem.getId())) {
          return groupItem;
        }
      }
    }
    return ArticleGroupItem.ALL;
  }

  private void updateGroups(List<ArticleGroupItem> articleGroups) {
    // A view of the custom part after the two fixed entries. It is only read before the list is
    // rebuilt below.
    List<ArticleGroupItem> currentGroups = groupItems.subList(2, groupItems.size());
    if (!Objects.equals(currentGroups, articleGroups)) {
      groupItems.clear();
      groupItems.add(ArticleGroupItem.ALL);
      groupItems.add(ArticleGroupItem.FAVORITES);
      groupItems.addAll(articleGroups);
      // Only custom selections are looked up again by id, so they point at the object in the new
      // list; ALL and FAVORITES are kept as they are.
      if (selectedGroup.getGroupType() == ArticleGroupItem.GroupType.CUSTOM) {
        selectedGroup = findGroupById(selectedGroup.getId());
      }
      // Needs groupAdapter from onCreateView; this holds because the fragment registers for
      // changes only in onActivityCreated.
      groupAdapter.setSelectedGroup(selectedGroup);
      groupAdapter.notifyDataSetChanged();
      // The listener is told the selection, changed or not, each time the list is rebuilt.
      listener.onArticleGroupSelected(selectedGroup);
    }
  }

  @Override public int getTitleResId() {
    return R.string.title_select_category;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_checkout_select_group, container, false);
    ButterKnife.bind(this, view);
    title.setText(getTitleResId());
    // The header uses the action bar colour stored in the app preferences.
    int actionBarColor = AppPreferences.getInstance().getActionBarColor();
    title.setBackgroundDrawable(new ColorDrawable(actionBarColor));
    // The adapter wraps groupItems itself, so rebuilds in updateGroups show up after
    // notifyDataSetChanged.
    groupAdapter = new ArticleGroupAdapter(getActivity(), groupItems);
    groupList.setAdapter(groupAdapter);
    groupList.setOnItemClickListener(this);
    return view;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    actionBar = getBaseActivity().getSupportActionBar();
    // Throws ClassCastException if the activity is not an ArticleGroupListener.
    listener = (ArticleGroupListener) context;
  }

  @Override public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
      SlidingUpPanelLayout.PanelState newState) {
    // Full expansion hides the action bar even if no slide event crossed the threshold.
    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED && actionBar != null) {
      if (actionBar.isShowing()) {
        actionBar.hide();
      }
    }
  }

  @Override public void onChanged(ArticleGroupListener.ArticleGroupsState state) {
    updateGroups(state.getArticleGroups());
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    listener.removeListener(this);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Starts at ALL without saved state; with saved state the entry must exist, or creation fails.
    ArticleGroupItem savedGroup =
        savedInstanceState == null ? ArticleGroupItem.ALL : savedInstanceState.getParcelable("selectedItem");
    if (savedGroup == null) {
      throw new NullPointerException("savedInstanceState does not contain 'selectedItem': " + savedInstanceState);
    }
    selectedGroup = savedGroup;
  }

  @Override public void onPanelSlide(View panel, float slideOffset) {
    if (actionBar == null) {
      return;
    }
    boolean isShowing = actionBar.isShowing();
    // Past 60 percent of the slide the action bar is hidden, and at or below it the bar is shown;
    // for example, 0.7 hides it and 0.6 shows it.
    if (slideOffset > 0.6) {
      if (isShowing) {
        actionBar.hide();
      }
    } else {
      if (!isShowing) {
        actionBar.show();
      }
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    listener.addListener(this);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("selectedItem", this.selectedGroup);
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Updates the adapter's selection and redraws the visible rows so the check mark moves, then
    // reports the group as checked.
    ArticleGroupItem groupItem = groupAdapter.getArticleAt(position);
    groupAdapter.setSelectedGroup(groupItem);
    selectedGroup = groupItem;
    groupList.invalidateViews();
    listener.onArticleGroupChecked(selectedGroup, true);
  }
}
