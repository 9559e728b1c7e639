/*
 * Pages through a list of transaction receipts, one ReceiptObjectFragment per receipt. The
 * state-saving pager adapter may destroy pages that leave the screen, keeping their saved state,
 * and calls getItem again to recreate them.
 */
package com.telbelia.mpos.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.fragment.ReceiptObjectFragment;

import java.util.List;

public class ReceiptPagerAdapter extends FragmentStatePagerAdapter {

    private final List<TransactionReceipt> receipts;

    public ReceiptPagerAdapter(FragmentManager fm, List<TransactionReceipt> receipts) {
        super(fm);
        this.receipts = receipts;
    }

    @Override
    public Fragment getItem(int position) {
        return ReceiptObjectFragment.newInstance(receipts.get(position));
    }

    @Override
    public int getCount() {
        return receipts.size();
    }

}
