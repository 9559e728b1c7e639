/*
 * Queries and changes GoodsItem rows, keyed by String uid, through ORMLite. It also uses the
 * ArticleGroupItem dao, but only as a LEFT JOIN target so that the category sort can read the
 * group's `order` column. Listing and searching share three raw ORDER BY strings: frequency,
 * category and alphabetical. search builds a filtered query from a group, a sort and a text, and
 * falls back to the plain sorted listing when there is neither a group filter nor any text. Errors
 * are logged and turned into null, 0, -1, false or an empty result, depending on the method.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CheckoutSortVariant;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Database provider for {@link GoodsItem} entity.
 */
public class InventoryItemProvider implements EntityProvider {
    private static final String logTag = Log2.shortTagOf(InventoryItemProvider.class);
    private Dao<GoodsItem, String> itemDao;
    /**
     * Used only to add the group table as a LEFT JOIN for the category sort.
     */
    private Dao<ArticleGroupItem, Long> groupDao;

    public InventoryItemProvider(Context context) {
        try {
            DaoProvider daoProvider = new DatabaseHelperProvider().getHelper(context);
            itemDao = daoProvider.getGoodsItemDao();
            groupDao = daoProvider.getArticleGroupDao();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to create InventoryProvider instance", e);
            throw new IllegalStateException("Unable to create InventoryProvider instance", e);
        }
    }

    /**
     * Builds the WHERE clause in three steps: a group filter, then a text filter added with AND,
     * then the ORDER BY. The join is added last, and only for the category sort.
     */
    private PreparedQuery<GoodsItem> buildSearchQuery(ArticleGroupItem group, CheckoutSortVariant sort, CharSequence searchText) throws SQLException {
        QueryBuilder<GoodsItem, String> queryBuilder = itemDao.queryBuilder();

        // Filter for the group constraint and favorite property
        Where<GoodsItem, String> where = queryBuilder.where();
        // CUSTOM limits the items to that group's ag_code_id, and FAVORITE to items marked
        // favorite. Any other type, ALL included, adds no clause.
        switch (group.getGroupType()) {
            case CUSTOM:
                where.eq("ag_code_id", group);
                break;
            case FAVORITE:
                where.eq("favorite", true);
                break;
        }

        // Filter the search text
        if (!StringUtils.isEmpty(searchText)) {
            // The name is matched against the NFD-normalised search text, EAN and ANR against the text as entered
            SelectArg normalised = new SelectArg('%' + Normalizer.normalize(searchText, Normalizer.Form.NFD) + '%');
            SelectArg eanSearch = new SelectArg("%" + searchText + "%");
            SelectArg anrSearch = new SelectArg("%" + searchText + "%");

            where.like("name", normalised).or().like("ean", eanSearch).or().like("anr", anrSearch);
            // The text conditions are joined to the group clause as a whole; for ALL there is none.
            if (ArticleGroupItem.GroupType.ALL != group.getGroupType()) {
                where.and(2);
            }
        }

        // Sort the result
        String orderByString;
        switch (sort) {
            case FREQUENCY:
                orderByString = "`frequency_index` DESC, `name` COLLATE NOCASE";
                break;
            case CATEGORY:
                // The CASE puts items whose `order` is NULL last, meaning items with no matching
                // group row. The rest are sorted by group order, with favorites first inside each
                // order and then by name, ignoring case.
                orderByString = "CASE WHEN `order` IS NULL THEN 1 ELSE 0 END, `order` ASC, `favorite` DESC, `name` COLLATE NOCASE";
                break;
            case ALPHABET:
            default:
                orderByString = "`name` COLLATE NOCASE";
                break;
        }
        // Ads the order by string
        queryBuilder.orderByRaw(orderByString);

        // Category version needs a join with the groups
        if (sort == CheckoutSortVariant.CATEGORY) {
            // A LEFT join keeps items that have no group; their `order` is NULL and the CASE
            // places them last.
            queryBuilder.leftJoin(groupDao.queryBuilder());
        }
        return queryBuilder.prepare();
    }

    /**
     * Lists all items with the given ORDER BY and no filter. Null means the query failed.
     */
    private List<GoodsItem> queryItems(String orderByString) {
        try {
            QueryBuilder<GoodsItem, String> qb = itemDao.queryBuilder();
            qb.orderByRaw(orderByString);

            // The join is chosen by exact text equality with the category string that getAllSorted
            // passes in. If one copy of that text changes without the other, the join to the group
            // table, which carries `order`, is dropped.
            if ("CASE WHEN `order` IS NULL THEN 1 ELSE 0 END, `order` ASC, `favorite` DESC, `name` COLLATE NOCASE".equals(orderByString)) {
                qb.leftJoin(groupDao.queryBuilder());
            }
            PreparedQuery<GoodsItem> prepare = qb.prepare();
            return itemDao.query(prepare);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get all Inventory Items from database", e);
        }
        return null;
    }

