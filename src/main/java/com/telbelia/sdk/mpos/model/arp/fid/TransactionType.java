package com.telbelia.sdk.mpos.model.arp.fid;

/**
 * Transaction codes sent in fid X. The name is the code on the wire, except QUESTION ("?") and
 * RECONCILABLE_REFUND ("^"), see TransactionTypeCodec.
 */
public enum TransactionType {
    $, A, B, C, E, F, H, K, L, M, O, P, R, S, U, V, X, Z, f, h, q, r, QUESTION, RECONCILABLE_REFUND,
    sA, sC, sD, sE, sI, sL, sO, sT, sU, sa
}
