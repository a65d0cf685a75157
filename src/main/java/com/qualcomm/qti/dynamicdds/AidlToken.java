/*
 * Keeps the set of service listeners that are told when the subscription manager connects or
 * drops, and is the token object handed to the factory when that manager is created. Each listener
 * is wrapped with its own Handler on the looper it was registered with. notifyConnectedStatus
 * reacts only when the state actually changes. It posts an available or lost event to every
 * wrapper, and each wrapper delivers the event later on its own looper thread. A listener added
 * while already connected gets an available event of its own straight away.
 */
package com.qualcomm.qti.dynamicdds;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import vendor.qti.hardware.data.dynamicddsaidlservice.IToken;

class AidlToken extends IToken.Stub {
  private static final String LOGTAG = "DynamicDDS/Token";
  private static final boolean DBG = true;
  private static final boolean VDBG = false;

  /**
   * The copy-on-write set lets dispatch iterate while another thread registers. Wrappers never
   * override equals, so registering the same listener twice makes two entries, and that listener
   * gets every callback twice.
   */
  private Set<ListenerWrapper> mListenerWrappers = new CopyOnWriteArraySet<>();

  /**
   * Starts false, so the first notifyConnectedStatus(true) always produces onAvailable.
   */
  private boolean mConnected = false;

  @Override
  public String getInterfaceHash() {
    return "88205f2bf931ad08d3508d323a676dfbb5107e28";
  }

  @Override
  public int getInterfaceVersion() {
    return 1;
  }

  /**
   * Returns true in every case; nothing is checked or rejected.
   */
  public boolean registerListener(HwAidlInterface.ServiceListener listener, Looper loop) {
    ListenerWrapper entry = new ListenerWrapper(listener, loop);
    mListenerWrappers.add(entry);
    // Catch-up for late registrants: without it, a listener added after the connection came up
    // would never hear onAvailable.
    maybeDispatchOnAvailable(entry);
    return true;
  }

  public void notifyConnectedStatus(boolean connected) {
    // Only transitions fire events. For example, true, true, false produces a single onAvailable
    // followed by a single onLost.
    if (connected != mConnected) {
      mConnected = connected;
      if (mConnected) {
        dispatchOnAvailable();
      } else {
        dispatchOnLost();
      }
    }
  }

  private void dispatchOnAvailable() {
    ListenerWrapper.ListenerEvent event = new ListenerWrapper.OnAvailableEvent();
    dispatch(event);
  }

  /**
   * Sends the event to just this one wrapper, so listeners registered earlier do not get a
   * duplicate onAvailable.
   */
  private void maybeDispatchOnAvailable(ListenerWrapper lw) {
    if (mConnected) {
      ListenerWrapper.ListenerEvent event = new ListenerWrapper.OnAvailableEvent();
      lw.dispatch(event);
    }
  }

  private void dispatchOnLost() {
    ListenerWrapper.ListenerEvent event = new ListenerWrapper.OnLostEvent();
    dispatch(event);
  }

  private void dispatch(ListenerWrapper.ListenerEvent event) {
    Log.i(LOGTAG, "<- RCV:" + event);
    for (ListenerWrapper wrap : mListenerWrappers) {
      wrap.dispatch(event);
    }
  }

  /**
   * Moves events onto the listener's looper by way of Message objects. The listener is therefore
   * always called on that looper's thread, never on the binder or caller thread.
   */
  private static class ListenerWrapper implements Handler.Callback {

    private HwAidlInterface.ServiceListener mListener = null;
    private Handler mHandler = null;

    static final int EVENT_INVALID = -1;
    static final int EVENT_ON_AVAILABLE = 0;
    static final int EVENT_ON_LOST = 1;

    public ListenerWrapper(HwAidlInterface.ServiceListener l, Looper loop) {
      mListener = l;
      mHandler = new Handler(loop, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
      // msg.what comes from getVal. A base ListenerEvent yields EVENT_INVALID (-1), matches no
      // case and is silently consumed.
      switch (msg.what) {
        case EVENT_ON_AVAILABLE:
          handleOnAvailableEvent((OnAvailableEvent) msg.obj);
          break;
        case EVENT_ON_LOST:
          handleOnLostEvent((OnLostEvent) msg.obj);
          break;
      }
      return true;
    }

    void dispatch(ListenerEvent event) {
      // sendMessage returns at once; the listener callback runs later, once the looper reaches the
      // message.
      Message message = mHandler.obtainMessage();
      message.what = event.getVal();
      message.obj = event;
      mHandler.sendMessage(message);
    }

    private void handleOnAvailableEvent(OnAvailableEvent event) {
      if (event == null) {
        return;
      }
      mListener.onAvailable();
    }

    private void handleOnLostEvent(OnLostEvent event) {
      if (event == null) {
        return;
      }
      mListener.onLost();
    }

    /**
     * Base event type; its getVal is the invalid code, so only the subclasses lead to a listener
     * call.
     */
    static class ListenerEvent {
      public int getVal() {
        return EVENT_INVALID;
      }

      @Override
      public String toString() {
        return "ListenerEvent{" +
            "INVALID_EVENT" + '}';
      }
    }

    static class OnAvailableEvent extends ListenerEvent {
      public OnAvailableEvent() {
      }

      @Override
      public int getVal() {
        return EVENT_ON_AVAILABLE;
      }

      @Override
      public String toString() {
        return "OnAvailableEvent{" +
            '}';
      }
    }

    static class OnLostEvent extends ListenerEvent {
      public OnLostEvent() {
      }

      @Override
      public int getVal() {
        return EVENT_ON_LOST;
      }

      @Override
      public String toString() {
        return "OnLostEvent{" +
            '}';
      }
    }
  }
}
