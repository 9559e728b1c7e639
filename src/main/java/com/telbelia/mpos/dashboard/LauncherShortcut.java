/*
 * Maps each launcher shortcut constant to one DashboardActions call: INVENTORY_SALE opens the
 * inventory sale and QUICK_SALE opens the quick sale. execute delegates to the constant's private
 * executor, passing the caller's DashboardActions through.
 */
package com.telbelia.mpos.dashboard;

public enum LauncherShortcut {

    INVENTORY_SALE(new ShortcutExecutor() {
        @Override
        public void execute(DashboardActions listener) {
            listener.openInventorySale();
        }
    }),
    QUICK_SALE(new ShortcutExecutor() {
        @Override
        public void execute(DashboardActions listener) {
            listener.openQuickSale();
        }
    });

    private final ShortcutExecutor executor;

    LauncherShortcut(ShortcutExecutor executor) {
        this.executor = executor;
    }

    public void execute(DashboardActions listener) {
        executor.execute(listener);
    }

    private interface ShortcutExecutor {
        void execute(DashboardActions listener);
    }
}
