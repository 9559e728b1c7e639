/*
 * Shows the contact cards of the selected profile and reacts to model changes. On view creation it
 * registers with the model through the activity, and the model calls onModelChanged at once. With
 * a selection it inflates one ContactView per contact; otherwise it asks the activity for the
 * profile picker. The listener is removed in onDestroyView, before onDetach clears the callback.
 */
package com.telbelia.mpos.contacts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.profile.ContactInfo;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import java.util.List;

import securetrading.mpos.trust.R;

public class ContactsFragment extends TitledFragment implements ContactsModel.ModelListener {
    private ContactsCallback callback;

    @BindView(R.id.layout)
    ViewGroup layout;

    private void showContacts(List<ContactInfo> profiles, boolean telephony) {
        layout.removeAllViews();
        String toolbarTitle;

        BaseActivity activity = getBaseActivity();
        // With no contacts the toolbar gets a generic title; otherwise the first contact's name is
        // used.
        if (profiles.isEmpty()) {
            toolbarTitle = getString(R.string.contacts);
        } else {
            toolbarTitle = profiles.get(0).getName(activity);

            LayoutInflater layoutInflater = LayoutInflater.from(activity);

            for (ContactInfo profile : profiles) {
                // Passing false makes inflate return the ContactView itself, using layout only for
                // layout params, so the profile can be set before addView.
                ContactView contactView = (ContactView) layoutInflater.inflate(R.layout.contact_view, layout, false);
                contactView.setProfile(profile, telephony);
                layout.addView(contactView);
            }
        }

        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(toolbarTitle);
        }
    }

    /**
     * Returns 0 because there is no fixed title; showContacts sets the toolbar title itself.
     */
    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        ButterKnife.bind(this, view);

        // addListener calls onModelChanged at once, so the views must be bound first.
        callback.addListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContactsCallback, or this cast throws.
        callback = (ContactsCallback) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts, menu);
    }

    @Override
    public void onModelChanged(ContactsModel model, int... whatChanged) {
        // The menu, whose change action reopens the picker, is only turned on here and never off.
        if (model.hasMultipleProfiles()) {
            this.setHasOptionsMenu(true);
        }
        if (model.hasSelection()) {
            showContacts(model.getProfiles(), model.isTelephonyAvailable());
        } else {
            callback.showContactPicker();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before onDetach, while callback is still set.
        callback.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_change) {
            callback.showContactPicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

}
