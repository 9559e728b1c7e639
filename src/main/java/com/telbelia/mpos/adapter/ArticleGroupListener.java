/*
 * Contract for a view that reacts when an article group is selected or has its check state
 * changed, and that is tied through ModelObservable to a state of type T.
 */
package com.telbelia.mpos.adapter;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;

import java.util.List;

public interface ArticleGroupListener<T extends ArticleGroupListener.ArticleGroupsState> extends ModelObservable<T> {

    void onArticleGroupSelected(ArticleGroupItem articleGroupItem);

    void onArticleGroupChecked(ArticleGroupItem articleGroupItem, boolean checked);

    /**
     * Base for that state; each subclass supplies the list of article groups.
     */
    abstract class ArticleGroupsState<T extends ArticleGroupsState> extends ObservableModel<T> {

        public abstract List<ArticleGroupItem> getArticleGroups();
    }
}
