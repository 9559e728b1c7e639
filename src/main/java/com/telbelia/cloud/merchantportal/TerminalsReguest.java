package com.telbelia.cloud.merchantportal;

/**
 * Request for the terminals of one branch of an account. Both values are required.
 */
public class TerminalsReguest implements AeviRequest {
    private final String accountId;
    private final String branchId;

    public TerminalsReguest(String accountId, String branchId) {
        Objects.requireNonNull(accountId, "accountId == null");
        Objects.requireNonNull(branchId, "branchId == null");
        this.accountId = accountId;
        this.branchId = branchId;
    }

    @Override
    public String toString() {
        return "TerminalsReguest{" + "accountId='" + accountId + '\'' + ", branchId='" + branchId + '\'' + '}';
    }
}
