/*
 * Chooses slide animations for a fragment transaction from the navigation direction: FORWARD
 * slides in from the right and out to the left, BACKWARD does the opposite, and NONE leaves the
 * transaction unchanged. The same transaction is returned for chaining.
 */
package com.telbelia.mpos.wizard;

import androidx.fragment.app.FragmentTransaction;

import securetrading.mpos.trust.R;

enum Direction {
    NONE, FORWARD, BACKWARD;

    public FragmentTransaction applyTransition(FragmentTransaction transaction) {

        switch (this) {
            case FORWARD:
                transaction.setCustomAnimations(R.anim.from_right, R.anim.to_left);
                break;
            case BACKWARD:
                transaction.setCustomAnimations(R.anim.from_left, R.anim.to_right);
                break;
            case NONE:
            default:
                break;
        }
        return transaction;
    }

}
