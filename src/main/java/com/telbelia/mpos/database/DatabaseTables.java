/*
 * Builds the complete current schema for a new database, called from DatabaseHelper.onCreate.
 * Every table is made with TableUtils.createTable, which fails if the table already exists, and
 * seed rows are inserted right after their table: a default VAT rate, the predefined measurement
 * units and one ShopItem. The KnzSettings table is made only when the app profile supports it. Any
 * SQLException is logged and rethrown unchecked, so creation stops at the failing step.
 */
package com.telbelia.mpos.database;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.kooperativa.KnzSettings;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.model.receipt.DocumentPayment;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

class DatabaseTables {

    /**
     * tag, databaseFile and version are used only in the log line.
     */
    public static void createTables(String tag, String databaseFile, int version, DaoProvider daoProvider, ConnectionSource connectionSource) {
        try {
            Log2.info(tag, "onCreate. DB file='" + databaseFile + "', DB version=" + version);
            TableUtils.createTable(connectionSource, Transaction.class);
            TableUtils.createTable(connectionSource, TransactionReceipt.class);
            TableUtils.createTable(connectionSource, Discount.class);
            TableUtils.createTable(connectionSource, GoodsItem.class);
            TableUtils.createTable(connectionSource, ArticleGroupItem.class);
            TableUtils.createTable(connectionSource, ReceiptLogo.class);
            TableUtils.createTable(connectionSource, VatItem.class);
            // The default VAT row needs its table, so this insert must stay after the VatItem
            // table is created.
            daoProvider.getVatItemDao().create(VatItem.DEFAULT);
            TableUtils.createTable(connectionSource, MeasurementUnitItem.class);
            Dao<MeasurementUnitItem, String> tableDao = daoProvider.getMeasurementUnitDao();
            // Seeds the eight predefined measurement units, as an upgraded database has them.
            tableDao.create(MeasurementUnitItem.DEFAULT_COMMON_UNITS);
            tableDao.create(MeasurementUnitItem.KILOGRAM);
            tableDao.create(MeasurementUnitItem.LITER);
            tableDao.create(MeasurementUnitItem.HOUR);
            tableDao.create(MeasurementUnitItem.METER);
            tableDao.create(MeasurementUnitItem.KILOMETER);
            tableDao.create(MeasurementUnitItem.PAIR);
            tableDao.create(MeasurementUnitItem.OTHER);
            TableUtils.createTable(connectionSource, ShopItem.class);
            // Inserts one ShopItem built by its no-argument constructor, so the shop table starts
            // with exactly one row.
            daoProvider.getShopItemDao().create(new ShopItem());
            TableUtils.createTable(connectionSource, DocumentHeader.class);
            TableUtils.createTable(connectionSource, DocumentPayment.class);
            TableUtils.createTable(connectionSource, DocumentItem.class);
            TableUtils.createTable(connectionSource, TransactionLocation.class);
            TableUtils.createTable(connectionSource, SaveEventRecord.class);
            // The KnzSettings table exists only if the app profile supports it when the database
            // is first created.
            if (SmartPosApp.getProfile().knzSupported) {
                TableUtils.createTable(connectionSource, KnzSettings.class);
            }
        } catch (SQLException e) {
            Log2.error(tag, "Can't create database", e);
            // Wrapped because onCreate cannot throw a checked SQLException, and an unchecked one
            // makes the database open fail.
            throw new RuntimeException(e);
        }
    }
}
