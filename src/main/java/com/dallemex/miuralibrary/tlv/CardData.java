/*
 * Mutable holder for the parts of a card read, filled through setters and passed on through
 * MiuraListener.onCardData. In the shown code the fields are read back only by toString.
 */
package com.dallemex.miuralibrary.tlv;

import java.util.Arrays;

public class CardData {

    private CardStatus cardStatus;
    private Track2Data track2Data;
    private String answerToReset;
    private String sredKsn;
    private String sredData;
    private byte[] raw;

    public CardData() {

    }

    public void setCardStatus(CardStatus cardStatus) {
        this.cardStatus = cardStatus;
    }

    public void setTrack2Data(Track2Data track2Data) {
        this.track2Data = track2Data;
    }

    public void setAnswerToReset(String answerToReset) {
        this.answerToReset = answerToReset;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up here.
     */
    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public void setSredData(String sredData) {
        this.sredData = sredData;
    }

    public void setSredKsn(String sredKsn) {
        this.sredKsn = sredKsn;
    }

    @Override
    public String toString() {
        // raw goes through Arrays.toString, so it prints as signed decimals; for example, bytes
        // 0x90,0x00 print as [-112, 0]. A null array prints as null.
        return "CardData{" +
                "cardStatus=" + cardStatus +
                ", track2Data=" + track2Data +
                ", sredKSN='" + sredKsn + '\'' +
                ", sredData='" + sredData + '\'' +
                ", answerToReset='" + answerToReset + '\'' +
                ", raw=" + Arrays.toString(raw) +
                '}';
    }
}
