/*
 * Collects, in version order, the migration steps that take a database from schema version 13 or
 * later to the newest layout. build walks one if-block per starting version. Each block appends
 * SQL steps (a DAO from the DaoProvider plus statement text) or custom MigrationStep objects,
 * passing along the current and target versions. It then raises the local oldVersion so the next
 * block matches too. Most DAOs are fetched while building, so a failed lookup throws from build
 * itself, while the anonymous steps fetch theirs only inside execute.
 */
package com.telbelia.mpos.database;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.kooperativa.KnzSettings;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Builder for upgrade database from supplied old version to the newest version.
 */
class DatabaseUpgradeBuilder {

    private static final String tag = Log2.shortTagOf(DatabaseUpgradeBuilder.class);

    /**
     * Returns the steps for every version block from oldVersion onward; a version above 28 matches
     * no block and yields an empty DatabaseMigrations. newVersion is never compared here, only
     * handed to each step. Example: oldVersion 26 queues the tipAmount column (to 27), the
     * KnzSettings table only if the profile enables it (to 28), and then the nine transaction type
     * renames.
     */
    DatabaseMigrations build(final DaoProvider daoProvider, int oldVersion, int newVersion) {
        // Anything below 13 is rejected before any step is queued.
        if (oldVersion < 13) {
            throw new IllegalArgumentException("Only update from version >= 13 is supported. Supplied oldVersion=" + oldVersion);
        }
        DatabaseMigrations migrations = new DatabaseMigrations();
        if (oldVersion == 13) {
            try {
                // One ReceiptLogo DAO serves both statements.
                Dao<ReceiptLogo, Integer> dao = daoProvider.getReceiptLogoDao();
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `receipt_logos` ADD COLUMN `bitmapPath` TEXT;");
                // The index goes on a column just added, whose values are all NULL; SQLite allows
                // that because NULLs count as distinct.
                migrations.addSqlStep(oldVersion, newVersion, dao, "create unique index unique_logo_path on receipt_logos(bitmapPath)");
                oldVersion = 14;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain ReceiptLogoDao");
                throw new RuntimeException("Unable to obtain ReceiptLogoDao");
            }
        }
        if (oldVersion == 14) {
            try {
                // Existing goods rows read NULL in frequency_index until something writes it.
                migrations.addSqlStep(oldVersion, newVersion, daoProvider.getGoodsItemDao(), "ALTER TABLE `goods_items` ADD COLUMN `frequency_index` INT;");
                oldVersion = 15;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain InventoryDao");
                throw new RuntimeException("Unable to obtain InventoryDao");
            }
        }
        if (oldVersion == 15) {
            try {
                Dao<Transaction, Integer> dao = daoProvider.getTransactionDao();
                // String.format fills in only the table and column names. No type is given, so
                // SQLite adds both columns with no declared type.
                migrations.addSqlStep(oldVersion, newVersion, dao, String.format("ALTER TABLE %s ADD COLUMN %s", "transactions", "track2"));
                migrations.addSqlStep(oldVersion, newVersion, dao, String.format("ALTER TABLE %s ADD COLUMN %s", "transactions", "batch_id"));
                oldVersion = 16;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to create columns `track2` or `batch_id`");
                throw new RuntimeException("Unable to create columns `track2` or `batch_id`");
            }
        }
        if (oldVersion == 16) {
            // nothing to migrate for this version
            oldVersion = 17;
        }
        if (oldVersion == 17) {
            try {
                Dao<ArticleGroupItem, Long> dao = daoProvider.getArticleGroupDao();
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `article_group_items` ADD COLUMN `color` TEXT;");
                // `order` must stay in backticks because ORDER is an SQL keyword.
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `article_group_items` ADD COLUMN `order` INT;");
                oldVersion = 18;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain InventoryGroupDao");
                throw new RuntimeException("Unable to obtain InventoryGroupDao");
            }
        }
        // The queued step drops article_group_items and recreates it from the current
        // ArticleGroupItem mapping. Every existing group row is discarded, along with the color
        // and order values added at 17. The DAO is fetched only when the step executes.
        if (oldVersion == 18) {
            migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {

                @Override
                public void execute() throws SQLException {
                    Dao<ArticleGroupItem, Long> dao = daoProvider.getArticleGroupDao();
                    // ignoreErrors is true, so a missing table does not abort the step.
                    TableUtils.dropTable(dao.getConnectionSource(), ArticleGroupItem.class, true);
                    TableUtils.createTable(dao.getConnectionSource(), ArticleGroupItem.class);
                }

                @Override
                public String toString() {
                    return "Recreating ArticleGroupItem table (drop and create using TableUtils)";
                }
            });
            oldVersion = 19;
        }
        if (oldVersion == 19) {
            try {
                // The raw Dao type lets the anonymous step call create with MeasurementUnitItem
                // constants. The local is effectively final, which the anonymous class needs in
                // order to use it.
                Dao measurementUnitDao = daoProvider.getMeasurementUnitDao();
                migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {

                    @Override
                    public void execute() throws SQLException {
                        measurementUnitDao.create(MeasurementUnitItem.HOUR);
                        measurementUnitDao.create(MeasurementUnitItem.METER);
                        measurementUnitDao.create(MeasurementUnitItem.KILOMETER);
                    }

                    @Override
                    public String toString() {
                        return "Creating new  MeasurementUnitItems (hours, meters and kilometers)";
                    }
                });
                // Any unit with non-zero decimal places gets 3: a unit with 2 becomes 3, while one
                // with 0 stays 0.
                migrations.addSqlStep(oldVersion, newVersion, measurementUnitDao, "UPDATE `measurement_unit_items` SET `decimal_places` = 3 WHERE `decimal_places` != 0;");
                oldVersion = 20;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain MeasurementUnitItem dao");
                throw new RuntimeException("Unable to obtain MeasurementUnitItem dao");
            }
        }
        if (oldVersion == 20) {
            try {
                Dao<ArticleGroupItem, Long> dao = daoProvider.getArticleGroupDao();
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `transactions` ADD COLUMN `aid` TEXT;");
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `transactions` ADD COLUMN `pan` TEXT;");
                migrations.addSqlStep(oldVersion, newVersion, dao, "ALTER TABLE `transactions` ADD COLUMN `cardType` TEXT;");
                oldVersion = 21;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain InventoryGroupDao");
                throw new RuntimeException("Unable to obtain InventoryGroupDao");
            }
        }

        if (oldVersion == 21) {
            // The TransactionLocation table step is queued before the transactionLocation column
            // is added to transactions below.
            migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {
                @Override
                public void execute() throws SQLException {
                    // The TransactionLocation DAO and its connection source are looked up only
                    // when the step runs.
                    TableUtils.createTable(daoProvider.getTransactionLocationDao().getConnectionSource(), TransactionLocation.class);
                }

                @Override
                public String toString() {
                    return "Creating new table for TransactionLocation objects";
                }
            });

            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `transactionLocation` BIGINT;");
                oldVersion = 22;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain TransactionsDao");
                throw new RuntimeException("Unable to obtain TransactionsDao");
            }
        }

        if (oldVersion == 22) {
            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `original_trx_date` BIGINT;");
                oldVersion = 23;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain TransactionsDao");
                throw new RuntimeException("Unable to obtain TransactionsDao");
            }
        }

        if (oldVersion == 23) {
            // add column paymentToken
            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `paymentToken` TEXT;");
                oldVersion = 24;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain TransactionsDao");
                throw new RuntimeException("Unable to obtain TransactionsDao");
            }
        }

        if (oldVersion == 24) {
            // Add column transactionResponseDate
            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `transactionResponseDate` BIGINT;");
                oldVersion = 25;
            } catch (SQLException e) {
                Log2.error(tag, "Unable to obtain TransactionsDao");
                throw new RuntimeException("Unable to obtain TransactionsDao");
            }
        }

        // Queues the most work of any version: two new measurement units, the SaveEventRecord and
        // Discount tables, three transaction columns, header and footer on receipts, and logoId on
        // logos.
        if (oldVersion == 25) {
            try {
                Dao measurementUnitDao = daoProvider.getMeasurementUnitDao();
                migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {

                    @Override
                    public void execute() throws SQLException {
                        measurementUnitDao.create(MeasurementUnitItem.PAIR);
                        measurementUnitDao.create(MeasurementUnitItem.OTHER);
                    }

                    @Override
                    public String toString() {
                        return "Creating new MeasurementUnitItems (pair and other)";
                    }
                });

                migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {
                    @Override
                    public void execute() throws SQLException {
                        // The SaveEventRecord table is created on the sync record DAO's connection
                        // source, fetched at execute time.
                        TableUtils.createTable(daoProvider.getSyncRecordDao().getConnectionSource(), SaveEventRecord.class);
                    }

                    @Override
                    public String toString() {
                        return "Creating new table for SaveEventRecord objects";
                    }
                });

                migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {
                    @Override
                    public void execute() throws SQLException {
                        TableUtils.createTable(daoProvider.getDiscountDao().getConnectionSource(), Discount.class);
                    }

                    @Override
                    public String toString() {
                        return "Creating new table for Discount objects";
                    }
                });

                // The three TEXT columns read NULL on every existing transaction row.
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `discount` TEXT;");
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `cardExpiration` TEXT;");
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `responseCodeDescriptions` TEXT;");

                // This DAO maps TransactionReceipt, matching the transaction_receipt table that
                // gets the header and footer columns.
                Dao<TransactionReceipt, Integer> transactionEntryDao = daoProvider.getTransactionEntryDao();
                migrations.addSqlStep(oldVersion, newVersion, transactionEntryDao, "ALTER TABLE `transaction_receipt` ADD COLUMN `header` TEXT;");
                migrations.addSqlStep(oldVersion, newVersion, transactionEntryDao, "ALTER TABLE `transaction_receipt` ADD COLUMN `footer` TEXT;");

                Dao<ReceiptLogo, Integer> logoDao = daoProvider.getReceiptLogoDao();
                migrations.addSqlStep(oldVersion, newVersion, logoDao, "ALTER TABLE `receipt_logos` ADD COLUMN `logoId` TEXT;");

                oldVersion = 26;
            } catch (SQLException e) {
                // Only the message is carried into the RuntimeException; the SQLException is not
                // attached as its cause.
                final String errMsg = e.getMessage();
                Log2.error(tag, errMsg);
                throw new RuntimeException(errMsg);
            }
        }

        if (oldVersion == 26) {
            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, "ALTER TABLE `transactions` ADD COLUMN `tipAmount` REAL;");
                oldVersion = 27;
            } catch (SQLException e) {
                final String errMsg = e.getMessage();
                Log2.error(tag, errMsg);
                throw new RuntimeException(errMsg);
            }
        }

        if (oldVersion == 27) {
            // table is created only when the app profile enables it
            if (SmartPosApp.getProfile().knzSupported) {
                migrations.addStep(oldVersion, newVersion, new DatabaseMigrations.MigrationStep() {
                    @Override
                    public void execute() throws SQLException {
                        // The KnzSettings table is created on the sync record DAO's connection
                        // source; no KnzSettings DAO is looked up.
                        TableUtils.createTable(daoProvider.getSyncRecordDao().getConnectionSource(), KnzSettings.class);
                    }

                    @Override
                    public String toString() {
                        return "Creating new table for KnzSettings objects";
                    }
                });
            }

            // Raised to 28 whether or not the step was queued, so a profile without knz support
            // just skips the table.
            oldVersion = 28;
        }

        // Rewrites legacy transactionType strings to the text each XPayTransactionType constant
        // gives under string concatenation. Rows holding any other value keep it. Example: a row
        // with 'PURCHASE' gets the text of SALE.
        if (oldVersion == 28) {
            try {
                Dao<Transaction, Integer> paymentDao = daoProvider.getTransactionDao();

                String migrateToSaleQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.SALE + "'" +
                        " WHERE transactionType = 'PURCHASE';";

                String migrateToVoidQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.VOID + "'" +
                        " WHERE transactionType = 'REVERSE';";

                String migrateToHandshakeQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.HANDSHAKE + "'" +
                        " WHERE transactionType = 'TEST';";

                String migrateToUpdateTerminalQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.UPDATE_TERMINAL + "'" +
                        " WHERE transactionType = 'UPDATE';";

                String migrateToDuplicateReceiptQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.DUPLICATE_RECEIPT + "'" +
                        " WHERE transactionType = 'RECEIPT_DUPLICATE';";

                String migrateToDuplicateResponseQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.DUPLICATE_RESPONSE + "'" +
                        " WHERE transactionType = 'RESPONSE_DUPLICATE';";

                String migrateToCheckTerminalInfoQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.CHECK_TERMINAL_INFORMATION + "'" +
                        " WHERE transactionType = 'TERMINAL_INFORMATION';";

                String migrateToPrintTextQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.PRINT_TEXT + "'" +
                        " WHERE transactionType = 'TEXT_PRINTING';";

                String migrateToVasQuery = "UPDATE transactions" +
                        " SET transactionType = '" + XPayTransactionType.VALUE_ADDED_SERVICE + "'" +
                        " WHERE transactionType = 'VAS';";

                // Each rename is queued as its own step, in the order written.
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToSaleQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToVoidQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToHandshakeQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToUpdateTerminalQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToDuplicateReceiptQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToDuplicateResponseQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToCheckTerminalInfoQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToPrintTextQuery);
                migrations.addSqlStep(oldVersion, newVersion, paymentDao, migrateToVasQuery);

            } catch (SQLException e) {
                final String errMsg = e.getMessage();
                Log2.error(tag, errMsg);
                throw new RuntimeException(errMsg);
            }
        }

        return migrations;
    }

    /**
     * Delegates to Object.equals, so two builders are equal only when they are the same instance.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
}
