package com.telbelia.mpos.dashboard;

class HeaderItem extends DrawerMenuItem {

    protected HeaderItem() {
        super(null, 0);
    }

    @Override public void perform() {
        /* A header has no action to perform */
    }
}
