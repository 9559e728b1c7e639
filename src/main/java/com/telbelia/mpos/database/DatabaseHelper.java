/*
 * Opens the app's SQLite database through ORMLite, hands out a DAO per entity through getDao, and
 * builds or upgrades the schema. A fresh install runs onCreate, which delegates to
 * DatabaseTables.createTables. onUpgrade walks a chain of version steps: each block applies one
 * change and advances the local oldVersion, so a database at version 2 passes through every later
 * block in order up to 13, after which DatabaseUpgradeBuilder supplies the migrations to
 * newVersion. A database without vat_items takes a separate DatabaseMigrator path and returns
 * early. A SQLException in any step is logged and rethrown unchecked, so it escapes onUpgrade and
 * opening the database fails.
 */
package com.telbelia.mpos.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements DaoProvider {

    private static final String TAG = DatabaseHelper.class.getName();

    private static final String DATABASE_FILE = "aevi_smartpos.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as the old one,
     * and the migrations built at the end of onUpgrade must reach this value.
     */
    public static final int CURRENT_DATABASE_VERSION = 29;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_FILE, null, CURRENT_DATABASE_VERSION);
    }

    /**
     * The name is bound as a query parameter; a null cursor counts as no table, and the cursor is
     * closed before returning.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result;
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{tableName});
        result = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    public Dao<Transaction, Integer> getTransactionDao() throws SQLException {
        return getDao(Transaction.class);
    }

    @Override
    public Dao<GoodsItem, String> getGoodsItemDao() throws SQLException {
        return getDao(GoodsItem.class);
    }

    @Override
    public Dao<ArticleGroupItem, Long> getArticleGroupDao() throws SQLException {
        return getDao(ArticleGroupItem.class);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public Dao<VatItem, String> getVatItemDao() throws SQLException {
        return getDao(VatItem.class);
    }

    @Override
    public Dao<ShopItem, String> getShopItemDao() throws SQLException {
        return getDao(ShopItem.class);
    }

    @Override
    public Dao<ReceiptLogo, Integer> getReceiptLogoDao() throws SQLException {
        return getDao(ReceiptLogo.class);
    }

    @Override
    public Dao<MeasurementUnitItem, String> getMeasurementUnitDao() throws SQLException {
        return getDao(MeasurementUnitItem.class);
    }

    @Override
    public Dao<TransactionReceipt, Integer> getTransactionEntryDao() throws SQLException {
        return getDao(TransactionReceipt.class);
    }

    @Override
    public Dao<DocumentHeader, String> getDocumentHeaderDao() throws SQLException {
        return getDao(DocumentHeader.class);
    }

    @Override
    public Dao<TransactionLocation, Long> getTransactionLocationDao() throws SQLException {
        return getDao(TransactionLocation.class);
    }

    @Override
    public Dao<SaveEventRecord, Integer> getSyncRecordDao() throws SQLException {
        return getDao(SaveEventRecord.class);
    }

    @Override
    public Dao<Discount, Integer> getDiscountDao() throws SQLException {
        return getDao(Discount.class);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        // Passes this helper as the DaoProvider, so seeding uses the same DAOs served to the rest
        // of the app.
        DatabaseTables.createTables(TAG, DATABASE_FILE, CURRENT_DATABASE_VERSION, this, cs);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int initialOldVersion, int newVersion) {

        // A local copy that each step advances, so the next block sees the version just reached;
        // starting at 3, the blocks for 3, 4, 5 and onward all run in one call.
        int oldVersion = initialOldVersion;

        Log2.info(TAG, "onUpgrade - upgrading from " + oldVersion + " to " + newVersion);

        // A missing vat_items table marks scheme v1, whatever oldVersion says. DatabaseMigrator
        // rebuilds the tables it knows in the current schema, and the steps below are skipped. The
        // tables and units that only later steps add are created here.
        if (!tableExists(db, "vat_items")) {
            // Schema v2 table does not exist, it is from version 1
            Log2.info(TAG, "Table 'vat_items' does not exist. We are doing update from scheme v1 to scheme v2");
            DatabaseMigrator dbMigrator = new DatabaseMigrator(DatabaseHelper.this);
            // The returned version is only logged; this path returns regardless of its value.
            int migratedVersion = dbMigrator.onUpgrade(db, cs, oldVersion, newVersion);
            Log2.info(TAG, "Upgrade to scheme v2 finished successfully with current oldVersion=" + migratedVersion);
            try {
                // createTableIfNotExists leaves in place any of these tables the migrator already
                // made.
                TableUtils.createTableIfNotExists(cs, Discount.class);
                TableUtils.createTableIfNotExists(cs, TransactionLocation.class);
                TableUtils.createTableIfNotExists(cs, SaveEventRecord.class);
                // createIfNotExists inserts a unit only when its id is not already stored, so
                // units already present are left unchanged.
                for (MeasurementUnitItem unit : new MeasurementUnitItem[]{MeasurementUnitItem.HOUR, MeasurementUnitItem.METER,
                        MeasurementUnitItem.KILOMETER, MeasurementUnitItem.PAIR, MeasurementUnitItem.OTHER}) {
                    getMeasurementUnitDao().createIfNotExists(unit);
                }
            } catch (SQLException e) {
                Log2.error(TAG, "Can't create the tables added after scheme v2", e);
                throw new RuntimeException(e);
            }
            // Returning here skips both the numbered steps and the DatabaseUpgradeBuilder
            // migrations.
            return;
        }

        if (oldVersion == 2) {
            try {
                // Version 2 is rebuilt, not altered: the true flag ignores errors while dropping
                // these three tables, then onCreate creates the full current schema.
                TableUtils.dropTable(cs, Transaction.class, true);
                TableUtils.dropTable(cs, TransactionReceipt.class, true);
                TableUtils.dropTable(cs, GoodsItem.class, true);
                onCreate(db, cs);
                oldVersion = 3;
            } catch (SQLException e) {
                Log2.error(TAG, "Can't drop databases", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion == 3) {
            try {
                Dao<Transaction, Integer> transactionDao = getTransactionDao();
                String statement = "ALTER TABLE `transactions` ADD COLUMN variableSymbol TEXT;";
                transactionDao.executeRaw(statement);
                oldVersion = 4;
            } catch (SQLException e) {
                Log2.error(TAG, "Can't add 'variableSymbol' column to the 'Transactions' table", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion == 4) {
            try {
                Dao<Transaction, Integer> transactionDao = getTransactionDao();
                String statement = "ALTER TABLE `transactions` ADD COLUMN authCode TEXT;";
                transactionDao.executeRaw(statement);
                oldVersion = 5;
            } catch (SQLException e) {
                Log2.error(TAG, "Can't add 'authCode' column to the 'Transactions' table", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion == 5) {
            try {
                TableUtils.createTable(cs, ArticleGroupItem.class);
                TableUtils.createTable(cs, VatItem.class);
                TableUtils.createTable(cs, MeasurementUnitItem.class);
                oldVersion = 6;
            } catch (SQLException e) {
                Log2.error(TAG, "Could not create tables for ArticleGroupItems, VatItems and MeasurementUnitItems", e);
                throw new RuntimeException(e);
            }
        }

        // Steps 6, 10, 11 and 12 change no schema and only advance the counter.
        if (oldVersion == 6) {
            oldVersion = 7;
        }

        if (oldVersion == 7) {
            try {
                Dao<GoodsItem, String> itemsDao = getGoodsItemDao();

                // Duplicates are cleared before the unique index exists, since CREATE UNIQUE INDEX
                // fails on duplicate values. The first item with a given ean keeps it and later
                // ones lose it: three items sharing one ean leave one holder and two cleared,
                // updated rows. Null eans are skipped, and SQLite's unique index allows many
                // NULLs.
                List<GoodsItem> items = itemsDao.queryForAll();
                if (items != null) {
                    Set<String> uniqueEans = new HashSet<>();
                    for (GoodsItem item : items) {
                        String ean = item.getEan();

                        if (ean != null) {
                            if (!uniqueEans.add(ean)) {
                                Log2.warn(TAG, "Clearing duplicate ean entry '" + ean + "' on item " + item);
                                item.clearEan();
                                itemsDao.update(item);
                            }
                        }
                    }
                }

                itemsDao.executeRaw("create unique index unique_article_item_ean on goods_items(ean)");
                oldVersion = 8;
            } catch (SQLException e) {
                Log2.error(TAG, "Can't create unique index unique_article_item_ean in the  'ArticleItems' table", e);
                throw new RuntimeException(e);
            }
        }

        if (oldVersion == 8) {
            // Runs directly on the SQLiteDatabase with no catch, so a failure propagates as an
            // unchecked android.database.SQLException rather than being logged here.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s", "document_headers", "vat_table"));
            oldVersion = 9;
        }

        // Step 9 makes two changes, and oldVersion becomes 10 only after both have succeeded.
        if (oldVersion == 9) {
            try {
                Dao<ShopItem, String> itemsDao = getShopItemDao();
                String statement = "ALTER TABLE `shop_items` ADD COLUMN branch TEXT;";
                itemsDao.executeRaw(statement);
            } catch (SQLException e) {
                Log2.error(TAG, "Can't add 'branch' column to the 'shop_items' table", e);
                throw new RuntimeException(e);
            }

            try {
                Dao<Transaction, Integer> transactionDao = getTransactionDao();
                String addGuidColumn = "ALTER TABLE `transactions` ADD COLUMN guid TEXT;";
                transactionDao.executeRaw(addGuidColumn);
                // Rows existing before the ALTER all get NULL guid, which the unique index
                // permits.
                String uniqueGuidIndex = "create unique index unique_transactions_guid on transactions(guid);";
                transactionDao.executeRaw(uniqueGuidIndex);
                oldVersion = 10;
            } catch (SQLException e) {
                Log2.error(TAG, "Can't add 'uuid' column to the 'transactions' table", e);
                throw new RuntimeException(e);
            }

        }

        if (oldVersion == 10) {
            oldVersion = 11;
        }

        if (oldVersion == 11) {
            oldVersion = 12;
        }

        if (oldVersion == 12) {
            oldVersion = 13;
        }

        // With newVersion 13 the chain ends here and no migrations are built.
        if (newVersion == oldVersion) {
            // upgrade successfully finished
            return;
        }

        // Builds the steps from the version reached so far up to newVersion and applies them in
        // iteration order.
        DatabaseMigrations migrations = new DatabaseUpgradeBuilder().build(this, oldVersion, newVersion);
        for (DatabaseMigrations.Migration migration : migrations) {
            migration.apply();
        }
    }
}
