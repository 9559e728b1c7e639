// Stand-in for the card reader vendor library (not served by a registry): card presence flags of a card event.
package com.dallemex.miuralibrary.tlv;

public class CardStatus {
    public boolean cardPresent;
    public boolean msrDataAvailable;

    @Override
    public String toString() {
        return "CardStatus{cardPresent=" + cardPresent + ", msrDataAvailable=" + msrDataAvailable + '}';
    }
}
