/*
 * Decodes the code and subcode characters of an 'X' FID into a TransactionType. It has a single
 * stateless static method. One switch reads the code, and a nested switch is used only when the
 * code is 's'.
 */
package com.telbelia.sdk.mpos.model.arp.fid;

import com.telbelia.sdk.mpos.exception.ArpException;

/**
 * Mapper for transaction types as used in ARP protocol
 */
public class TransactionTypeMapper {

    /**
     * Code and subcode are character values compared against char literals. The subcode is ignored
     * for every code except 's'. Most codes map to the constant with the same letter. '^' and '?'
     * cannot be Java identifiers, so they map to RECONCILABLE_REFUND and QUESTION. For example,
     * code 's' with subcode 'C' yields sC, and code 'A' yields A whatever the subcode is.
     */
    public static TransactionType parseTransactionType(int code, int subcode) throws ArpException {
        TransactionType type;
        switch (code) {
            case '$':
                type = TransactionType.$;
                break;
            case 'A':
                type = TransactionType.A;
                break;
            case 'B':
                type = TransactionType.B;
                break;
            case 'C':
                type = TransactionType.C;
                break;
            case 'F':
                type = TransactionType.F;
                break;
            case 'H':
                type = TransactionType.H;
                break;
            case 'K':
                type = TransactionType.K;
                break;
            case 'L':
                type = TransactionType.L;
                break;
            case 'M':
                type = TransactionType.M;
                break;
            case 'O':
                type = TransactionType.O;
                break;
            case 'P':
                type = TransactionType.P;
                break;
            case 'R':
                type = TransactionType.R;
                break;
            case 'S':
                type = TransactionType.S;
                break;
            case 'U':
                type = TransactionType.U;
                break;
            case 'V':
                type = TransactionType.V;
                break;
            case 'X':
                type = TransactionType.X;
                break;
            case 'Z':
                type = TransactionType.Z;
                break;
            case '^':
                type = TransactionType.RECONCILABLE_REFUND;
                break;
            case 'E':
                type = TransactionType.E;
                break;
            case 'f':
                type = TransactionType.f;
                break;
            case 'h':
                type = TransactionType.h;
                break;
            case 'q':
                type = TransactionType.q;
                break;
            case 'r':
                type = TransactionType.r;
                break;
            case '?':
                type = TransactionType.QUESTION;
                break;
            case 's':
                switch (subcode) {
                    case 'A':
                        type = TransactionType.sA;
                        break;
                    case 'C':
                        type = TransactionType.sC;
                        break;
                    case 'D':
                        type = TransactionType.sD;
                        break;
                    case 'E':
                        type = TransactionType.sE;
                        break;
                    case 'I':
                        type = TransactionType.sI;
                        break;
                    case 'L':
                        type = TransactionType.sL;
                        break;
                    case 'O':
                        type = TransactionType.sO;
                        break;
                    case 'T':
                        type = TransactionType.sT;
                        break;
                    case 'U':
                        type = TransactionType.sU;
                        break;
                    case 'a':
                        type = TransactionType.sa;
                        break;
                    default:
                        // An 's' code with an unlisted subcode does not throw; the method returns
                        // null, so callers must handle a null type. For example, code 's' with
                        // subcode 'Z' returns null.
                        type = null;
                }
                break;
            default:
                // Any other code, such as 'a' or '1', raises ArpException. The message shows both
                // values in hex, so code 'G' appears as 0x47.
                throw new ArpException("Unknown subtype of fid 'X', got code 0x" + Integer.toHexString(code) + " subcode 0x" + Integer.toHexString(subcode));
        }
        return type;
    }

}