    public int create(GoodsItem articleItem) {
        try {
            return itemDao.create(articleItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to save new Inventory Item into database. articleItem=" + articleItem, e);
            return 0;
        }
    }

    @Override
    public int delete(Object data) {
        return delete((GoodsItem) data);
    }

    public int deleteItems(Collection<GoodsItem> items) {
        try {
            return itemDao.delete(items);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete InventoryItems from database. articleItems=" + items, e);
            return 0;
        }
    }

    /**
     * Counts the items whose vat_id matches any of the arguments. A null argument adds IS NULL,
     * because vat_id = NULL never matches. For example, (a, null) becomes vat_id = a OR vat_id IS
     * NULL, with or(n) folding all n clauses into one. -1 marks an error, which keeps it apart
     * from a true count of 0.
     */
    public long countByVats(VatItem... vats) {
        try {
            QueryBuilder<GoodsItem, String> queryBuilder = itemDao.queryBuilder();
            Where<GoodsItem, String> where = queryBuilder.where();
            for (VatItem vat : vats) {
                if (vat == null) {
                    where.isNull("vat_id");
                } else {
                    where.eq("vat_id", vat);
                }
            }
            where.or(vats.length);
            queryBuilder.orderByRaw("`name` COLLATE NOCASE");
            return queryBuilder.countOf();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItem for vats=" + Arrays.toString(vats), e);
        }
        return -1;
    }

    /**
     * Null both when no row has the id and when the query fails.
     */
    public GoodsItem getById(String id) {
        try {
            return itemDao.queryForId(id);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get Inventory Item from database. itemId=" + id, e);
            return null;
        }
    }

    public List<GoodsItem> getAllItems() {
        // The sort comes from the stored app preference each time this is called.
        CheckoutSortVariant sortVariant = AppPreferences.getInstance().getCheckoutSortVariant();
        return getAllSorted(sortVariant);
    }

    /**
     * These strings must stay identical to the ones in buildSearchQuery and to the one checked in
     * queryItems.
     */
    public List<GoodsItem> getAllSorted(CheckoutSortVariant sortVariant) {
        String orderByString;
        switch (sortVariant) {
            case FREQUENCY:
                orderByString = "`frequency_index` DESC, `name` COLLATE NOCASE";
                break;
            case CATEGORY:
                orderByString = "CASE WHEN `order` IS NULL THEN 1 ELSE 0 END, `order` ASC, `favorite` DESC, `name` COLLATE NOCASE";
                break;
            case ALPHABET:
            default:
                orderByString = "`name` COLLATE NOCASE";
                break;
        }
        return queryItems(orderByString);
    }

    public List<GoodsItem> search(ArticleGroupItem group, CheckoutSortVariant sort, CharSequence searchText) {
        ArticleGroupItem searchGroup = group;
        // A null group is searched as ALL.
        if (searchGroup == null) {
            searchGroup = ArticleGroupItem.ALL;
        }
        // With no group filter and no text, the WHERE clause would stay empty, so the plain sorted
        // listing is used instead.
        if (ArticleGroupItem.GroupType.ALL == searchGroup.getGroupType() && StringUtils.isEmpty(searchText)) {
            return getAllSorted(sort);
        }

        try {
            PreparedQuery<GoodsItem> query = buildSearchQuery(searchGroup, sort, searchText);
            return itemDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get inventory items from database with group='" + group + "', checkoutSortVariant='" + sort + "', searchText='" + searchText + '\'', e);
            return null;
        }
    }

    public List<GoodsItem> getByVat(VatItem vatItem) {
        try {
            QueryBuilder<GoodsItem, String> queryBuilder = itemDao.queryBuilder();
            Where<GoodsItem, String> where = queryBuilder.where();
            where.eq("vat_id", vatItem);
            queryBuilder.orderByRaw("`name` COLLATE NOCASE");
            PreparedQuery<GoodsItem> query = queryBuilder.prepare();
            return itemDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItem for vat=" + vatItem, e);
            return null;
        }
    }

    /**
     * Returns all items in the given currency except the one whose uid is id, sorted by name.
     */
    public List<GoodsItem> getByCurrencyExcept(String id, String currency) {
        try {
            QueryBuilder<GoodsItem, String> queryBuilder = itemDao.queryBuilder();
            Where<GoodsItem, String> where = queryBuilder.where();
            where.ne("uid", id).and().eq("currency", currency);
            queryBuilder.orderByRaw("`name` COLLATE NOCASE");
            PreparedQuery<GoodsItem> query = queryBuilder.prepare();
            return itemDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItems by currency and except item =" + id, e);
            return null;
        }
    }

