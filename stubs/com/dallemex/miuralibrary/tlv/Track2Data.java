// Stand-in for the card reader vendor library (not served by a registry): masked track 2 of a swiped card.
package com.dallemex.miuralibrary.tlv;

public class Track2Data {
    public String data;

    @Override
    public String toString() {
        return "Track2Data{" + data + '}';
    }
}
