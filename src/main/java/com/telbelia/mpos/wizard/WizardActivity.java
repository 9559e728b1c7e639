/*
 * Runs a step-by-step setup wizard whose pages are fragments, shown one at a time in an ordered
 * scenario of page classes that carries a blacklist of skipped pages. The calling intent selects
 * either a fixed list of pages or a calling variant. onSetupState restores the scenario, step
 * indexes and the per-page WizardData, and onRestoreState then builds a scenario if none exists
 * and shows the page at the current step. Continue and back save the visible page into its own
 * nested WizardData entry, move currentStep within [minimumStep, last index], and show the next
 * page that is not blacklisted, reusing cached instances. Moves requested before onPostResume are
 * queued and replayed there. saveAndFinish makes every cached page apply its data to the company
 * repository.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import securetrading.mpos.trust.R;

/**
 * Hosts the wizard pages through WizardHost, receives country changes from the country page, and
 * receives language picks through WizardItemListener.
 */
public class WizardActivity extends BaseActivity implements WizardCountryCallbacks, WizardHost, WizardItemListener {

    private static final String TAG = "BaseActivity";
    /**
     * Key for the WizardCallingVariant ordinal, used both as an intent extra and as a saved-state
     * key, so the order of the enum constants must stay the same for restored values to mean the
     * same variant.
     */
    public static final String CALLING_STATE = "calling_state";
    /**
     * Keys for the values that onSaveInstanceState writes and onSetupState reads back after
     * recreation.
     */
    private static final String CURRENT_STEP = "current_step";
    private static final String MINIMUM_STEP = "minimum_step";
    private static final String WIZARD_DATA = "wizard_data";
    private static final String POST_CHANGES = "post_changes";
    private static final String TO_LOAD = "to_load";
    /**
     * Every page that showFragment adds to the container uses this tag, and onSetupState finds the
     * visible page again by it.
     */
    private static final String FRAGMENT_TAG = "wizard_tag";
    private static final String SCENARIO = "scenario";

    /**
     * Intent extra holding an ArrayList of page classes; when present on a fresh start it becomes
     * the whole scenario.
     */
    public static final String WIZARD_ONLY_FRAGMENT = "wizard_only_fragment";

    /**
     * Views bound by Butterknife; buttonsLayout holds the default wizardButtons row plus any views
     * a page puts there through setButtonView.
     */
    @BindView(R.id.buttons_layout) FrameLayout buttonsLayout;
    @BindView(R.id.bullets) BulletsLayout bulletsLayout;
    @BindView(R.id.continueBtn) Button continueBtn;
    @BindView(R.id.cancelBtn) Button cancelBtn;
    @BindView(R.id.rootWizardLayout) View rootWizardLayout;
    @BindView(R.id.wizard_buttons) LinearLayout wizardButtons;

    /**
     * Lowest step the user can return to; it rises when an active leading page is blacklisted and
     * falls when the last one is restored, and the bullets count only from here.
     */
    private int minimumStep;
    /**
     * Index into scenario of the page being shown; advanceBy keeps it between minimumStep and
     * scenario.size() - 1.
     */
    private int currentStep;
    private WizardScenario scenario = new WizardScenario();
    /**
     * Holds one instance per page class, so returning to a page reuses the same fragment and what
     * it has entered.
     */
    private final WizardFragmentCache fragmentCache = new WizardFragmentCache();
    private BaseWizardFragment currentFragment;
    private ShopItemProvider shopItemProvider;
    private VatItemProvider vatItemProvider;
    private InventoryItemProvider inventoryItemProvider;
    /**
     * Stays false until onPostResume; advanceBy queues moves in postChanges while it is false.
     */
    private boolean resumed;
    /**
     * Step deltas requested before the activity was resumed, replayed in order by onPostResume and
     * kept across recreation.
     */
    private ArrayList<Integer> postChanges = new ArrayList<>();
    /**
     * Answers of all pages, one nested entry per page class; kept across a language change through
     * WizardDataHolder and across recreation through the saved bundle.
     */
    private WizardData wizardData;
    private Class<? extends BaseWizardFragment> pendingFragment = null;
    private ArrayList<WizardCountrySettingsFragment.CountryChangeListener> countryListeners;
    /**
     * Set when Continue starts a move and cleared by goNext; while set, further Continue clicks
     * are ignored.
     */
    private boolean fragmentPending;
    /**
     * Replaced by the intent value on a fresh start (when the intent has extras) or by the saved
     * value on recreation.
     */
    private WizardCallingVariant callingVariant = WizardCallingVariant.ONLY_FRAGMENT;

