/*
 * Receives binder callbacks from the subscription manager and relays them to one DddsListener on a
 * chosen looper. Feature-availability and subscription-change calls are each wrapped in a small
 * immutable event object. That object is posted as a Message and unpacked on the looper thread
 * into the matching listener method. Recommended-subscription calls are accepted and discarded.
 * One instance is created per DddsListener, and the listener's getCb hands it to the manager
 * during registration.
 */
package com.qualcomm.qti.dynamicdds;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import vendor.qti.hardware.data.dynamicddsaidlservice.IDddsCallback;

class DddsAidlCallback extends IDddsCallback.Stub {
  private static final String LOGTAG = "DynamicDDS/DddsCallback";
  private static final boolean DBG = true;
  private static final boolean VDBG = false;

  /**
   * Fixed at construction, so every callback from this instance reaches the same listener and
   * looper.
   */
  private ListenerWrapper mListenerWrapper;

  public DddsAidlCallback(HwAidlInterface.DddsListener l, Looper loop) {
    mListenerWrapper = new ListenerWrapper(l, loop);
  }

  @Override
  public void onFeatureAvailable(boolean available) {
    dispatchOnFeatureAvailable(available);
  }

  @Override
  public void onSubChanged(int slotId){
    dispatchOnSubChanged(slotId);
  }

  @Override
  public void onRecommendedSubChange(int slotId) {
  }

  @Override
  public String getInterfaceHash() {
    return "88205f2bf931ad08d3508d323a676dfbb5107e28";
  }

  @Override
  public int getInterfaceVersion() {
    return 1;
  }

  private void dispatchOnFeatureAvailable(boolean available) {
    ListenerWrapper.ListenerEvent event = new ListenerWrapper.OnFeatureAvailableEvent(available);
    dispatch(event);
  }

  private void dispatchOnSubChanged(int sub) {
    ListenerWrapper.ListenerEvent event = new ListenerWrapper.OnSubChangedEvent(sub);
    dispatch(event);
  }

  private void dispatch(ListenerWrapper.ListenerEvent event) {
    // Logs every received event before it is queued, whether or not the listener later handles it.
    Log.i(LOGTAG, "<- RCV:" + event);
    mListenerWrapper.dispatch(event);
  }

  /**
   * Counterpart of the token's wrapper, for a single DddsListener. handleMessage returns true, so
   * every message is treated as consumed.
   */
  private static class ListenerWrapper implements Handler.Callback {

    private HwAidlInterface.DddsListener mListener = null;
    private Handler mHandler = null;

    static final int EVENT_INVALID = -1;
    static final int EVENT_ON_FEATURE_AVAILABLE = 0;
    static final int EVENT_ON_SUB_CHANGED = 1;

    public ListenerWrapper(HwAidlInterface.DddsListener l, Looper loop) {
      mListener = l;
      mHandler = new Handler(loop, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
      // The event code selects the cast. Event 0 becomes OnFeatureAvailableEvent and event 1
      // becomes OnSubChangedEvent; -1 is dropped.
      switch (msg.what) {
        case EVENT_ON_FEATURE_AVAILABLE:
          handleOnFeatureAvailableEvent((OnFeatureAvailableEvent) msg.obj);
          break;
        case EVENT_ON_SUB_CHANGED:
          handleOnSubChangedEvent((OnSubChangedEvent) msg.obj);
          break;
      }
      return true;
    }

    void dispatch(ListenerEvent event) {
      // The message is queued on the handler's looper; this call does not wait for the listener to
      // run.
      Message message = mHandler.obtainMessage();
      message.what = event.getVal();
      message.obj = event;
      mHandler.sendMessage(message);
    }

    private void handleOnFeatureAvailableEvent(OnFeatureAvailableEvent event) {
      if (event == null) {
        return;
      }
      // The flag stored when the binder call arrived is used, not any later state.
      mListener.onFeatureAvailable(event.available);
    }

    private void handleOnSubChangedEvent(OnSubChangedEvent event) {
      if (event == null) {
        return;
      }
      mListener.onSubChanged(event.slotId);
    }

    /**
     * Base event whose getVal gives the invalid code; only its subclasses lead to a listener call.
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

    static class OnFeatureAvailableEvent extends ListenerEvent {
      /**
       * Final, so the value cannot change while the event waits in the queue.
       */
      public final boolean available;

      public OnFeatureAvailableEvent(boolean available) {
        this.available = available;
      }

      @Override
      public int getVal() {
        return EVENT_ON_FEATURE_AVAILABLE;
      }

      @Override
      public String toString() {
        return "OnFeatureAvailableEvent{" +
            "available=" + available +
            '}';
      }
    }

    static class OnSubChangedEvent extends ListenerEvent {
      /**
       * Slot index copied from the binder call and handed unchanged to onSubChanged.
       */
      public final int slotId;

      public OnSubChangedEvent(int slotId) {
        this.slotId = slotId;
      }

      @Override
      public int getVal() {
        return EVENT_ON_SUB_CHANGED;
      }

      @Override
      public String toString() {
        return "OnSubChangedEvent{" +
            "slotId=" + slotId +
            '}';
      }
    }
  }
}
