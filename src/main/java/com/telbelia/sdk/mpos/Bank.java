/*
 * Lists the supported banks, each with a display name and an acquirer code, and looks a bank up by
 * that code. fromAcquirerCode matches the code exactly, in declaration order, and throws
 * IllegalArgumentException when nothing matches, null included.
 */
package com.telbelia.sdk.mpos;

public enum Bank {
    CESKA_SPORITELNA("Česká spořitelna", "0800"),
    CSOB("ČSOB", "0301"),
    CESKOSLOVENSKA_OBCHODNA_BANKA("ČSOB SK", "7500"),
    CSOB_GPE("ČSOB – GPE", "0300"),
    RAIFFEISEN_BANK("Raiffeisenbank", "2400"),
    SLOVENSKA_SPORITELNA("Slovenská sporiteľňa", "0801"),
    UNICREDIT_BANK("UniCredit Bank", "2700");

    private final static CharSequence[] acquirerCodes = new CharSequence[values().length];
    private final static CharSequence[] bankNames = new CharSequence[values().length];

    static {
        // Fills both arrays in values() order, so index i of each array describes the same
        // constant.
        for (int i = 0; i < values().length; i++) {
            acquirerCodes[i] = values()[i].mcmAcquirerCode;
            bankNames[i] = values()[i].name;
        }
    }

    Bank(String name, String mcmAcquirerCode) {
        this.name = name;
        this.mcmAcquirerCode = mcmAcquirerCode;
    }

    public final String name;
    public final String mcmAcquirerCode;

    public static Bank fromAcquirerCode(String acquirerCode) {
        for (Bank bank : Bank.values()) {
            if (bank.mcmAcquirerCode.equals(acquirerCode)) {
                return bank;
            }
        }
        throw new IllegalArgumentException("No BankEnum with acquirer code " + acquirerCode + " was found");
    }
}
