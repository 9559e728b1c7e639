/*
 * Exposes the stored status of one transaction, looked up by its variable symbol, to other apps
 * through a read-only ContentProvider. query accepts only Uris of the form
 * transactionState/<symbol>. It reads the highest-id matching row of the transactions table and
 * maps internal states to a small fixed set of names. Insert, update, delete and getType change
 * nothing and return null or 0.
 */
package com.telbelia.mpos.api;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.telbelia.mpos.database.DatabaseHelper;
import com.telbelia.sdk.mpos.XPayTransactionState;

public class TransactionStatusResolver extends ContentProvider {

    /**
     * UriMatcher compares this authority with the Uri's, so a Uri with any other authority gets
     * NO_MATCH and query throws.
     */
    private static final String authority = "com.telbelia.payment"
            + "securetrading.mpos.trust".replace("cz.wincor.aevi.smartpos", "").replace("com.telbelia.mpos", "")
            + ".provider";
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The * matches exactly one path segment, which query reads back as path segment 1, the
        // variable symbol.
        uriMatcher.addURI(authority, "transactionState/*", 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Supplied URI '" + uri + "' cannot be handled by this ContentProvider");
        }

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("transactions");
        // Maps states to what callers see: EXPIRED and REVERSAL are reported as DECLINED, and any
        // state not listed, including NULL, becomes UNKNOWN.
        String state = "CASE state\n" +
            "     WHEN '" + XPayTransactionState.APPROVED.name() + "' THEN 'APPROVED'\n";
        state += "     WHEN '" + XPayTransactionState.DECLINED.name() + "' THEN 'DECLINED'\n";
        state += "     WHEN '" + XPayTransactionState.EXPIRED.name() + "' THEN 'DECLINED'\n";
        state += "     WHEN '" + XPayTransactionState.REVERSAL.name() + "' THEN 'DECLINED'\n";
        state += "     WHEN '" + XPayTransactionState.CONNECTION_ERROR.name() + "' THEN 'CONNECTION_ERROR'\n";
        state += "     ELSE 'UNKNOWN'\n";
        state += "END state";
        // The caller's projection is replaced. Amount is converted to minor units, so a stored
        // 12.34 becomes 1234.
        projection = new String[] {"date", "variableSymbol", "round(cast(amount as real) * 100) as amount", "paymentMethod as method", state};

        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        // The caller's selection, arguments and sort order are ignored. Ordering by id DESC with
        // limit 1 returns only the highest-id row when a symbol repeats.
        Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, "variableSymbol=?", new String[] {uri.getPathSegments().get(1)}, null, null, "id DESC", "1");

        // An empty result is reported as an exception rather than an empty cursor, so a caller
        // gets either exactly one row or an error.
        if (cursor.getCount() == 0) {
            cursor.close();
            dbHelper.close();
            throw new IllegalStateException("Transaction with supplied variable symbol '" + uri.getPathSegments().get(1) + "' was not found");
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