    /**
     * Sets ag_code_id to NULL on every item in the group with this id, so those items no longer
     * point at it. Nothing is reported back, and a failure is only logged.
     */
    public void clearGroup(Long id) {
        try {
            UpdateBuilder<GoodsItem, String> updateBuilder = itemDao.updateBuilder();
            Where<GoodsItem, String> where = updateBuilder.where();
            where.eq("ag_code_id", id);

            updateBuilder.setWhere(where);
            updateBuilder.updateColumnValue("ag_code_id", null);
            updateBuilder.update();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update group name from '" + id + "' to '" + null + '\'', e);
        }
    }

    public Dao.CreateOrUpdateStatus createOrUpdate(GoodsItem articleItem) {
        try {
            return itemDao.createOrUpdate(articleItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to save new Inventory Item into database. articleItem=" + articleItem, e);
            return new Dao.CreateOrUpdateStatus(false, false, 0);
        }
    }

    @Override
    public int create(Object data) {
        return create((GoodsItem) data);
    }

    public List<GoodsItem> getAllAlphabetical() {
        return queryItems("`name` COLLATE NOCASE");
    }

    public GoodsItem getByEan(String ean) {
        try {
            // When several items share an EAN, the first row returned is used.
            List<GoodsItem> items = itemDao.queryForEq("ean", ean);
            if (!items.isEmpty()) {
                return items.get(0);
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItem for ean=" + ean, e);
        }
        return null;
    }

    public List<GoodsItem> getByVatNot(VatItem vat) {
        try {
            // A null vat returns an empty list without querying. Errors also return an empty list,
            // not null.
            if (vat == null)
                return Collections.emptyList();
            QueryBuilder<GoodsItem, String> queryBuilder = itemDao.queryBuilder();
            Where<GoodsItem, String> where = queryBuilder.where();
            where.ne("vat_id", vat);
            queryBuilder.orderByRaw("`name` COLLATE NOCASE");
            PreparedQuery<GoodsItem> query = queryBuilder.prepare();
            return itemDao.query(query);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItems for vat !=" + vat, e);
            return Collections.emptyList();
        }
    }

    public int update(GoodsItem articleItem) {
        try {
            return itemDao.update(articleItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to update InventoryItem in database. articleItem=" + articleItem, e);
            return 0;
        }
    }

    /**
     * Loads every item and deletes them in one call. getAllAlphabetical returns null on error, and
     * then nothing is deleted.
     */
    public void deleteAll() {
        try {
            List<GoodsItem> goodsItems = getAllAlphabetical();

            if (goodsItems != null) {
                if (!goodsItems.isEmpty()) {
                    itemDao.delete(goodsItems);
                }
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete all ArticleItems ", e);
        }
    }

    public boolean exists(String id) {
        try {
            return itemDao.idExists(id);
        } catch (SQLException e) {
            Log2.error(logTag, "An error occurred during calling #idExists(" + id + ")", e);
            return false;
        }
    }

    public int delete(GoodsItem articleItem) {
        try {
            return itemDao.delete(articleItem);
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to delete InventoryItem from database. articleItem=" + articleItem, e);
            return 0;
        }
    }

    /**
     * -1 marks a failed count.
     */
    public long count() {
        try {
            return itemDao.countOf();
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get count of all Inventory Items from database", e);
            return -1;
        }
    }

    /**
     * Does a reverse lookup: it finds the item whose attached_article_id is mainItem's uid, that
     * is, the item that has mainItem attached. If several match, the first is returned.
     */
    public GoodsItem getAttachedItem(GoodsItem mainItem) {
        if (mainItem == null) {
            return null;
        }

        try {
            List<GoodsItem> items = itemDao.queryForEq("attached_article_id", mainItem.getUid());
            if (!items.isEmpty()) {
                return items.get(0);
            }
        } catch (SQLException e) {
            Log2.error(logTag, "Unable to get ArticleItem for attachedArticle=" + mainItem.getUid(), e);
        }
        return null;
    }

    /**
     * Collects every item that some other item points to as its attached article. The HashSet
     * drops repeats by the items' equality, and a failed listing gives an empty set.
     */
    public Set<GoodsItem> getAttachedItems() {
        Set<GoodsItem> resultList = new HashSet<GoodsItem>();
        List<GoodsItem> goodsItems = getAllAlphabetical();
        if (goodsItems == null) {
            return resultList;
        }
        for (GoodsItem goodsItem : goodsItems) {
            if (goodsItem.getAttachedArticle() != null) {
                resultList.add(goodsItem.getAttachedArticle());
            }
        }
        return resultList;
    }
}
