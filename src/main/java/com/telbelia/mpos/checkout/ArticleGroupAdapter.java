/*
 * Adapts a list of article groups for a list view, drawing each row as a checkable label next to a
 * star, a coloured circle or an empty slot, depending on the group type. SelectGroupFragment
 * passes in its own group list and sets the current selection through setSelectedGroup. Each bound
 * row compares its item with that selection to decide the check mark. Rows are recycled through a
 * holder kept in the row view's tag.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.view.CircleImageView;

import java.util.List;

import securetrading.mpos.trust.R;

class ArticleGroupAdapter extends ArrayAdapter {

  private final LayoutInflater inflater;
  private ArticleGroupItem selectedGroup;

  ArticleGroupAdapter(Context context, List<ArticleGroupItem> articleItemInGroups) {
    super(context, R.layout.adapter_select_inventory_group_row, articleItemInGroups);
    inflater = LayoutInflater.from(context);
  }

  /**
   * Casts the base adapter's untyped item and turns a null entry into a NullPointerException
   * naming the position, so callers never receive null.
   */
  public ArticleGroupItem getArticleAt(int position) {
    ArticleGroupItem articleGroupItem = (ArticleGroupItem) super.getItem(position);
    if (articleGroupItem == null) {
      throw new NullPointerException("item at position " + position + " is null");
    }
    return articleGroupItem;
  }

  void setSelectedGroup(ArticleGroupItem selectedGroup) {
    this.selectedGroup = selectedGroup;
  }

  /**
   * Routes the list view's own item lookups through the same null check as direct callers.
   */
  @Override public Object getItem(int position) {
    return getArticleAt(position);
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    GroupRowHolder holder;
    // Inflates only when there is no row to recycle; a recycled row always carries the
    // GroupRowHolder that was set as its tag just below.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.adapter_select_inventory_group_row, parent, false);
      holder = new GroupRowHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (GroupRowHolder) convertView.getTag();
    }
    ArticleGroupItem selected = getArticleAt(position);
    holder.bind(selected);
    return convertView;
  }

  private class GroupRowHolder {

    final CheckedTextView labelView;
    final CircleImageView circleView;
    final ImageView imageView;

    public GroupRowHolder(View v) {
      labelView = v.findViewById(R.id.text);
      circleView = v.findViewById(R.id.circle_view);
      imageView = v.findViewById(R.id.image_view);
    }

    /**
     * ALL and FAVORITE rows are bold. ALL makes the image INVISIBLE, so the slot keeps its space,
     * while FAVORITE shows the star. Custom groups hide the image completely and fill the circle
     * with the group's colour string; Color.parseColor throws IllegalArgumentException if that
     * string cannot be parsed.
     */
    void bind(ArticleGroupItem selected) {
      if (selected.getGroupType() == ArticleGroupItem.GroupType.ALL
          || selected.getGroupType() == ArticleGroupItem.GroupType.FAVORITE) {
        labelView.setTypeface(null, Typeface.BOLD);
        if (selected.getGroupType() == ArticleGroupItem.GroupType.ALL) {
          circleView.setVisibility(View.GONE);
          imageView.setVisibility(View.INVISIBLE);
        } else {
          circleView.setVisibility(View.GONE);
          imageView.setVisibility(View.VISIBLE);
          imageView.setBackgroundResource(R.drawable.star);
        }
      } else {
        labelView.setTypeface(null, Typeface.NORMAL);
        imageView.setVisibility(View.GONE);
        circleView.setVisibility(View.VISIBLE);
        circleView.setImageDrawable(new ColorDrawable(Color.parseColor(selected.getColor())));
      }
      // Uses equals against the adapter's selection, so while no selection has been set every row
      // is unchecked.
      labelView.setChecked(selected.equals(selectedGroup));
      labelView.setText(selected.getText());
    }
  }
}
