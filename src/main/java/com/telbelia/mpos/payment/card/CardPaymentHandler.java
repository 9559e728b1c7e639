/*
 * Dispatches Android Handler messages to a CardPaymentFragment, turning each message code into one
 * call on the fragment. The fragment is held only through a weak reference, so a message that
 * arrives after the fragment is garbage collected is logged and dropped instead of delivered.
 * Codes that carry data expect msg.obj to be an Object[] whose first element has the exact type
 * the case casts to. A wrong payload fails with a ClassCastException on the handler's thread.
 */
package com.telbelia.mpos.payment.card;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

class CardPaymentHandler extends Handler {
    /**
     * Weak so that messages still queued on the looper do not keep the fragment reachable; it is
     * read once per message in handleMessage.
     */
    private final WeakReference<CardPaymentFragment> controllerRef;

    CardPaymentHandler(CardPaymentFragment controller) {
        this.controllerRef = new WeakReference<>(controller);
    }

    @Override
    public void handleMessage(Message msg) {
        // Taken into a local so the referent cannot be cleared between the null check and the
        // calls below.
        CardPaymentFragment controller = controllerRef.get();
        if (controller == null) {
            Log2.error("CardPaymentHandler", "Got message " + msg + " but controller was garbage collected");
        } else {
            // message payloads are passed as Object[] with the argument at index 0
            switch (msg.what) {
                // Codes 11 and 10 both go to onApproveResponse and differ only in the state
                // passed: 11 approves and 10 rejects the confirmation type carried in the payload.
                case 11:
                    controller.onApproveResponse((XPayConfirmationType) ((Object[]) msg.obj)[0], XPayConfirmationState.APPROVE);
                    break;
                case 10:
                    controller.onApproveResponse((XPayConfirmationType) ((Object[]) msg.obj)[0], XPayConfirmationState.REJECT);
                    break;
                case 12:
                    controller.onSigned((Bitmap) ((Object[]) msg.obj)[0]);
                    break;
                case 1:
                    controller.finishCallByApi();
                    break;
                case 100:
                    controller.scheduleCardPrompt();
                    break;
                case 101:
                    controller.scheduleFinishScreen();
                    break;
                case 102:
                    controller.repeatTransaction();
                    break;
                case 103:
                    controller.openContacts();
                    break;
                case 104:
                    controller.getReceiptDuplicate();
                    break;
                case 400:
                    controller.onBackgroundKill();
                    break;
                case 401:
                    controller.onStartError();
                    break;
                case 300:
                    controller.onResponseDuplicate((XPayTransactionResponse) ((Object[]) msg.obj)[0]);
                    break;
                case 201:
                    controller.onTerminalUpdateAction(TerminalUpdate.DO_UPDATE);
                    break;
                case 202:
                    controller.onTerminalUpdateAction(TerminalUpdate.NO_UPDATE);
                    break;
                // Codes 201, 202 and 200 map to DO_UPDATE, NO_UPDATE and UPDATE_DONE. Any code not
                // listed in this switch has no default case, so it passes with no action and no
                // log.
                case 200:
                    controller.onTerminalUpdateAction(TerminalUpdate.UPDATE_DONE);
                    break;
            }
        }
    }

}
