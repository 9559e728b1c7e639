/*
 * Card payment that adds authorisation, card and terminal details to the common Payment fields and
 * fixes the payment type to CARD. Equality and hashing combine the inherited Payment part with the
 * eleven card fields, and toString reports only whether a cardholder signature is present, never
 * its content.
 */
package com.telbelia.cloud.merchantportal;

import java.util.Currency;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class CardPayment extends Payment {
  private final String authCode;
  private final String cardAid;
  private final String cardExpiration;
  private final String cardIssuer;
  private final String responseCode;
  private final String responseCodeDescription;
  private final String terminalId;
  private final String transactionId;
  private final String truncatedPan;
  private final String cardholderSignature;
  /**
   * Boxed Integer so that a missing batch number can stay null; equals, hashCode and toString all
   * accept null here.
   */
  private final Integer batchNumber;

  public CardPayment(Amount amount, Currency currency, Long timestamp, List<Receipt> receipts,
                     String authCode, String cardAid, String cardExpiration, String cardIssuer, String responseCode,
                     String responseCodeDescription, String terminalId, String transactionId, String truncatedPan,
                     String cardholderSignature, Integer batchNumber, TransactionState transactionState, TransactionType transactionType) {
    // The constructor takes transactionState before transactionType but passes them to Payment in
    // the reverse order, so callers must follow this class's parameter order, not Payment's.
    super(amount, currency, timestamp, PaymentType.CARD, receipts, transactionType, transactionState);

    this.authCode = authCode;
    this.cardAid = cardAid;
    this.cardExpiration = cardExpiration;
    this.cardIssuer = cardIssuer;
    this.responseCode = responseCode;
    this.responseCodeDescription = responseCodeDescription;
    this.terminalId = terminalId;
    this.transactionId = transactionId;
    this.truncatedPan = truncatedPan;
    this.cardholderSignature = cardholderSignature;
    this.batchNumber = batchNumber;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The inherited fields are checked through Payment.equals before any card field, so a mismatch
    // there ends the comparison early.
    if (!super.equals(o)) return false;

    CardPayment that = (CardPayment) o;

    // True only when all eleven card fields match.
    return !(!Objects.equals(authCode, that.authCode) || !Objects.equals(cardAid, that.cardAid) || !Objects.equals(cardExpiration, that.cardExpiration) || !Objects.equals(cardIssuer, that.cardIssuer) || !Objects.equals(responseCode, that.responseCode) || !Objects.equals(responseCodeDescription, that.responseCodeDescription) || !Objects.equals(terminalId, that.terminalId) || !Objects.equals(transactionId, that.transactionId) || !Objects.equals(truncatedPan, that.truncatedPan) || !Objects.equals(cardholderSignature, that.cardholderSignature) || !Objects.equals(batchNumber, that.batchNumber));

  }

  @Override
  public int hashCode() {
    // super.hashCode() is folded in so that the hash stays consistent with equals, which also
    // requires the Payment parts to match.
    return Objects.hash(super.hashCode(), authCode, cardAid, cardExpiration, cardIssuer, responseCode, responseCodeDescription, terminalId, transactionId, truncatedPan, cardholderSignature, batchNumber);
  }

  @Override
  public String toString() {
    return "CardPayment{" +
        super.toString() +
        ", authCode='" + authCode + '\'' +
        ", cardAid='" + cardAid + '\'' +
        ", cardExpiration='" + cardExpiration + '\'' +
        ", cardIssuer='" + cardIssuer + '\'' +
        ", responseCode='" + responseCode + '\'' +
        ", responseCodeDescription='" + responseCodeDescription + '\'' +
        ", terminalId='" + terminalId + '\'' +
        ", transactionId='" + transactionId + '\'' +
        ", truncatedPan='" + truncatedPan + '\'' +
        ", cardholderSignature='" + (cardholderSignature != null ? "***********" : null) + '\'' +
        ", batchNumber=" + batchNumber +
        '}';
  }
}
