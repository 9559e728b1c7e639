/*
 * Immutable description of one dashboard banner: background colour, text and click listener.
 * Equality covers all three fields, so a newly computed warning can be compared with one already
 * held.
 */
package com.telbelia.mpos.dashboard;

import android.view.View;

public class DashboardWarning {

    public final int backgroundColor;
    public final CharSequence text;
    public final View.OnClickListener action;

    public DashboardWarning(int backgroundColor, CharSequence text, View.OnClickListener action) {
        this.backgroundColor = backgroundColor;
        this.text = text;
        this.action = action;
    }

    /**
     * text must be non-null, because equals and hashCode call its methods directly; action may be
     * null. Listeners are compared with their own equals, which for the anonymous listeners built
     * in DashboardWarnings is identity. As a result, two separately built warnings differ even
     * when their text and colour match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DashboardWarning that = (DashboardWarning) o;

        if (backgroundColor != that.backgroundColor) {
            return false;
        }
        if (!text.equals(that.text)) {
            return false;
        }
        return action != null ? action.equals(that.action) : that.action == null;
    }

    /**
     * Combines the same three fields as equals with the multiplier 31, so equal warnings get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = backgroundColor;
        result = 31 * result + text.hashCode();
        result = 31 * result + (action != null ? action.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DashboardWarning{" +
                "backgroundColor=" + backgroundColor +
                ", text=" + text +
                ", action=" + action +
                '}';
    }
}
