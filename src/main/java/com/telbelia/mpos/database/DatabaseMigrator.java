/*
 * Brings an SQLite database for the ORMLite-mapped entities from schema versions 2 to 6 up to
 * version 7. onUpgrade checks each starting version in turn and returns the version it reaches.
 * Version 2 rebuilds the tables from scratch, versions 3 to 5 add transaction columns with raw
 * ALTER statements, and version 6 runs inside one SQLite transaction. That transaction creates the
 * version 7 tables, then copies goods items, transactions and receipts into freshly built tables.
 * Each copy backs up columns into a temporary table, drops the table, recreates it from the entity
 * class and reinserts the rows.
 */
package com.telbelia.mpos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.receipt.DocumentHeader;
import com.telbelia.mpos.model.receipt.DocumentItem;
import com.telbelia.mpos.model.receipt.DocumentPayment;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Upgrades the older schema versions, 2 through 6, in place. Each block raises oldVersion, so the
 * blocks run one after another in a single call.
 */
class DatabaseMigrator {

    private static final String tag = Log2.shortTagOf(DatabaseMigrator.class);
    private final DatabaseHelper databaseHelper;
    /**
     * Filled by getTransactionDao on first use; it stays null unless a version 3, 4 or 5 step
     * needs it.
     */
    private Dao<Transaction, Integer> transactionDao = null;

