/*
 * Supplies the lifecycle skeleton shared by wizard steps. onAttach takes the activity as the
 * WizardHost, and onCreate turns on the options menu and calls onSetup. onCreateView fetches this
 * step's WizardData from the host by class and hands it to the subclass's createContentView.
 * onActivityCreated then calls onInitialize and host.goNext. The same state object later reaches
 * addMenuItems, saveState and onStateRestored, and subclasses extend behaviour through the empty
 * hooks rather than the final lifecycle methods.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telbelia.mpos.ui.fragment.TitledFragment;

import securetrading.mpos.trust.R;

/**
 * Base fragment implementation that implements the wizard step, providing some shared functionality across its sub-classes.
 */
public abstract class BaseWizardFragment extends TitledFragment implements WizardStep {

    protected abstract View createContentView(WizardCallingVariant callingVariant, WizardData state, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public int getTitleResId() {
        return R.string.pos_settings_wizard;
    }

    /**
     * Set in onAttach and cleared in onDetach, so any host call outside that window throws
     * NullPointerException.
     */
    protected WizardHost host;
    /**
     * Per-step state from host.getState, keyed by this fragment's runtime class; null until first
     * fetched.
     */
    private WizardData state;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement WizardHost, otherwise this cast throws
        // ClassCastException.
        host = (WizardHost) activity;
    }

    protected void onInitialize(Bundle savedInstanceState) {

    }

    protected void onStateRestored(Bundle savedInstanceState, WizardData state) {

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        state = host.getState(this.getClass());
        View view = createContentView(host.getCallingVariant(), state, inflater, container, savedInstanceState);

        // Shown on its own rather than inside the wizard, the step hides the view with the
        // wizard-only title id, if the layout has one.
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            View title = view.findViewById(R.id.titleViewVisibleOnlyInWizard);
            if (title != null) {
                title.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Falls back to the host while state is still null, so addMenuItems receives the host's
        // object instead of this field's null.
        if (state == null) {
            state = host.getState(this.getClass());
        }

        addMenuItems(menu, inflater, state);
    }

    protected void addMenuItems(Menu menu, MenuInflater inflater, WizardData state) {

    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting in here is what makes the framework call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        onSetup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button goes back a step only in the ONLY_FRAGMENT variant; in other variants it
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
                host.goBack();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (state == null) {
            state = host.getState(this.getClass());
        }

        // Store the current field values in the wizard state
        saveState(state);
    }

    @Deprecated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once created, the page runs onInitialize and tells the host it is ready (goNext).
        onInitialize(savedInstanceState);
        host.goNext();
    }

    protected void onSetup() {

    }

    /**
     * Returns true to allow navigation away from this fragment.
     *
     * @return <code>true</true> by default to allow navigation
     */
    public boolean isNextAllowed() {
        return true;
    }

    /**
     * Returns true to allow navigation back from this fragment.
     *
     * @return <code>true</true> by default to allow navigation back
     */
    public boolean isBackAllowed() {
        return true;
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The framework runs this after onCreateView, so state already holds the host's object for
        // this class.
        onStateRestored(savedInstanceState, state);
    }
}
