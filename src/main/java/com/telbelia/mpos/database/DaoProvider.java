/*
 * Declares one accessor per persisted entity, each returning an ORMLite Dao keyed by that entity's
 * id type (Integer, String or Long) and throwing SQLException when the DAO cannot be obtained.
 * DatabaseHelper implements it, and DatabaseTables takes it as a parameter to seed rows while
 * creating tables, so table creation depends only on this interface and not on the helper class.
 */
package com.telbelia.mpos.database;

import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface DaoProvider {

    Dao<Transaction, Integer> getTransactionDao() throws SQLException;

    Dao<GoodsItem, String> getGoodsItemDao() throws SQLException;

    Dao<ArticleGroupItem, Long> getArticleGroupDao() throws SQLException;

    Dao<VatItem, String> getVatItemDao() throws SQLException;

    Dao<ShopItem, String> getShopItemDao() throws SQLException;

    Dao<ReceiptLogo, Integer> getReceiptLogoDao() throws SQLException;

    Dao<MeasurementUnitItem, String> getMeasurementUnitDao() throws SQLException;

    /**
     * The DAO returned here is for TransactionReceipt rows.
     */
    Dao<TransactionReceipt, Integer> getTransactionEntryDao() throws SQLException;

    Dao<DocumentHeader, String> getDocumentHeaderDao() throws SQLException;

    Dao<TransactionLocation, Long> getTransactionLocationDao() throws SQLException;

    /**
     * The DAO returned here is for SaveEventRecord rows.
     */
    Dao<SaveEventRecord, Integer> getSyncRecordDao() throws SQLException;

    Dao<Discount, Integer> getDiscountDao() throws SQLException;
}
