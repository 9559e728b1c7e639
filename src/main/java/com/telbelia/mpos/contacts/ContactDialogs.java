/*
 * Shows the contact picker by wrapping the entries in a choice dialog titled from a string
 * resource and showing it through the activity's fragment helper.
 */
package com.telbelia.mpos.contacts;

import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ChoiceDialog;

import securetrading.mpos.trust.R;

class ContactDialogs {

    /**
     * Both request codes reach the dialog unchanged; ContactsActivity passes its handler message
     * codes here.
     */
    static void show(BaseActivity activity, ContactEntry[] entries, int requestCodePositive, int requestCodeNegative) {
        ChoiceDialog dialog = ChoiceDialog.create(
                activity.getString(R.string.select_bank_contact),
                0,
                entries,
                requestCodePositive,
                requestCodeNegative);
        activity.getFragmentHelper().showDialog(dialog);
    }

}
