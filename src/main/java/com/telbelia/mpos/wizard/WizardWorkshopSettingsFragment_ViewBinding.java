/*
 * Connects WizardWorkshopSettingsFragment to its inflated layout. The constructor looks up each
 * required view by id, stores it in the fragment's fields and wires the update-receipt click.
 * unbind nulls those fields and removes the click listener. ButterKnife.bind in the fragment
 * creates this class for the given view.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;

import securetrading.mpos.trust.R;

public class WizardWorkshopSettingsFragment_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind, which marks the bindings as released.
     */
    private WizardWorkshopSettingsFragment target;

    /**
     * Kept apart from the fragment's field so unbind can still remove the listener after nulling
     * that field.
     */
    private View updateReceiptView;

    public WizardWorkshopSettingsFragment_ViewBinding(final WizardWorkshopSettingsFragment target,
                                                      View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws IllegalStateException naming the field when the id is
        // missing or the view has another type, so the layout must contain every id looked up
        // here.
        target.companyNameEditText = Utils.findRequiredViewAsType(source,
                R.id.editCompanyName, "field 'companyNameEditText'", EditText.class);
        target.icoEditText = Utils.findRequiredViewAsType(source, R.id.editICO,
                "field 'icoEditText'", EditText.class);
        target.branchEditText = Utils.findRequiredViewAsType(source, R.id.editBranch,
                "field 'branchEditText'", EditText.class);
        target.dicEditText = Utils.findRequiredViewAsType(source, R.id.editDIC,
                "field 'dicEditText'", EditText.class);
        target.streetEditText = Utils.findRequiredViewAsType(source, R.id.editStreet,
                "field 'streetEditText'", EditText.class);
        target.cityEditText = Utils.findRequiredViewAsType(source, R.id.editCity,
                "field 'cityEditText'", EditText.class);
        target.postalCodeEditText = Utils.findRequiredViewAsType(source, R.id.editPostalCode,
                "field 'postalCodeEditText'", EditText.class);
        target.dicTableRow = Utils.findRequiredViewAsType(source, R.id.dic_tableRow,
                "field 'dicTableRow'", TableRow.class);
        // One lookup serves both the field and the click binding, which is why the error text
        // names both.
        view = Utils.findRequiredView(source, R.id.update_receipt,
                "field 'updateReceiptButton' and method 'onUpdateReceiptClick'");
        target.updateReceiptButton = view;
        updateReceiptView = view;
        // DebouncingOnClickListener ignores further clicks until its pending re-enable runs on the
        // main thread, so a double tap calls onUpdateReceiptClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUpdateReceiptClick(v);
            }
        });
        target.warningText = Utils.findRequiredView(source, R.id.warning_text,
                "field 'warningText'");
        // Uses the platform empty id, so the layout's CloudEmptyView must carry android:id/empty.
        target.synchronizationInProgressLayout = Utils.findRequiredViewAsType(source,
                android.R.id.empty, "field 'synchronizationInProgressLayout'",
                CloudEmptyView.class);
    }

    /**
     * Unbinding is allowed once; a second call throws IllegalStateException. The nulled fields
     * make saveState skip its copy.
     */
    @Override
    public void unbind() {
        WizardWorkshopSettingsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.companyNameEditText = null;
        target.icoEditText = null;
        target.branchEditText = null;
        target.dicEditText = null;
        target.streetEditText = null;
        target.cityEditText = null;
        target.postalCodeEditText = null;
        target.dicTableRow = null;
        target.updateReceiptButton = null;
        target.warningText = null;
        target.synchronizationInProgressLayout = null;

        // Removing the listener drops the fragment reference held by the anonymous click listener.
        updateReceiptView.setOnClickListener(null);
        updateReceiptView = null;
    }
}
