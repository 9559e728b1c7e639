package com.telbelia.mpos.settings.cards.activation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A message handle that can be paused/resumed while storing messages locally
 */
public class MessageHandler extends Handler {

   private static final String logTag = Log2.shortTagOf(MessageHandler.class);

   /**
    * A weak reference, so this handler does not keep the callback alive. Once the callback is
    * collected, handleMessage drops incoming messages.
    */
   private final WeakReference<? extends MessageCallback> callback;
   private final ArrayList<Message> pendingMessages = new ArrayList<>();
   private boolean paused;

   public MessageHandler(MessageCallback callback) {
      this.callback = new WeakReference<>(callback);
   }

   /**
    * paused is cleared first so that re-sent messages are delivered rather than queued again. They
    * are re-sent in the order they arrived.
    */
   public final void resumeAndFlush() {
      paused = false;
      while (pendingMessages.size() > 0) {
         Message message = pendingMessages.remove(0);
         sendMessage(message);
      }
   }

   public void saveState(Bundle instanceState) {
      ArrayList<Message> savedMessages = new ArrayList<>();
      for (Message message : pendingMessages) {
         // A non-Parcelable obj can't go into a Bundle. Such a message is not kept, since its
         // handler expects the payload.
         if (message.obj != null && !(message.obj instanceof Parcelable)) {
            continue;
         }
         savedMessages.add(message);
      }
      instanceState.putParcelableArrayList("messageQueueBuffer", savedMessages);
   }

   public final void pause() {
      paused = true;
   }

   public void restoreState(Bundle instanceState) {
      ArrayList<Message> oldBuffer = instanceState.getParcelableArrayList("messageQueueBuffer");
      // Expects the key written by saveState; restored messages are appended after any already
      // pending.
      pendingMessages.addAll(oldBuffer);
      for (Message message : pendingMessages) {
         // Restored messages are re-targeted to this handler so that sendMessage can deliver them
         // here.
         message.setTarget(this);
      }
   }

   /**
    * Subclasses are not allowed to override this.
    */
   @Override
   public final void handleMessage(Message msg) {
      MessageCallback messageCallback = callback.get();
      if (messageCallback == null) {
         Log2.warn(logTag, "Callback reference was garbage collected. The message will be ignored. Message: " + msg);
         return;
      }
      if (paused) {
         boolean handled = messageCallback.handleWhilePaused(msg);
         if (!handled) {
            // Stores a copy because the looper recycles msg once handleMessage returns.
            Message copy = new Message();
            copy.copyFrom(msg);
            pendingMessages.add(copy);
         }
      } else {
         messageCallback.onMessage(msg);
      }
   }

   public interface MessageCallback {

      /**
       * Message callback
       *
       * @param msg The message
       */
      void onMessage(Message msg);

      /**
       * A message arrived when not resumed
       *
       * @param msg The message
       * @return True if the message is handled and should not be added to the queue for later, false if it should be stored
       */
      boolean handleWhilePaused(Message msg);
   }
}
