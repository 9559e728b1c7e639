/*
 * Checks that removing a nominal on the cash settings screen changes what CurrencyDenominations
 * returns for that currency. The test opens the first profile currency from the list, which must
 * show SettingsCashNominalsFragment under the tag "manageNominals". It then delivers result code 1
 * with the first nominal, as the removal dialog's confirmation would, and compares the remaining
 * denominations.
 */
package com.telbelia.mpos.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.app.SmartPosTestApp;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.ui.activity.SettingsCashActivity;
import com.telbelia.sdk.mpos.XPayCurrency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Arrays;

import securetrading.mpos.trust.R;

/** Cash settings: a currency's nominals, edited on its screen, are the ones the cash payment offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SmartPosTestApp.class)
public class SettingsCashNominalsFragmentTest {

    @Test
    public void nominalRemovedOnTheCurrencyScreenIsGoneFromThePaymentNominals() {
        XPayCurrency currency = SmartPosApp.getProfile().getCurrencies().get(0);
        // Captured before the screen opens; the expected result is this array without its first
        // element, so {a, b, c} should become {b, c}.
        BigDecimal[] before = CurrencyDenominations.getInstance().getDenominations(currency);
        SettingsCashActivity activity = Robolectric.buildActivity(SettingsCashActivity.class).setup().get();
        ListView currencies = activity.findViewById(R.id.currencies);

        // Clicks row 0, the currency read above; the idle lets the fragment transaction finish
        // before the lookup by tag.
        currencies.performItemClick(currencies.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("manageNominals") instanceof SettingsCashNominalsFragment);
        // the removal dialog's confirmation carries the nominal
        activity.deliverResult(1, before[0]);
        shadowOf(Looper.getMainLooper()).idle();

        // copyOfRange(before, 1, length) drops only index 0, so the remaining nominals must also
        // keep their order.
        assertArrayEquals(Arrays.copyOfRange(before, 1, before.length), CurrencyDenominations.getInstance().getDenominations(currency));
    }
}
