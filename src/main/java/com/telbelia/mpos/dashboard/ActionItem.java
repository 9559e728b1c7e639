/*
 * Drawer menu entry whose perform call runs the Runnable given at construction, each time it is
 * selected.
 */
package com.telbelia.mpos.dashboard;

class ActionItem extends DrawerMenuItem {

    private final Runnable action;

    public ActionItem(CharSequence title, int iconRes, Runnable action) {
        super(title, iconRes);
        this.action = action;
    }

    @Override public void perform() {
        action.run();
    }
}
