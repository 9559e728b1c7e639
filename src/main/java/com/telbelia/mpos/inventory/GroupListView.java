/*
 * Contract for the group management screen, observed through ArticleGroupsState. It also holds a
 * shared sentinel whose id is Long.MAX_VALUE, which GroupListAdapter compares by identity to draw
 * its add-group row.
 */
package com.telbelia.mpos.inventory;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;

import java.util.List;

interface GroupListView extends ModelObservable<ArticleGroupsState> {

    ArticleGroupItem addGroupItem = new ArticleGroupItem() {

        @Override
        public Long getId() {
            return Long.MAX_VALUE;
        }

        @Override
        public String toString() {
            return "ADD_GROUP_ITEM";
        }
    };


    void reorderGroups(List<ArticleGroupItem> articleGroups, int oldPosition, int newPosition);

    void openGroup(ArticleGroupItem group);

    void removeGroup(ArticleGroupItem group);

    void validateGroupName(String name);

    void saveGroup(String name, String color);

    void addNewGroup();

}
