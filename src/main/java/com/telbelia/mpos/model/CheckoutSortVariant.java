/*
 * Checkout sort options, each holding the string resource id of its displayed label.
 */
package com.telbelia.mpos.model;

import securetrading.mpos.trust.R;

public enum CheckoutSortVariant {
    ALPHABET(R.string.name),
    FREQUENCY(R.string.checkout_sort_frequency),
    CATEGORY(R.string.category);

    private final int stringId;

    CheckoutSortVariant(int stringId) {
        this.stringId = stringId;
    }

    public int getStringId() {
        return stringId;
    }

}
