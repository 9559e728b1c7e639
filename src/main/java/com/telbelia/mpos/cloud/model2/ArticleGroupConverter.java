/*
 * Maps a cloud category name to a local article group. An empty name gives the shared ALL group. A
 * name that matches a stored group gives that group. Any other name gives a new group that is
 * saved first.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.util.StringUtils;

class ArticleGroupConverter extends Converter<String, ArticleGroupItem> {

    ArticleGroupConverter(Context context) {
        super(context);
        articleGroupDao = new InventoryGroupProvider(context);
    }

    public ArticleGroupItem getOrCreate(String articleGroupName) {
        if (StringUtils.isEmpty(articleGroupName)) {
            return ArticleGroupItem.ALL;
        } else if (articleGroupDao.getByName(articleGroupName) != null) {
            return articleGroupDao.getByName(articleGroupName);
        }

        // A group is created only when no stored group has this name, so items that share a
        // category reuse one group.
        ArticleGroupItem articleGroup = new ArticleGroupItem();
        articleGroup.setText(articleGroupName);
        articleGroupDao.create(articleGroup);

        return articleGroup;
    }

    private final InventoryGroupProvider articleGroupDao;
}
