package com.telbelia.mpos.dashboard;

class HeaderItem extends MenuItem2 {

    protected HeaderItem() {
        super(null, 0);
    }

    @Override public void perform() {
        /* A header has no action to perform */
    }
}
