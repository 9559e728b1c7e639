/*
 * Base for a drawer entry: a required label that toString returns and an icon resource id, with
 * subclasses supplying the action that perform runs.
 */
package com.telbelia.mpos.dashboard;

abstract class DrawerMenuItem {

    private final CharSequence text;
    private final int iconRes;

    public DrawerMenuItem(CharSequence text, int iconRes) {
        if (text == null) {
            throw new IllegalArgumentException("text == null");
        }
        this.text = text;
        this.iconRes = iconRes;
    }

    public abstract void perform();

    public int getIconRes() {
        return iconRes;
    }

    @Override public String toString() {
        return text.toString();
    }
}