    DatabaseMigrator(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Fetches the Transaction DAO from the helper once and reuses it for each later ALTER in the
     * same upgrade.
     */
    private Dao<Transaction, Integer> getTransactionDao() throws SQLException {
        if (transactionDao == null) {
            transactionDao = databaseHelper.getDao(Transaction.class);
        }
        return transactionDao;
    }

    /**
     * Returns a random UUID that is not yet in uids and records it there, so calls that share one
     * set never hand out the same value twice.
     */
    private String generateUniqueUuid(Set<String> uids) {
        String newUid;
        do {
            newUid = UUID.randomUUID().toString();
        } while (!uids.add(newUid)); // if add fail, uuid is already in use, so round again
        return newUid;
    }

    /**
     * Rebuilds goods_items with the current GoodsItem columns. The old id is copied into uid, each
     * row gets the default VAT and unit uids and a created_timestamp of 0, and then each copied id
     * is swapped for a fresh UUID. onUpgrade creates those default VAT and unit rows first,
     * through createVersion7Tables.
     */
    private void migrateGoodsItems(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Log2.info(tag, "Migrating transactions table to new scheme");
        // Only these five columns survive; any other column of the old table is lost when it is
        // dropped.
        db.execSQL("CREATE TEMPORARY TABLE goods_items_backup(id,name,imagePath,price,currency)");
        db.execSQL("INSERT INTO goods_items_backup SELECT id,name,imagePath,price,currency FROM goods_items");
        db.execSQL("DROP TABLE goods_items");                           // delete old table
        // Creates the table from GoodsItem's current mapping, so the uid, vat_id, unit and
        // created_timestamp columns exist for the insert below.
        TableUtils.createTable(connectionSource, GoodsItem.class);      // create new one
        // Example: an old row with id 12 becomes a row whose uid holds 12, whose vat_id and unit
        // hold the default uids, and whose created_timestamp is 0.
        String updateSql = "INSERT INTO goods_items (uid,name,imagePath,price,currency,vat_id,unit,created_timestamp) " +
                "SELECT id,name,imagePath,price,currency,'"+ VatItem.DEFAULT.getUid() + "','" + MeasurementUnitItem.DEFAULT_COMMON_UNITS.getUid() + "',0 FROM goods_items_backup";
        db.execSQL(updateSql);
        db.execSQL("DROP TABLE goods_items_backup");
        // the uid column now holds the old ids, replace each of them with a generated UUID
        Cursor rows = db.rawQuery("SELECT uid from goods_items", null);
        HashSet<String> uuids = new HashSet<>();
        if (rows != null) {
            Log2.info(tag, "Found " + rows.getCount() + " items without UID. Lets set it.");
            // On an empty table, moveToFirst leaves isAfterLast true, so the loop body never runs.
            rows.moveToFirst();
            while(!rows.isAfterLast()) {
                String originalUid = rows.getString(0);
                String newUid = generateUniqueUuid(uuids);
                Log2.info(tag, "Replacing old id=" + originalUid + " with new UUID='" + newUid + "'");
                ContentValues rowUpdateValues = new ContentValues();
                rowUpdateValues.put("uid", newUid);
                // Matches rows on the old value, and exactly one row must change. Two goods rows
                // that shared an old id would both match, the count would be 2, and the migration
                // would abort.
                int updatedRows = db.update("goods_items", rowUpdateValues, "uid=?", new String[] { originalUid });
                if (updatedRows != 1) {
                    // The cursor is closed before throwing; inside onUpgrade's version 6 block
                    // this exception ends in a rollback of the whole transaction.
                    rows.close();
                    throw new RuntimeException("Unable to update item with uid=" + originalUid + " to new value '" + newUid +"'");
                }
                rows.moveToNext();
            }
            rows.close();
        }
    }

    /**
     * Rebuilds transactions from the current Transaction mapping while keeping every row and its
     * id. The old uuid column is copied into the new guid column, and the other listed columns
     * keep their names. Any further columns of the new table are left to the table's defaults.
     */
    private void migrateTransactions(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Log2.info(tag, "Migrating transactions table to new scheme");
        db.execSQL("CREATE TEMPORARY TABLE transactions_backup(id,uuid,paymentId,paymentIdCard,orderNumber,merchantId,aquirerCode,secretToken," +
                "deviceId,date,amount,currencyCode,paymentMethod,transactionType,state,responseCode,reversal,itemsDetail,hasSignature," +
                "variableSymbol,authCode)");
        Log2.verbose(tag, "TEMPORARY TABLE transactions_backup created");
        db.execSQL("INSERT INTO transactions_backup " +
                "SELECT id,uuid,paymentId,paymentIdCard,orderNumber,merchantId,aquirerCode,secretToken," +
                "deviceId,date,amount,currencyCode,paymentMethod,transactionType,state,responseCode,reversal,itemsDetail,hasSignature," +
                "variableSymbol,authCode " +
                "FROM transactions");
        // The cursor is opened only to log the row count and is closed at once.
        Cursor rows = db.rawQuery("select id from transactions_backup", null);
        Log2.verbose(tag, "TEMPORARY TABLE transactions_backup filled with " + rows.getCount() + " records");
        rows.close();
        Log2.verbose(tag, "Dropping old transactions table and creating new one");
        // The drop must come before createTable because the new table reuses the name
        // transactions.
        db.execSQL("DROP TABLE transactions");
        TableUtils.createTable(connectionSource, Transaction.class);
        Log2.verbose(tag, "Filling new transactions table with old records");
        // Both column lists are matched by position, which is how the backup's uuid feeds guid in
        // the new table.
        db.execSQL("INSERT INTO transactions (id,guid,paymentId,paymentIdCard,orderNumber,merchantId,aquirerCode,secretToken," +
                "deviceId,date,amount,currencyCode,paymentMethod,transactionType,state,responseCode,reversal,itemsDetail,hasSignature," +
                "variableSymbol,authCode)" +
                "SELECT id,uuid,paymentId,paymentIdCard,orderNumber,merchantId,aquirerCode,secretToken," +
                "deviceId,date,amount,currencyCode,paymentMethod,transactionType,state,responseCode,reversal,itemsDetail,hasSignature," +
                "variableSymbol,authCode " +
                "FROM transactions_backup");
        Cursor newTableRows = db.rawQuery("select id from transactions", null);
        Log2.verbose(tag, "New table transactions filled with " + newTableRows.getCount() + " records");
        newTableRows.close();
        Log2.verbose(tag, "Dropping temporary table transactions_backup");
        db.execSQL("DROP TABLE transactions_backup");
    }

    /**
     * Follows the same backup, drop, recreate and refill sequence as migrateTransactions. All four
     * columns are copied under unchanged names, so transaction_id still points at the preserved
     * transaction ids.
     */
    private void migrateTransactionReceipts(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        Log2.info(tag, "Migrating transaction receipts table to new scheme");
        db.execSQL("CREATE TEMPORARY TABLE transaction_receipt_backup(id,type,text,transaction_id)");
        Log2.verbose(tag, "TEMPORARY TABLE transaction_receipt_backup created");
        db.execSQL("INSERT INTO transaction_receipt_backup " +
                "SELECT id,type,text,transaction_id " +
                "FROM transaction_receipt");
        Cursor rows = db.rawQuery("select id from transaction_receipt_backup", null);
        Log2.verbose(tag, "TEMPORARY TABLE transaction_receipt_backup filled with " + rows.getCount() + " records");
        rows.close();
        Log2.verbose(tag, "Dropping old transaction_receipt table and creating new one");
        db.execSQL("DROP TABLE transaction_receipt");
        TableUtils.createTable(connectionSource, TransactionReceipt.class);
        Log2.verbose(tag, "Filling new transaction_receipt table with old records");
        db.execSQL("INSERT INTO transaction_receipt (id,type,text,transaction_id)" +
                "SELECT id,type,text,transaction_id " +
                "FROM transaction_receipt_backup");
        Cursor newTableRows = db.rawQuery("select id from transaction_receipt", null);
        Log2.verbose(tag, "New table transaction_receipt filled with " + newTableRows.getCount() + " records");
        newTableRows.close();
        Log2.verbose(tag, "Dropping temporary table transaction_receipt_backup");
        db.execSQL("DROP TABLE transaction_receipt_backup");
    }

    /**
     * Runs the block for the starting version and each later one up to 7, then returns the version
     * actually reached. A starting version of 1 or below, or 7 and above, matches no block and is
     * returned unchanged. Example: oldVersion 4 adds authCode (to 5), then uuid with its unique
     * index (to 6), then the version 7 rebuild, and returns 7. newVersion appears only in log
     * text.
     */
    int onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log2.info(tag, "onUpgrade from version " + oldVersion + " to version " + newVersion);
        // Recreate tables instead of migrating data
        if (oldVersion == 2) {
            // Passing true to dropTable ignores errors, so a missing table does not stop the
            // rebuild; goods_items is dropped with raw SQL instead.
            try {
                TableUtils.dropTable(connectionSource, Transaction.class, true);
                TableUtils.dropTable(connectionSource, TransactionReceipt.class, true);
                db.execSQL("drop table if exists `goods_items`");
                // onCreate makes only the transactions and transaction_receipt tables; goods items
                // and the version 7 tables are added right after.
                onCreate(connectionSource);
                // The recreated tables already have the current columns, so the rest of the
                // current schema is created here and the later steps are skipped.
                TableUtils.createTable(connectionSource, GoodsItem.class);
                createVersion7Tables(connectionSource);
                oldVersion = 7;
            } catch (SQLException e) {
                Log2.error(tag, "Can't drop databases", e);
                // Each failure is rethrown unchecked because onUpgrade declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        // Add variable symbol to transactions
        if (oldVersion == 3) {
            try {
                // ADD COLUMN without a default leaves every existing row with NULL in the new
                // column.
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN variableSymbol TEXT;");
                oldVersion = 4;
            } catch (SQLException e) {
                Log2.error(tag, "Can't add 'variableSymbol' column to the 'Transactions' table", e);
                throw new RuntimeException(e);
            }
        }

        // Add authorization code to transactions
        if (oldVersion == 4) {
            try {
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN authCode TEXT;");
                oldVersion = 5;
            } catch (SQLException e) {
                Log2.error(tag, "Can't add 'authCode' column to the 'Transactions' table", e);
                throw new RuntimeException(e);
            }
        }

        // Add unique UUID column to transactions
        if (oldVersion == 5) {
            try {
                getTransactionDao().executeRaw("ALTER TABLE `transactions` ADD COLUMN uuid TEXT;");
                // The unique index is built while every row's uuid is still NULL. SQLite treats
                // NULLs as distinct, so existing rows do not violate it.
                getTransactionDao().executeRaw("create unique index unique_transactions_uuid on transactions(uuid);");
                oldVersion = 6;
            } catch (SQLException e) {
                Log2.error(tag, "Can't add 'uuid' column to the 'Transactions' table", e);
                throw new RuntimeException(e);
            }
        }

        // Introduce price lists and receipt entities, migrate transactions, transaction_receipt and goods_items
        if (oldVersion == 6) {
            // Everything below, including the version 7 tables, commits together or not at all.
            // endTransaction in finally commits only if setTransactionSuccessful was reached and
            // otherwise rolls back.
            db.beginTransaction();
            try {
                // Must run before migrateGoodsItems, because the copied goods rows get the uids of
                // the default VAT and unit rows created here.
                createVersion7Tables(connectionSource);
                migrateGoodsItems(db, connectionSource);
                migrateTransactions(db, connectionSource);
                migrateTransactionReceipts(db, connectionSource);
                db.setTransactionSuccessful();
                oldVersion = 7;
            } catch (Exception e) {
                Log2.error(tag, "Cannot perform update from version " + oldVersion + " to " + newVersion, e);
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
        }

        return oldVersion;
    }

    /**
     * Creates the tables that version 7 introduced, with their default rows.
     */
    private void createVersion7Tables(ConnectionSource connectionSource) throws SQLException {
        // Each table is created before its rows go in through the helper's DAOs. One VAT default,
        // three measurement units and one ShopItem built by its no-argument constructor are
        // written.
        TableUtils.createTable(connectionSource, VatItem.class);
        databaseHelper.getVatItemDao().create(VatItem.DEFAULT);
        TableUtils.createTable(connectionSource, MeasurementUnitItem.class);
        databaseHelper.getMeasurementUnitDao().create(MeasurementUnitItem.DEFAULT_COMMON_UNITS);
        databaseHelper.getMeasurementUnitDao().create(MeasurementUnitItem.KILOGRAM);
        databaseHelper.getMeasurementUnitDao().create(MeasurementUnitItem.LITER);
        TableUtils.createTable(connectionSource, ArticleGroupItem.class);
        TableUtils.createTable(connectionSource, ReceiptLogo.class); // receipt logos
        TableUtils.createTable(connectionSource, ShopItem.class); // shop create
        databaseHelper.getShopItemDao().create(new ShopItem());
        TableUtils.createTable(connectionSource, DocumentHeader.class);
        TableUtils.createTable(connectionSource, DocumentPayment.class);
        TableUtils.createTable(connectionSource, DocumentItem.class);
    }

    /**
     * Creates only the transactions and transaction_receipt tables, and wraps a failure in
     * RuntimeException; the version 2 rebuild calls it and then adds the other tables itself.
     */
    public void onCreate(ConnectionSource connectionSource) {
        try {
            Log2.info(tag, "onCreate");
            TableUtils.createTable(connectionSource, Transaction.class);
            TableUtils.createTable(connectionSource, TransactionReceipt.class);
        } catch (SQLException e) {
            Log2.error(tag, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

}
