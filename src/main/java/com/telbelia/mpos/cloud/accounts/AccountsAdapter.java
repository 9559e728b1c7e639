/*
 * Shows merchant accounts in a list, one row per Account, with only the account name filled in.
 * getView inflates the row layout only when it has no view to recycle, keeps a holder in the row's
 * tag, and reuses that holder to show another account's name when the row is recycled.
 */
package com.telbelia.mpos.cloud.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telbelia.cloud.merchantportal.Account;

import java.util.List;

import securetrading.mpos.trust.R;

public class AccountsAdapter extends ArrayAdapter<Account> {

    public AccountsAdapter(Context context, List<Account> items) {
        super(context, R.layout.adapter_cloud_accounts_row, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_cloud_accounts_row, parent, false);
            // The holder is attached only when a row is first inflated, so the cast below depends
            // on every recycled row having come from this branch.
            convertView.setTag(new AccountViewHolder(convertView));
        }
        Account item = getItem(position);
        ((AccountViewHolder) convertView.getTag()).bind(item, position);
        return convertView;
    }

    private class AccountViewHolder {

        final TextView nameView;

        public AccountViewHolder(View row) {
            nameView = row.findViewById(R.id.nameAccount);
        }

        public void bind(final Account account, int position) {
            nameView.setText(account.getName());
        }
    }

    private final LayoutInflater inflater;
}
