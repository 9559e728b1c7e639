/*
 * Checks the variable symbol validation of each account from AccountItem.defaultAccounts(), looked
 * up by virtual id through account(). Most valid cases are paired with a number that differs only
 * in its last digit. The pair shows that the check digit is what decides.
 */
package com.telbelia.mpos.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/**
 * The variable symbol rules of each default account, as the overview checks them.
 */
public class AccountItemTest {

    /**
     * JUnit builds a new instance for each test, so the list is fetched again each time.
     */
    private final List<AccountItem> accounts = AccountItem.defaultAccounts();

    private AccountItem account(String virtualId) {
        for (AccountItem account : accounts) {
            if (account.getVirtualId().equals(virtualId)) {
                return account;
            }
        }
        // Fails the test with the missing virtual id as the message.
        throw new AssertionError(virtualId);
    }

    @Test
    public void defaultAccountsAreOrderedById() {
        assertEquals(5, accounts.size());
        for (int i = 0; i < accounts.size(); i++) {
            // Ids run from 1 to 5 in list order.
            assertEquals(i + 1, accounts.get(i).getId());
        }
    }

    @Test
    public void lifeInsuranceUsesMod10OrMod11ByTheNinthDigit() {
        AccountItem life = account("GCPZP");
        assertTrue(life.isValidNumber("1234567006"));   // 1-3-7 weights
        assertFalse(life.isValidNumber("1234567007"));
        assertTrue(life.isValidNumber("1234567017"));   // ninth digit 1: mod 11
        assertFalse(life.isValidNumber("1234567018"));
        // Nine digits fail here, unlike GCPG, which pads them.
        assertFalse(life.isValidNumber("123456700"));   // not ten digits
    }

    @Test
    public void insuranceGUsesAlternatingWeightsAndPrefixes() {
        AccountItem g = account("GCPG");
        assertTrue(g.isValidNumber("1000000008"));
        assertFalse(g.isValidNumber("1000000009"));
        assertTrue(g.isValidNumber("123456782"));       // nine digits, padded with 0
        assertTrue(g.isValidNumber("9123456789"));      // prefix 9 has no checksum
        assertFalse(g.isValidNumber("12345678"));
    }

    @Test
    public void fundsNeedANumberDivisibleBy11() {
        assertTrue(account("GCPTF").isValidNumber("1000000001"));
        assertFalse(account("GCPUF").isValidNumber("1000000002"));
        // EMPTY rejects a number that GCPTF accepts.
        assertFalse(AccountItem.EMPTY.isValidNumber("1000000001"));
    }
}
