/*
 * Event for a completed import that carries nothing beyond its parent's data and builds the
 * completion dialog on demand. The dialog text starts with the success string and can gain a VAT
 * reminder. Whether the reminder appears is decided when the dialog is built, from a resource
 * flag, a preference and an inventory count.
 */
package com.telbelia.mpos.eventbus;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import securetrading.mpos.trust.R;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;

public class ImportTaskFinished extends ImportTaskResult implements DialogProvider {

    public static final Parcelable.Creator<ImportTaskFinished> CREATOR = new Parcelable.Creator<ImportTaskFinished>() {
        @Override
        public ImportTaskFinished createFromParcel(Parcel source) {
            return new ImportTaskFinished(source);
        }

        @Override
        public ImportTaskFinished[] newArray(int size) {
            return new ImportTaskFinished[size];
        }
    };

    public ImportTaskFinished(Object source) {
        super(source);
    }

    private ImportTaskFinished(Parcel source) {
        super(source);
    }

    @Override
    public ActionDialog createDialog(Context context, int dialogId) {
        StringBuilder dialogMessage = new StringBuilder();

        dialogMessage.append(context.getString(R.string.import_done_successfully));
        // The reminder is added only if VAT support is on in resources, the user is a VAT
        // taxpayer, and countByVats(null, VatItem.DEFAULT) returns more than 0; the inventory is
        // queried only after both earlier checks pass.
        if (context.getResources().getBoolean(R.bool.feature_vat_support)) {
            if (AppPreferences.getInstance().isVatTaxpayer()) {
                // Builds the provider from the application context rather than the passed context.
                InventoryItemProvider inventoryProvider = new InventoryItemProvider(context.getApplicationContext());

                if (inventoryProvider.countByVats(null, VatItem.DEFAULT) > 0) {
                    // Two newlines leave a blank line between the success text and the reminder.
                    dialogMessage.append("\n").append('\n').append(context.getString(R.string.dont_forget_set_vat));
                }
            }
        }
        // The StringBuilder itself is passed as the message, and the dialog id is not used.
        return ActionDialog.create(context.getString(R.string.import_done), dialogMessage, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the parent's fields are written, which matches the parcel constructor reading
        // nothing further.
        super.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "ImportTaskFinished{}";
    }
}
