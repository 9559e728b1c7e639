/*
 * Shows the cash-payment settings screen: a checkbox that turns cash payments on or off, and a
 * list of the profile's currencies where each row opens a nominals editor. onCreate loads the
 * currencies and registers a back-stack listener, and onDestroy removes it. onCreateView binds the
 * views, builds the list adapter and applies the saved preference to the nominals section. Tapping
 * a currency swaps a SettingsCashNominalsFragment into the shared fragment_container and adds it
 * to the back stack. Each back-stack change then sets the action-bar subtitle to that currency's
 * name, or clears it.
 */
package com.telbelia.mpos.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.ui.view.NestedListView;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.util.List;

import securetrading.mpos.trust.R;

public class SettingsCashFragment extends TitledFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener,
        ColoredListAdapter.ItemTextFormatter<XPayCurrency> {

    @BindView(R.id.is_cash_enabled_checkbox)
    CheckedTextView cashEnabledCheckbox;
    @BindView(R.id.force_cash_spacer)
    View forceCashSpacer;
    @BindView(R.id.cash_nominals_description)
    View cashNominalsDescription;
    @BindView(R.id.nominals_scrollview)
    ScrollView nominalScrollView;
    @BindView(R.id.currencies)
    NestedListView currenciesLayout;

    /**
     * Filled in onCreate before onCreateView builds the adapter from it; onItemClick indexes it by
     * list position.
     */
    private List<XPayCurrency> currencies;

    /**
     * Reads the stored preference rather than the checkbox, so onClick must save the new state
     * first. The scroll view and its description always show or collapse (GONE, taking no space)
     * together.
     */
    private void updateCashVisibility() {
        boolean cashEnabled = AppPreferences.getInstance().isCashPaymentEnabled();
        nominalScrollView.setVisibility(cashEnabled ? View.VISIBLE : View.GONE);
        cashNominalsDescription.setVisibility(cashEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackStackChanged() {
        // Runs for any change in the parent's back stack. The subtitle is the edited currency's
        // name while the nominals editor is on top, and empty once Back returns here.
        Fragment currentFragment = getParentFragmentManager().findFragmentById(R.id.fragment_container);
        String title = "";
        if (currentFragment instanceof SettingsCashNominalsFragment) {
            title = ((SettingsCashNominalsFragment) currentFragment).currency.name();
        }
        getBaseActivity().getSupportActionBar().setSubtitle(title);
    }

    @Override
    public int getTitleResId() {
        // The nominals title is used when force_cash is set, which is also when onCreateView hides
        // the enable checkbox.
        boolean forceCash = getResources().getBoolean(R.bool.force_cash);
        return forceCash ? R.string.cash_nominals_title : R.string.cash;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_cash_fragment, container, false);
        ButterKnife.bind(this, view);

        cashEnabledCheckbox.setChecked(AppPreferences.getInstance().isCashPaymentEnabled());

        // With cash forced, a spacer takes the hidden checkbox's place; the section's visibility
        // still follows the stored preference through updateCashVisibility.
        if (getResources().getBoolean(R.bool.force_cash)) {
            cashEnabledCheckbox.setVisibility(View.GONE);
            forceCashSpacer.setVisibility(View.VISIBLE);
        }

        // The cast assumes the base adapter's row view is a TextView. An arrow drawable is then
        // added at the end of each currency row.
        ColoredListAdapter<XPayCurrency> colouredAdapter = new ColoredListAdapter<XPayCurrency>(getActivity(), currencies, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        SettingsCashFragment.this.getResources().getDrawable(R.drawable.ic_arrow_48_black), null);
                return textView;
            }
        };

        currenciesLayout.setFocusable(false);
        currenciesLayout.setAdapter(colouredAdapter);
        currenciesLayout.setOnItemClickListener(this);

        // Applied once the views are bound, so the nominals section starts hidden when cash is
        // off.
        updateCashVisibility();

        return view;
    }

    /**
     * Each row is labelled with the currency's constant name, the same text onBackStackChanged
     * shows as the subtitle.
     */
    @Override
    public String format(XPayCurrency value, int position) {
        return value.name();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currencies = SmartPosApp.getProfile().getCurrencies();

        // Paired with the removal in onDestroy. The listener therefore stays active while this
        // fragment's view is replaced by the nominals editor.
        getParentFragmentManager().addOnBackStackChangedListener(this);
        // The subtitle is cleared only on first creation; when state is restored it is left
        // unchanged.
        if (savedInstanceState == null) {
            getBaseActivity().getSupportActionBar().setSubtitle("");
        }
    }

    @Override
    public void onDestroy() {
        getParentFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    @OnClick({R.id.is_cash_enabled_checkbox})
    public void onClick(View view) {
        // The checked state is flipped here by hand, then saved before updateCashVisibility reads
        // it back.
        if (view.getId() == R.id.is_cash_enabled_checkbox) {
            cashEnabledCheckbox.setChecked(!cashEnabledCheckbox.isChecked());
            boolean cashEnabled = cashEnabledCheckbox.isChecked();
            AppPreferences.getInstance().setCashActivated(cashEnabled);
            updateCashVisibility();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into currencies because the adapter was built from the same
        // list.
        XPayCurrency selectedCurrency = currencies.get(position);
        // The editor starts from the denominations that CurrencyDenominations currently holds for
        // this currency.
        SettingsCashNominalsFragment cashNominalsFragment = SettingsCashNominalsFragment
                .newInstance(selectedCurrency, CurrencyDenominations.getInstance().getDenominations(selectedCurrency));

        // Replacing the container and pushing to the back stack means Back returns here and fires
        // onBackStackChanged. The entry name has the currency name appended.
        getParentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right)
                .replace(R.id.fragment_container, cashNominalsFragment, "manageNominals")
                .addToBackStack("manageNominals" + selectedCurrency)
                .commit();

        GoogleAnalyticsScreen.Screen.SETTINGS_NOMINALS.sendScreen(getActivity());
    }
}
