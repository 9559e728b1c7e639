/*
 * Connects PreparingUpdateFragment's annotated fields and click handler to its layout. The
 * constructor looks up each view by id and assigns it to the fragment, and unbind reverses this.
 * unbind may be called only once.
 */
package com.telbelia.mpos.update;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class PreparingUpdateFragment_ViewBinding implements Unbinder {
    private PreparingUpdateFragment target;

    private View leftButtonView;

    private View rightButtonView;

    public PreparingUpdateFragment_ViewBinding(final PreparingUpdateFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView fails with an exception quoting the description string when the id is
        // missing from the layout, so a layout lacking any of these views breaks binding at once.
        target.progressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
        target.headline = Utils.findRequiredViewAsType(source, R.id.headline, "field 'headline'", TextView.class);
        target.message = Utils.findRequiredViewAsType(source, butterknife.R.id.text, "field 'message'", TextView.class);
        target.buttonsLayout = Utils.findRequiredView(source, R.id.buttons_layout, "field 'buttonsLayout'");
        view = Utils.findRequiredView(source, R.id.btn_one, "field 'leftButton' and method 'onButtonClick'");
        target.leftButton = Utils.castView(view, R.id.btn_one, "field 'leftButton'", TextView.class);
        // Kept separately so unbind can still remove the listener after the fragment's field is
        // cleared.
        leftButtonView = view;
        // Both buttons route to the same onButtonClick. The debouncing listener drops a click that
        // follows another too quickly, so one press cannot trigger an action twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onButtonClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_two, "field 'rightButton' and method 'onButtonClick'");
        target.rightButton = Utils.castView(view, R.id.btn_two, "field 'rightButton'", TextView.class);
        rightButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onButtonClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        PreparingUpdateFragment target = this.target;
        // A second call fails here, because target was nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.headline = null;
        target.message = null;
        target.buttonsLayout = null;
        target.leftButton = null;
        target.rightButton = null;

        leftButtonView.setOnClickListener(null);
        leftButtonView = null;
        rightButtonView.setOnClickListener(null);
        rightButtonView = null;
    }
}