    private void refreshBullets() {
        updateBullets(scenario);
    }

    /**
     * Swaps the page set by login state: when logged in to the merchant portal the VAT, workshop
     * and receipt format pages are blacklisted and the cloud config page is allowed, otherwise the
     * reverse. Blacklisting keeps indexes unchanged; navigation skips the entries instead.
     */
    private void configureScenario() {
        if (MerchantPortalHelper.isLoggedIn()) {
            scenario.addToBlacklist(WizardVATSettingsFragment.class);
            scenario.addToBlacklist(WizardWorkshopSettingsFragment.class);
            scenario.addToBlacklist(WizardReceiptFormatSettingsFragment.class);
            scenario.removeFromBlacklist(WizardCloudConfigFragment.class);
        } else {
            scenario.addToBlacklist(WizardCloudConfigFragment.class);
            scenario.removeFromBlacklist(WizardVATSettingsFragment.class);
            scenario.removeFromBlacklist(WizardWorkshopSettingsFragment.class);
            scenario.removeFromBlacklist(WizardReceiptFormatSettingsFragment.class);
        }
    }

    /**
     * Used to start the full wizard; for WIZARD_FIRST the reorder flag brings an existing instance
     * in the task to the front instead of stacking a new one.
     */
    public static Intent createIntent(Context context, WizardCallingVariant callingVariant) {
        Intent intent = new Intent(context, WizardActivity.class);
        intent.putExtra(CALLING_STATE, callingVariant.ordinal());
        if (callingVariant == WizardCallingVariant.WIZARD_FIRST) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return intent;
    }

    public static Intent createIntent(Context context, Class<? extends BaseWizardFragment> cls) {
        ArrayList<Class<? extends BaseWizardFragment>> fragmentClasses = new ArrayList<>();
        fragmentClasses.add(cls);
        return createIntent(context, fragmentClasses);
    }

    /**
     * Always uses ONLY_FRAGMENT; the class list travels as a Serializable extra and is read back
     * in onSetupState.
     */
    public static Intent createIntent(Context context, ArrayList<Class<? extends BaseWizardFragment>> fragmentClasses) {
        Intent intent = new Intent(context, WizardActivity.class);
        intent.putExtra(CALLING_STATE, WizardCallingVariant.ONLY_FRAGMENT.ordinal());
        intent.putExtra(WIZARD_ONLY_FRAGMENT, fragmentClasses);
        return intent;
    }

    /**
     * Moves currentStep to the next allowed index in the given direction and shows that page; an
     * empty scenario throws because there is no page to resolve.
     */
    private void navigate(Direction direction) {
        if(scenario.isEmpty()) {
            throw new IllegalStateException("Empty scenario when displaying only one fragment");
        }
        showFragment(direction, getFragment(advanceAndGetClass(direction)));
    }


