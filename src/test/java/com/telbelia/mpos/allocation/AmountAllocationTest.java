/*
 * Builds one discounted sale and reads back the amounts computed for it under each payment method.
 * setUp fixes a VAT-registered CZK sale of 121 at 21 % VAT with a 10 % relative discount, and each
 * test changes only the payment method or the currency before asking the request for its
 * CashReceiptAmounts. The discount brings 121 to 108.90, whose 21 % VAT share is 108.90 × 21 / 121
 * = 18.90.
 */
package com.telbelia.mpos.allocation;

import static org.junit.Assert.assertEquals;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;

/** The amounts a sale is paid with: discount, rounding for the payment method, VAT split. */
@RunWith(RobolectricTestRunner.class)
public class AmountAllocationTest {

    private TransactionRequest request;

    @Before
    public void setUp() {
        AppPreferences.getInstance().setVatTaxpayer(true);
        request = new TransactionRequest(XPayTransactionType.SALE, GoogleAnalyticsEvents.PaymentType.QUICK_SALE,
                null, Collections.emptySet());
        request.setAmountAndCurrency(new BigDecimal("121"), XPayCurrency.CZK);
        request.setVatRate(new BigDecimal("21"));
        request.setDiscount(new Discount(new BigDecimal("10"), Discount.Type.RELATIVE));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Rounds to two places before comparing text, so 108.9 and 108.900 both read as 108.90,
        // and toPlainString keeps large results out of exponent form.
        assertEquals(expected, actual.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    @Test
    public void cardPaysTheDiscountedAmountWithItsVat() {
        request.setPaymentMethod(PaymentMethodEnum.CARD);
        CashReceiptAmounts amounts = request.getSelectedPaymentConfig();
        assertAmount("108.90", amounts.getSubtotalAfterDiscount());
        assertAmount("108.90", amounts.getVatTotal());          // the amount to pay
        assertAmount("0.00", amounts.getRounding());
        VatAmount vat = amounts.getVatAmounts().get(0);
        assertAmount("21.00", vat.getGrossAmount());            // the rate
        assertAmount("18.90", vat.getVatRate());                // the VAT in it
        assertAmount("18.90", amounts.getTotal());              // the VAT of the receipt
    }

    @Test
    public void cashIsRoundedToTheCoinAndTheRoundingCarriesNoVat() {
        request.setPaymentMethod(PaymentMethodEnum.CASH);
        CashReceiptAmounts amounts = request.getSelectedPaymentConfig();
        // Cash in CZK takes 108.90 up to the whole 109.00, and the 0.10 difference is booked as
        // rounding.
        assertAmount("109.00", amounts.getVatTotal());
        assertAmount("0.10", amounts.getRounding());
        // The rounding gets a second VAT entry of its own, with zero in the getter the card test
        // reads as the rate and 0.10 as its net, so the first entry still holds VAT of 18.90 only.
        assertEquals(2, amounts.getVatAmounts().size());
        assertAmount("18.90", amounts.getVatAmounts().get(0).getVatRate());
        assertAmount("0.00", amounts.getVatAmounts().get(1).getGrossAmount());
        assertAmount("0.10", amounts.getVatAmounts().get(1).getNetAmount());
    }

    @Test
    public void cashInACurrencyWithCoinsForCentsIsNotRounded() {
        // Same 121 but in EUR, replacing the CZK of setUp; here the 108.90 stays unrounded even
        // for cash.
        request.setAmountAndCurrency(new BigDecimal("121"), XPayCurrency.EUR);
        request.setPaymentMethod(PaymentMethodEnum.CASH);
        CashReceiptAmounts amounts = request.getSelectedPaymentConfig();
        assertAmount("108.90", amounts.getVatTotal());
        assertAmount("0.00", amounts.getRounding());
    }

    @Test
    public void relativeDiscountOnALargeAmountKeepsItsCents() {
        // 123456.78 less 10 % is 111111.102, which must come out as 111111.10 both before and
        // after VAT.
        request.setAmountAndCurrency(new BigDecimal("123456.78"), XPayCurrency.CZK);
        request.setPaymentMethod(PaymentMethodEnum.CARD);
        CashReceiptAmounts amounts = request.getSelectedPaymentConfig();
        assertAmount("111111.10", amounts.getSubtotalAfterDiscount());
        assertAmount("111111.10", amounts.getVatTotal());
    }
}
