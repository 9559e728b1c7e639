// Stand-in for the card reader vendor library (not served by a registry): receives the reply to one command.
package com.dallemex.miuralibrary;

import com.dallemex.miuralibrary.tlv.TlvResponse;

public interface ResponseHandler {
    void onResponse(TlvResponse response);
}
