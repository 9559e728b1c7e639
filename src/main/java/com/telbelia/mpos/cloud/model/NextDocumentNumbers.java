/*
 * Derives the next document number and the next fin balance number from the last header the
 * DocumentHeaderProvider returns, adding one to the matching field.
 */
package com.telbelia.mpos.cloud.model;

import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.model.receipt.DocumentHeader;

import java.math.BigInteger;

public class NextDocumentNumbers {

    private final DocumentHeaderProvider source;

    public NextDocumentNumbers(final DocumentHeaderProvider source) {
        this.source = source;
    }

    public BigInteger nextDocumentNumber() throws DatabaseException {
        DocumentHeader lastDocument = source.getLastByDocumentNumber();
        // A null result means the query failed, which is distinct from the EMPTY_HEADER sentinel
        // that stands for no documents yet.
        if (lastDocument == null) {
            throw new DatabaseException("An error occurred when querying for next document number");
        }
        // Identity comparison against the EMPTY_HEADER sentinel: with no documents, numbering
        // starts at 1; otherwise a last number of 41 gives 42.
        return lastDocument == DocumentHeaderProvider.EMPTY_HEADER ? BigInteger.ONE :
                lastDocument.getDocumentNumber().add(BigInteger.ONE);
    }

    public BigInteger nextFinBalanceNumber() throws DatabaseException {
        DocumentHeader lastDocument = source.getLastByFinBalanceNumber();
        if (lastDocument == null) {
            throw new DatabaseException("An error occurred when querying for next fin balance number");
        }
        // Same rule as nextDocumentNumber, applied to the fin balance field: EMPTY_HEADER gives 1,
        // otherwise last plus one.
        return lastDocument == DocumentHeaderProvider.EMPTY_HEADER ? BigInteger.ONE :
                lastDocument.getFinBalanceNumber().add(BigInteger.ONE);
    }
}
