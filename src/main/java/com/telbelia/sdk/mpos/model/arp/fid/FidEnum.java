package com.telbelia.sdk.mpos.model.arp.fid;

/**
 * Field ids (FID) of ARP messages; the code is the id byte on the wire.
 */
public enum FidEnum {
    A('A'), D('D'), E('E'), J('J'), K('K'), L('L'), M('M'), N('N'), O('O'), P('P'), S('S'), V('V'), X('X'),
    a('a'), e('e'), m('m'), n('n'), p('p'), t('t'), u('u'), x('x'),
    EIGHT('8'), PLUS('+'), EVENT_TYPE('e');

    private final char code;

    FidEnum(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