    /**
     * @param direction BACKWARD, FORWARD or NONE
     * @param wizardFragment to be shown
     */
    private void showFragment(Direction direction, BaseWizardFragment wizardFragment) {
        // A null page ends the activity; asking for the page already shown does nothing, so no
        // transaction hides and re-shows the same fragment.
        if (null == wizardFragment || wizardFragment == currentFragment) {
            if (wizardFragment == null) {
                finish();
            }
            return;
        }
        // Pages are hidden rather than removed, so a page left behind keeps its views and input
        // while the user moves on.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        direction.applyTransition(transaction);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (wizardFragment.isAdded()) {
            transaction.show(wizardFragment);
            // A page created before (shown again after Back) is ready at once.
            goNext();
        } else {
            // First visit: the page is added to the container and becomes ready only when it calls
            // goNext.
            transaction.add(R.id.fragment_container, wizardFragment, FRAGMENT_TAG);
        }
        transaction.commit();
        // currentFragment changes only after commit, so refreshUi and later getFragment calls see
        // the new page.
        currentFragment = wizardFragment;
        refreshUi();
    }

    /**
     * Counts bullets only from minimumStep, so skipped leading pages are not shown; with 6 pages,
     * minimumStep 2 and currentStep 3 it draws 4 bullets with the second one active.
     */
    private void updateBullets(WizardScenario scenario) {
        bulletsLayout.setBullets(scenario.size() - minimumStep, currentStep - minimumStep);
    }

    /**
     * Applies corresponding scenario according to selected country
     *
     * @param scenario scenario to be applied
     * @param country  selected country
     */
    private void appendCountryScenario(WizardScenario scenario, CountryEnum country) {
        // A null country adds nothing. Otherwise the pages come from the R.array.wizard_pages
        // list, filtered by the calling variant, the cloud feature flag and the negated VAT, cash
        // receipt and mcm support flags; the country value itself only decides whether pages are
        // added.
        Log2.verbose(TAG, "appendCountryDependScenario. Country=" + country);
        if (country == null) {
            return;
        }
        WizardFragments.FilteredFragmentSource source = WizardFragments.createFilteredSource(
                getResources().getStringArray(R.array.wizard_pages));
        scenario
                .addAllFragments(source.filter(
                        callingVariant,
                        getResources().getBoolean(R.bool.feature_cloud),
                        !getResources().getBoolean(R.bool.feature_vat_support),
                        !getResources().getBoolean(R.bool.feature_cash_receipt_support),
                        !getResources().getBoolean(R.bool.feature_mcm_support)
                ));
    }

    /**
     * Returns the visible page if it has the requested class, else the cached instance, else a new
     * instance made through the no-argument constructor and cached; a failed creation is logged
     * and rethrown as RuntimeException.
     */
    private BaseWizardFragment getFragment(Class<? extends BaseWizardFragment> fragmentClass) {
        if (currentFragment != null && fragmentClass == currentFragment.getClass()) {
            return currentFragment;
        } else {
            BaseWizardFragment wizardFragment = fragmentCache.get(fragmentClass);
            if (wizardFragment == null) {
                try {
                    wizardFragment = fragmentClass.newInstance();
                    fragmentCache.addFragment(wizardFragment);

                } catch (Exception e) {
                    Log2.verbose(TAG, "Unable to create WizardFragment " + fragmentClass.getSimpleName(), e);
                    throw new RuntimeException("Unable to create WizardFragment " + fragmentClass.getSimpleName(), e);
                }
            }
            return wizardFragment;
        }
    }

    /**
     * Moves the current step in the given direction and returns the fragment class at that step.
     */
    private Class<? extends BaseWizardFragment> advanceAndGetClass(Direction direction) {
        // Both bounds are checked against the step before resolving it, so a bad index fails here
        // with the current page in the message rather than inside the scenario.
        if (currentStep < 0) {
            throw new IllegalStateException("Cannot continue to fragment with index lower than zero. Index " +
                    currentStep + ", currentFragment " + currentFragment);
        }
        if (currentStep >= scenario.size()) {
            throw new IllegalStateException("Cannot continue to fragment with index bigger than scenario size. Index " +
                    currentStep + ", currentFragment " + currentFragment);
        }

        // The scenario returns the nearest index from currentStep in the given direction whose
        // page is not blacklisted, and that index becomes the new current step.
        currentStep = scenario.findNonBlacklistedIndex(currentStep, direction);
        return scenario.get(currentStep);
    }

    /**
     * Hides or shows the bullet row and the whole button area together.
     */
    private void setBulletsVisible(boolean visible) {
        bulletsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        buttonsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A scenario from the intent or the saved bundle is kept; only an empty one is rebuilt.
     * Direction NONE shows the page at the current step without a slide.
     */
    private void startWizard(Bundle savedInstanceState) {
        if (scenario.isEmpty()) {
            createScenario();
            refreshBullets();
        }

        navigate(Direction.NONE);
        // When the restored page is the one at currentStep, showFragment returns before refreshUi,
        // so the buttons are reset here for the calling variant.
        if(null != savedInstanceState) {
            resetButtons();
        }
        onMessage(new WizardHandler(this).obtainMessage(1001));
    }

    /**
     * Uses WizardAdjuster to adjust the initial scenario if a WizardAdjuster class exists.
     *
     * @param startIndex first index
     * @return new first index
     */
    private int applyAdjuster(int startIndex) {
        // Looks up a class named WizardAdjuster in this package by reflection; it may edit the
        // scenario and return a new start index. Without that class the index is returned
        // unchanged, and any other failure is logged and also leaves it unchanged.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends ScenarioStepResolver> adjusterClass =
                    (Class<? extends ScenarioStepResolver>) Class.forName(getClass().getPackage().getName() + ".WizardAdjuster");
            ScenarioStepResolver adjuster = adjusterClass.newInstance();
            startIndex = adjuster.resolveNextStep(scenario, this, startIndex);
        } catch (ClassNotFoundException e) {
            // Adjuster is not implemented
        } catch (Exception ex) {
            Log2.error(TAG, "Unable to adjust scenario using WizardAdjuster. " + ex.getMessage());
        }
        return startIndex;
    }

    /**
     * Runs only while the cache is empty. Each page before startIndex is created, added to the
     * fragment manager without a container so it is never displayed, and blacklisted through
     * startScenario, which raises minimumStep. With [Country, Language, ...] and startIndex 1, the
     * country page is created headless and blacklisted, yet saveAndFinish still calls applyTo on
     * it with the preset country.
     */
    private void addSkippedFragments(int startIndex) {
        if (fragmentCache.isEmpty()) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            BaseWizardFragment fragment;
            Class<? extends BaseWizardFragment> fragmentClazz;
            for (int i = 0; i < startIndex; i++) {
                fragmentClazz = advanceAndGetClass(Direction.NONE);
                fragment = getFragment(fragmentClazz);
                transaction.add(fragment, fragment.getClass().getSimpleName());
                startScenario(ScenarioBlacklist.ADD, fragmentClazz);
                Log2.verbose(TAG, "Creating and adding skipped fragment to the cache. Fragment " + fragmentClazz.getSimpleName());
                // Moves the step past the skipped page so the next iteration resolves the
                // following one.
                currentStep++;
            }
            transaction.commit();
        }
    }

    /**
     * A single-page ONLY_FRAGMENT wizard saves and finishes on any move. Otherwise a non-zero move
     * runs only when resumed, and is queued while not resumed; a zero move while resumed does
     * nothing.
     */
    private void advanceBy(int direction) {
        if ((callingVariant == WizardCallingVariant.ONLY_FRAGMENT) && (scenario.size() == 1)) {
            Log2.verbose(TAG, "Finishing 'one fragment' wizard " + currentFragment);
            saveAndFinish();
        } else if (direction != 0 && resumed) {
            // Leaving the country page rebuilds the whole scenario, because the pages that follow
            // depend on the chosen country.
            if (currentFragment != null && currentFragment.getClass() == WizardCountrySettingsFragment.class) {
                Log2.verbose(TAG, "Current fragment is WizardCountrySettingsFragment. New scenario based on the selected country ("
                        + getCountry() + ") will be created");
                createScenario();
                refreshBullets();
            }


            // Clamps the target step: with size 6, currentStep 4 and direction 3 it becomes min(7,
            // 5) = 5; moving back by 1 from minimumStep 1 stays at 1.
            currentStep = Math.max(minimumStep, Math.min(currentStep + direction, scenario.size() - 1));
            // Continue on the last page finishes the wizard instead of moving; the check compares
            // classes, not indexes.
            if (direction > 0 && currentFragment != null && scenario.getLastFragmentClass() == currentFragment.getClass()) {
                Log2.debug(TAG, "At the end of wizard");
                saveAndFinish();
                return;
            }
            continueBtn.setEnabled(true);
            // currentStep already holds the target, and navigate then skips blacklisted pages in
            // the direction of travel.
            navigate(direction > 0 ? Direction.FORWARD : Direction.BACKWARD);
        } else if (!resumed) {
            // Replayed from onPostResume once the activity is resumed.
            postChanges.add(direction);
        }
    }

    private WizardData getWizardData() {
        return wizardData;
    }

    /**
     * Run after each page change: rebuilds the options menu, hides the keyboard, restores the
     * default buttons and redraws the bullets.
     */
    private void refreshUi() {
        invalidateOptionsMenu();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        resetButtons();
        refreshBullets();
    }

    /**
     * Removes every view a page added to buttonsLayout, which also makes wizardButtons visible
     * again, then adjusts it: ONLY_FRAGMENT labels Continue as Save, and WIZARD_FIRST hides Cancel
     * while keeping its space.
     */
    private void resetButtons() {
        for(int i = 0; i < buttonsLayout.getChildCount(); i++) {
            View view = buttonsLayout.getChildAt(i);
            if(view != wizardButtons) {
                setButtonView(view, false);
            }
        }
        switch (callingVariant) {
            case ONLY_FRAGMENT:
                continueBtn.setText(R.string.save);
                break;
            case WIZARD_FIRST:
                cancelBtn.setVisibility(View.INVISIBLE);
                break;
            default:
        }
    }

    /**
     * The page writes into its own nested entry and returns how many steps to move;
     * currentFragment must be set.
     */
    private int saveCurrentFragmentState() {
        return currentFragment.saveState(wizardData.getOrCreateNested(currentFragment.getClass()));
    }

    /**
     * Clears the scenario and, for variants other than ONLY_FRAGMENT, builds it as language
     * (unless the profile skips it), country, then the country pages, and creates and blacklists
     * the pages before the start index.
     */
    private void createScenario() {
        int startStep = 0;
        scenario.clear();
        switch (callingVariant) {
            case ONLY_FRAGMENT:
                break;
            default:
                // When the profile skips the country page or forces cloud login, the country comes
                // from R.string.wizard_country and the wizard starts at index 1.
                if (getResources().getBoolean(R.bool.skip_wizard_country) ||
                        getResources().getBoolean(R.bool.cloud_login_forced)) {
                    Log2.verbose(TAG, "Skipping WizardCountrySettings because of profile. Selected country: " + getString(R.string.wizard_country));
                    getWizardData().getOrCreateNested(WizardCountrySettingsFragment.class)
                            .putString("company_country", getString(R.string.wizard_country));
                    startStep = 1;
                }

                scenario.add(WizardCountrySettingsFragment.class);
                if (!SmartPosApp.getProfile().skipWizardLanguage) {
                    // Inserting at startStep puts language first ([Language, Country]) when
                    // startStep is 0, and after country ([Country, Language]) when the country
                    // page is skipped.
                    scenario.add(startStep, WizardLanguageSettingsFragment.class);
                }
                appendCountryScenario(scenario, getCountry());
                addSkippedFragments(applyAdjuster(startStep));
        }

        Log2.verbose(TAG, "New scenario created: " + scenario + ". Scenario starts at index " + (minimumStep + 1));
    }

    /**
     * Falls back from the stored company country to the resource value, or to the device locale
     * when that resource is empty; Enum.valueOf throws IllegalArgumentException for a name that is
     * not a constant.
     */
    private CountryEnum resolveCountry() {
        CountryEnum selectedCountry = AppPreferences.getInstance().getCompanyCountry();
        if (selectedCountry != null) {
            return selectedCountry;
        }
        if (StringUtils.isEmpty(getString(R.string.wizard_country))) {
            return CountryEnum.fromLocale(Locale.getDefault());
        }
        return CountryEnum.valueOf(getString(R.string.wizard_country));
    }

    /**
     * Created on first use and reused afterwards.
     */
    @Override
    public ShopItemProvider getCompanyRepository() {
        if (shopItemProvider == null) {
            shopItemProvider = new ShopItemProvider(this);
        }
        return shopItemProvider;
    }

    /**
     * A country chosen in the wizard takes precedence over stored preferences, so pages see the
     * choice before it is saved.
     */
    @Override
    public CountryEnum getCountry() {
        WizardData data = getWizardData().getOrCreateNested(WizardCountrySettingsFragment.class);
        if (!data.isEmpty()) {
            String country = data.getString("company_country");
            if (!StringUtils.isEmpty(country)) {
                return CountryEnum.valueOf(country);
            }
        }
        return resolveCountry();
    }

    /**
     * Uses the VAT page answer when that page has saved state, otherwise the stored VAT taxpayer
     * setting.
     */
    @Override
    public boolean isDicVisible() {
        WizardData wizardState = getWizardData().getOrCreateNested(WizardVATSettingsFragment.class);
        if (wizardState.isEmpty()) {
            return AppPreferences.getInstance().isVatTaxpayer();
        }
        return wizardState.getBoolean("vatTaxPayer");
    }

    /**
     * Clears the stored DIC for a non-VAT taxpayer, then rebuilds the receipt footer from the
     * receipt format page state, limited to the configured characters per line.
     */
    @Override
    public void onWizardFinishing() {
        WizardData wizardState = getState(WizardReceiptFormatSettingsFragment.class);
        ReceiptFooterBuilder footerBuilder = new ReceiptFooterBuilder(WizardActivity.this, getResources().getInteger(R.integer.max_characters_per_line_at_receipt));

        if (!isDicVisible()) {
            AppPreferences.getInstance().setCompanyDic(null);
        }
        footerBuilder.adjustReceiptFooter(new WizardReceiptFormatSettingsFragment.ReceiptLines(wizardState), isDicVisible());
    }

    @Override
    public void hideNavigation() {
        setBulletsVisible(false);
    }

    @Override
    public void showNavigation() {
        setBulletsVisible(true);
    }


    /**
     * Only changes the blacklist; bullets are redrawn on the next page change.
     */
    @Override
    public void updateScenario() {
        configureScenario();
    }

    @Override
    public WizardCallingVariant getCallingVariant() {
        return callingVariant;
    }

    @Override
    public WizardData getState(Class<? extends BaseWizardFragment> fragmentClass) {
        return wizardData.getOrCreateNested(fragmentClass);
    }

    /**
     * Lets a page move by any number of steps after saving; unlike Continue it ignores
     * fragmentPending and the delta that saveState returns.
     */
    @Override
    public void saveAndAdvanceBy(int steps) {
        saveCurrentFragmentState();
        advanceBy(steps);
    }

    /**
     * On a fresh start it takes data left in WizardDataHolder by a language change, then clears
     * the holder so that data is used only once, and reads the page list and variant from the
     * intent. On recreation every value comes from the saved bundle instead.
     */
    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (null == savedInstanceState) {
            WizardDataHolder wizardDataHolder = WizardDataHolder.getInstance();
            wizardData = wizardDataHolder.getData();
            Log2.debug(TAG, "savedInstanceState was null. WizardDataStoreHelper stores " +
                    (wizardData == null ? "null" : "not null") + " wizard data.");
            if (wizardData == null) {
                wizardData = new WizardData();
            }

            wizardDataHolder.setData(null);

            if (extras != null) {
                Serializable extra = getIntent().getSerializableExtra(WIZARD_ONLY_FRAGMENT);
                if (extra != null) {
                    ArrayList wizardOnlyFragmentClass = (ArrayList) extra;
                    scenario = new WizardScenario();
                    scenario.addAll(wizardOnlyFragmentClass);
                }
                // A missing extra reads as 0, the first variant constant.
                callingVariant = WizardCallingVariant.values()[getIntent().getIntExtra(CALLING_STATE, 0)];
            }
        }

        if (savedInstanceState != null) {
            minimumStep = savedInstanceState.getInt(MINIMUM_STEP);
            currentStep = savedInstanceState.getInt(CURRENT_STEP, currentStep);
            callingVariant = WizardCallingVariant.values()[savedInstanceState.getInt(CALLING_STATE)];
            wizardData = savedInstanceState.getParcelable(WIZARD_DATA);
            // Points the cache at the fragment instances the fragment manager recreated, so later
            // reuse finds live pages.
            fragmentCache.restoreFragments(savedInstanceState, getSupportFragmentManager());

            ArrayList<Integer> pageChanges = savedInstanceState.getIntegerArrayList(POST_CHANGES);
            if (pageChanges != null) {
                postChanges.addAll(pageChanges);
            }
            pendingFragment = (Class) savedInstanceState.getSerializable(TO_LOAD);

            currentFragment = (BaseWizardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            scenario = savedInstanceState.getParcelable(SCENARIO);
        }
        // A single-purpose wizard shows neither bullets nor the button area.
        if (callingVariant == WizardCallingVariant.ONLY_FRAGMENT) {
            setBulletsVisible(false);
        }
    }

    /**
     * true puts a page's own view into the button area and hides the default row; false removes
     * that view and shows the row again, so the same view must be passed to undo it.
     */
    public void setButtonView(View view, boolean visibility) {
        if(visibility) {
            wizardButtons.setVisibility(View.GONE);
            buttonsLayout.addView(view);
        } else {
            wizardButtons.setVisibility(View.VISIBLE);
            buttonsLayout.removeView(view);
        }
    }

    /**
     * Updates the bullet count for the new country before navigation changes, then tells every
     * registered listener.
     */
    @Override
    public void onCountryChanged(CountryEnum previous, CountryEnum current) {
        // This scenario is built only to preview the bullets; it is not used for navigation
        WizardScenario previewScenario = new WizardScenario();
        previewScenario.add(WizardCountrySettingsFragment.class);
        appendCountryScenario(previewScenario, current);
        updateBullets(previewScenario);

        if (countryListeners != null) {
            for (WizardCountrySettingsFragment.CountryChangeListener listener : countryListeners) {
                listener.onCountryChanged(previous, current);
            }
        }
    }

    /**
     * ADD raises minimumStep when the page is still active, so the user cannot go back to it and
     * the bullets shrink. REMOVE lowers minimumStep by one, never below zero, when the page is the
     * trailing blacklisted one; from 0 it goes to -1 and is clamped back to 0.
     */
    @Override
    public void startScenario(ScenarioBlacklist blacklistType, Class<? extends BaseWizardFragment> fragmentClass) {
        switch (blacklistType) {
            case ADD:
                if (scenario.isActiveFragment(fragmentClass)) {
                    Log2.verbose(TAG, "Blacklisting first non-blacklisted step. Incrementing minimum from " + minimumStep + " to " + (minimumStep + 1));
                    minimumStep++;
                }
                scenario.addToBlacklist(fragmentClass);
                break;
            case REMOVE:
                if (scenario.isTrailingBlacklisted(fragmentClass)) {
                    int oldMinimum = minimumStep;
                    minimumStep = oldMinimum - 1;
                    int newMinimum = Math.max(0, minimumStep);
                    Log2.verbose(TAG, "White-listing last blacklisted step. Decrementing minimum from " + minimumStep + " to " + newMinimum);
                    minimumStep = newMinimum;
                }
                scenario.removeFromBlacklist(fragmentClass);
                break;
            default:
                break;
        }
    }

    /**
     * The list is created on first registration; the same listener can be added more than once.
     */
    @Override
    public void addCountryListener(WizardCountrySettingsFragment.CountryChangeListener countryListener) {
        if (countryListeners == null) {
            countryListeners = new ArrayList<>();
        }
        countryListeners.add(countryListener);
    }

    /**
     * The wizard data is stashed before the language is applied, because a language change
     * recreates the activity and onSetupState restores the answers from the holder.
     */
    @Override
    public void onItemSelected(WizardItem item) {
        Log2.verbose(TAG, "Changing language to " + item);
        saveCurrentFragmentState();
        WizardDataHolder.getInstance().setData(getWizardData());

        LocaleHelper.saveAndApplyLanguage(this, item.getValue());
    }

    public void setContinueEnabled(Boolean enable) {
        continueBtn.setEnabled(enable);
    }

    /**
     * An empty message disables Continue only when cloud login is forced; any non-empty message
     * enables it.
     */
    @Override
    public void showMessage(String string) {
        continueBtn.setEnabled(!StringUtils.isEmpty(string) || !getResources().getBoolean(R.bool.cloud_login_forced));
    }


    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        startWizard(savedInstanceState);
    }

    @Override
    public void removeCountryListener(WizardCountrySettingsFragment.CountryChangeListener countryListener) {
        if (countryListeners != null) {
            countryListeners.remove(countryListener);
        }
    }

    @Override
    public View getContentView() {
        return rootWizardLayout;
    }

    /**
     * Called by a page once it is ready, and by showFragment for a page shown again.
     */
    @Override
    public void goNext() {
        Log2.verbose(TAG, "Fragment is ready, enable continue to next fragment. CurrentFragment " + currentFragment);
        fragmentPending = false;
    }

    /**
     * Keeps the current page's answers, then closes the wizard without changing step.
     */
    @Override
    public void goBack() {
        saveCurrentFragmentState();
        finishWizard();
    }

    @Override
    public void finishWizard() {
        finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wizard;
    }


    /**
     * The visible page can veto back. At minimumStep ONLY_FRAGMENT finishes, WIZARD_FIRST uses the
     * default back, and other variants ignore the press; above it the page is saved and the wizard
     * moves back one step.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            if (!currentFragment.isBackAllowed()) {
                return;
            }
        }

        if (currentStep == minimumStep) {
            switch (callingVariant) {
                case ONLY_FRAGMENT:
                    finish();
                    break;
                case WIZARD_FIRST:
                    super.onBackPressed();
                    break;
                default:
            }
        } else {
            saveCurrentFragmentState();
            advanceBy(-1);
        }
    }

    /**
     * Continue is ignored until the page is ready and allows moving on; fragmentPending is set
     * before advanceBy so a second tap during the move is dropped. Cancel goes straight to the
     * default back, bypassing the page veto and step logic.
     */
    @OnClick({R.id.continueBtn, R.id.cancelBtn})
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.continueBtn:
                if (fragmentPending) {
                    Log2.warn(TAG, "Fragment not ready yet. Continue button is suppressed. Waiting for call #onFragmentReady");
                } else if (!currentFragment.isNextAllowed()) {
                } else {
                    int nextStep = saveCurrentFragmentState();
                    Log2.verbose(TAG, "onButtonClick->Continue. Data were persisted. Next step=" + nextStep);
                    fragmentPending = true;
                    advanceBy(nextStep);
                }
                break;
            case R.id.cancelBtn:
                Log2.verbose(TAG, "onButtonClick->Cancel pressed. Finishing");
                handleBackPressed();
                break;
            default:
                break;
        }

    }

    /**
     * WIZARD_FIRST removes the home and up buttons, leaving no way out through the action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        int callingState = getIntent().getIntExtra(CALLING_STATE, 0);

        WizardCallingVariant callingVariant  = WizardCallingVariant.values()[callingState];

        if (actionBar != null && callingVariant == WizardCallingVariant.WIZARD_FIRST) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, including the page veto and step logic.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Object resolveFragment(Object fragment) {
        return null;
    }

    /**
     * Marks the activity resumed and then replays the queued moves in order, removing each;
     * advanceBy no longer queues them again because resumed is now true.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        if (!postChanges.isEmpty()) {
            for (ListIterator<Integer> it = postChanges.listIterator(); it.hasNext(); ) {
                advanceBy(it.next());
                it.remove();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each cached page writes its current input first, so the saved bundle holds the latest
        // answers.
        for(BaseWizardFragment fragment:fragmentCache.values()) {
            fragment.saveState(getWizardData().getOrCreateNested(fragment.getClass()));
        }

        fragmentCache.saveFragments(outState, getSupportFragmentManager());
        outState.putIntegerArrayList(POST_CHANGES, postChanges);
        outState.putParcelable(WIZARD_DATA, this.wizardData);
        outState.putInt(MINIMUM_STEP, minimumStep);
        outState.putInt(CURRENT_STEP, currentStep);
        outState.putInt(CALLING_STATE, callingVariant.ordinal());
        outState.putSerializable(TO_LOAD, pendingFragment);
        outState.putParcelable(SCENARIO, scenario);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the language key. The old locale is read before applying the new language
        // and used to translate the receipt lines. recreate() returns normally, so the receipt and
        // notification updates still run in this instance.
        if ("prefLanguageCode".equals(key)) {
            Locale locale = LocaleHelper.getCurrentLocale(getBaseContext());
            SmartPosApp.getInstance().initialized = true;
            LocaleHelper.applySavedLanguage(this);

            recreate();
            boolean company_is_vat_taxpayer = AppPreferences.getInstance().isVatTaxpayer();
            int max_characters_per_line_at_receipt = getResources().getInteger(R.integer.max_characters_per_line_at_receipt);
            ReceiptFooterBuilder footerBuilder = new ReceiptFooterBuilder(this, max_characters_per_line_at_receipt);
            footerBuilder.adjustReceiptLanguage(new WizardReceiptFormatSettingsFragment.ReceiptLines(getState(WizardReceiptFormatSettingsFragment.class)), locale, company_is_vat_taxpayer);
            CloseBatchTracker.getInstance().updateNotification();
        }
    }

    /**
     * Every cached page, including headless skipped ones, applies its nested data to the company
     * repository. Finishing from the cloud config page opens the dashboard instead of simply
     * finishing.
     */
    public void saveAndFinish() {
        Log2.verbose(TAG, "Wizard is finishing -> SaveAndFinish called");
        for(Map.Entry<Class<? extends BaseWizardFragment>, BaseWizardFragment> entry:fragmentCache.entrySet()) {
            Class<? extends BaseWizardFragment> wizardFragmentClass = entry.getKey();
            BaseWizardFragment fragment = entry.getValue();
            WizardData wizardState = getWizardData().getOrCreateNested(wizardFragmentClass);
            Log2.verbose(TAG, "Fragment '" + fragment.getClass().getSimpleName() + "' is going to persist its settings using data " + wizardState);
            fragment.applyTo(wizardState, getCompanyRepository());
        }
        setResult(Activity.RESULT_OK);
        if (currentFragment != null && currentFragment.getClass() == WizardCloudConfigFragment.class) {
            openDashboard();
        } else {
            finish();
        }
    }

    /**
     * Clears this activity's fragment back stack and starts the dashboard with CLEAR_TOP, so a
     * dashboard already in the task is reused and the activities above it are closed.
     */
    public void openDashboard() {
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent pinUnlockIntent = new Intent(this, DashboardActivity.class);
        pinUnlockIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(pinUnlockIntent);
    }

    /**
     * Gives pages and the Cancel button the default back, without the step handling in
     * onBackPressed.
     */
    public void handleBackPressed() {
        super.onBackPressed();
    }

    /**
     * Created on first use and reused afterwards, like the VAT provider below.
     */
    public InventoryItemProvider getInventoryItemProvider() {
        if(inventoryItemProvider == null) {
            inventoryItemProvider = new InventoryItemProvider(this);
        }
        return inventoryItemProvider;
    }

    public VatItemProvider getVatItemProvider() {
        if(vatItemProvider == null) {
            vatItemProvider = new VatItemProvider(this);
        }
        return vatItemProvider;
    }
}
