/*
 * Maps single-character card codes to special card types. fromFidValue compares characters
 * case-sensitively, so 'R' and 'r' give different types. Any unlisted character falls back to
 * SPECIAL_CARD_NOT_USED, the same constant a space maps to.
 */
package com.telbelia.sdk.mpos;

public enum SpecialCardType {
    DKV('D'), EURO_WAG('E'), LOMO('L'), SCHEIER_MAENNL('M'), PETROL_CARD('P'), RED_SERIES_708306('R'), SILMET('S'), UTA('U'), RED_SERIES_708307('r'), SILMET_DISCOUNT(
            's'), HORNBACH('H'), TESCO_LUCKY_TICKET('T'), MAKRO('m'), SPECIAL_CARD_NOT_USED(' ');


    private final char kFidValue;

    SpecialCardType(char kFidValue) {
        this.kFidValue = kFidValue;
    }

    public static SpecialCardType fromFidValue(char specialCard) {
        for (SpecialCardType specialCardType : values()) {
            if (specialCardType.kFidValue == specialCard) {
                return specialCardType;
            }
        }
        return SPECIAL_CARD_NOT_USED;
    }
}
