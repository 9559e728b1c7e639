package com.telbelia.mpos.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.telbelia.mpos.api.url.ResponseUrlBuilder;
import com.telbelia.mpos.api.url.UrlParams;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/** A scanned payment QR text becomes a sale on the overview, as the dashboard hands it on. */
@RunWith(RobolectricTestRunner.class)
public class QrPaymentTest {

    private static TransactionRequest saleOf(String qr) throws Exception {
        QrRequest request = QrRequest.QrRequestFactory.create(qr);
        Intent intent = new ResponseUrlBuilder(request.buildRequest(false), new UrlParams())
                .createIntent(RuntimeEnvironment.getApplication());
        assertEquals(NewOverviewActivity.class.getName(), intent.getComponent().getClassName());
        TransactionOptions options = intent.getParcelableExtra("overviewActivityParams");
        assertEquals(XPayTransactionType.SALE, options.getTransactionType());
        return options.getTransactionRequest();
    }

    @Test
    public void paymentTextGivesAmountCurrencyAndVariableSymbol() throws Exception {
        TransactionRequest sale = saleOf("SPD*1.0*ACC:CZ5708000000000002226222*AM:450.00*CC:CZK*X-VS:1234567890");
        assertEquals(0, new BigDecimal("450.00").compareTo(sale.getAmount()));
        assertEquals(XPayCurrency.CZK, sale.getCurrency());
        assertEquals("1234567890", sale.getNote());
    }

    @Test
    public void unknownAccountOrMissingAmountIsRefused() {
        for (String qr : new String[]{"SPD*1.0*ACC:CZ6508000000192000145399*AM:450.00*CC:CZK",
                "SPD*1.0*ACC:CZ5708000000000002226222*CC:CZK"}) {
            try {
                QrRequest.QrRequestFactory.create(qr);
                fail(qr);
            } catch (QRPaymentException expected) {
                // shown to the user as the QR error
            }
        }
    }
}
