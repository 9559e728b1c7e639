/*
 * Mutable holder for one row's title, subtitle, count and amount. Until the setters are called,
 * the text fields are null and the numbers are zero; no value is checked or derived.
 */
package com.telbelia.mpos.ui.helper;

public class LineItem {

    private CharSequence title;
    private CharSequence subtitle;

    private int count;
    private double amount;

    public CharSequence getTitle() {
        return title;
    }

    public void setAmount(double aAmount) {
        amount = aAmount;
    }

    public void setCount(int aCount) {
        count = aCount;
    }

    public void setTitle(CharSequence aTitle) {
        title = aTitle;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(CharSequence aSubtitle) {
        subtitle = aSubtitle;
    }

    public int getCount() {
        return count;
    }

    /**
     * @return the amount
     */
    public double getAmount() {
        return amount;
    }
}
