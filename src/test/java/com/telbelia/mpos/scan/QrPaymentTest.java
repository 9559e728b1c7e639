/*
 * Turns a scanned text into a QrRequest, builds its request and the intent that the request opens,
 * and reads the sale back from the intent's extras. One test also starts the overview screen from
 * that intent and checks the variable symbol field. Inputs that QrRequestFactory refuses must
 * throw QRPaymentException before any intent is built.
 */
package com.telbelia.mpos.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import com.telbelia.mpos.api.url.ResponseUrlBuilder;
import com.telbelia.mpos.api.url.UrlParams;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/** A scanned payment QR text or payment URL becomes a sale on the overview, as the dashboard hands it on. */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {

    /**
     * Shared by both passing tests. The factory parses the text, buildRequest(false) gives the
     * request, and ResponseUrlBuilder with empty UrlParams turns it into an intent, which must
     * target NewOverviewActivity.
     */
    private static Intent overviewOf(String qr) throws Exception {
        QrRequest request = QrRequest.QrRequestFactory.create(qr);
        Intent intent = new ResponseUrlBuilder(request.buildRequest(false), new UrlParams())
                .createIntent(RuntimeEnvironment.getApplication());
        assertEquals(NewOverviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static TransactionRequest saleOf(String qr) throws Exception {
        Intent intent = overviewOf(qr);
        // The overview reads its options from the "overviewActivityParams" extra, so the sale is
        // taken from there, and it must be a SALE.
        TransactionOptions options = intent.getParcelableExtra("overviewActivityParams");
        assertEquals(XPayTransactionType.SALE, options.getTransactionType());
        return options.getTransactionRequest();
    }

    @Test
    public void paymentTextGivesAmountCurrencyAndVariableSymbol() throws Exception {
        TransactionRequest sale = saleOf("SPD*1.0*ACC:CZ5708000000000002226222*AM:450.00*CC:CZK*X-VS:1234567890");
        // compareTo ignores scale, so an amount of 450.0 or 450.00 both pass, where
        // BigDecimal.equals would reject the other scale.
        assertEquals(0, new BigDecimal("450.00").compareTo(sale.getAmount()));
        assertEquals(XPayCurrency.CZK, sale.getCurrency());
        assertEquals("1234567890", sale.getVariableSymbol());
    }

    @Test
    public void paymentUrlOpensTheOverviewWithItsAmountAndAFixedVariableSymbol() throws Exception {
        String url = "com.telbelia.payment://purchaseV2?AM=45000&CC=203&RN=1234567890";
        TransactionRequest sale = saleOf(url);
        // The URL gives AM=45000 and the sale holds 450.00, so the amount arrives in hundredths:
        // 45000 / 100 = 450.00. CC=203 must end up as CZK.
        assertEquals(0, new BigDecimal("450.00").compareTo(sale.getAmount()));
        assertEquals(XPayCurrency.CZK, sale.getCurrency());

        // setup() drives the activity through create, start and resume, and idling the main looper
        // then runs anything it posted, before the fields are read.
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class, overviewOf(url)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText variableSymbol = overview.findViewById(R.id.editVariableSymbol);
        assertEquals("1234567890", variableSymbol.getText().toString());
        // the symbol comes from the URL: shown read-only, with no second entry to check it
        assertEquals(InputType.TYPE_NULL, variableSymbol.getInputType());
        assertFalse(overview.findViewById(R.id.editDoubleCheckVariableSymbol).isShown());
    }

    @Test
    public void unknownAccountMissingAmountOrBadUrlIsRefused() {
        // The first text has an ACC value other than the one the passing test uses, and the second
        // has no AM field. The third URL has a zero amount, and the fourth has currency code 999.
        for (String qr : new String[]{"SPD*1.0*ACC:CZ6508000000192000145399*AM:450.00*CC:CZK",
                "SPD*1.0*ACC:CZ5708000000000002226222*CC:CZK",
                "com.telbelia.payment://purchaseV2?AM=0&CC=203",
                "com.telbelia.payment://purchaseV2?AM=45000&CC=999"}) {
            try {
                QrRequest.QrRequestFactory.create(qr);
                // fail is reached only if create returns. The catch below takes only
                // QRPaymentException, so any other exception also fails the test.
                fail(qr);
            } catch (QRPaymentException expected) {
                // shown to the user as the QR error
            }
        }
    }
}
