/*
 * Receives each QMI response from the HAL and posts it as a message to a Handler on the listener's
 * looper. As a result SendRequestListener.onResponse runs on that looper, not on the thread that
 * delivered the response.
 */
package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import vendor.qti.hardware.data.qmi.V1_0.ISendRequestCallback;

class SendRequestCallback extends ISendRequestCallback.Stub {
    private static final boolean DBG = true;
    private static final String LOGTAG = "QmiHwInterface/SendRequestCallback";
    private static final boolean VDBG = false;
    private ListenerWrapper mListenerWrapper;

    public SendRequestCallback(HwInterface.SendRequestListener listener, Looper loop) {
        this.mListenerWrapper = new ListenerWrapper(listener, loop);
    }

    @Override
    public void onResponse(int err, String errMsg, ArrayList<Byte> response) {
        dispatchOnResponse(err, errMsg, response);
    }

    private void dispatchOnResponse(int err, String errMsg, ArrayList<Byte> response) {
        dispatch(new ListenerWrapper.OnResponseEvent(err, errMsg, response));
    }

    /**
     * Every incoming event is logged before it is queued.
     */
    private void dispatch(ListenerWrapper.ListenerEvent event) {
        Log.i(LOGTAG, "<- RCV:" + event);
        this.mListenerWrapper.dispatch(event);
    }

    /**
     * Owns one Handler bound to the given looper. Each event becomes a message whose what is the
     * event's getVal and whose obj is the event itself.
     */
    private static class ListenerWrapper implements Handler.Callback {
        static final int EVENT_INVALID = -1;
        static final int EVENT_ON_RESPONSE = 0;
        private HwInterface.SendRequestListener mListener = null;
        private Handler mHandler = null;

        public ListenerWrapper(HwInterface.SendRequestListener listener, Looper loop) {
            this.mListener = listener;
            this.mHandler = new Handler(loop, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Only OnResponseEvent (EVENT_ON_RESPONSE) reaches the listener. Base events carry
            // EVENT_INVALID and are dropped.
            if (msg.what == EVENT_ON_RESPONSE) {
                handleOnResponseEvent((OnResponseEvent) msg.obj);
            }
            return true;
        }

        /**
         * sendMessage only queues the message; the listener is called later when the looper
         * reaches it.
         */
        void dispatch(ListenerEvent event) {
            Message msg = this.mHandler.obtainMessage();
            msg.what = event.getVal();
            msg.obj = event;
            this.mHandler.sendMessage(msg);
        }

        private void handleOnResponseEvent(OnResponseEvent event) {
            // msg.obj may not hold an event, so a null is skipped instead of calling the listener.
            if (event == null) {
                return;
            }
            this.mListener.onResponse(event.status, event.errorMsg, event.payload);
        }

        /**
         * getVal returns EVENT_INVALID, so handleMessage ignores a plain ListenerEvent.
         */
        static class ListenerEvent {
            public int getVal() {
                return EVENT_INVALID;
            }

            public String toString() {
                return "ListenerEvent{INVALID_EVENT}";
            }
        }

        static class OnResponseEvent extends ListenerEvent {
            public final String errorMsg;
            public final ArrayList<Byte> payload;
            public final int status;

            public OnResponseEvent(int status, String errorMsg, ArrayList<Byte> payload) {
                this.status = status;
                this.errorMsg = errorMsg;
                this.payload = payload;
            }

            @Override
            public int getVal() {
                return EVENT_ON_RESPONSE;
            }

            @Override
            public String toString() {
                // The payload is left out, so the receive log shows the status and error text
                // without the bytes.
                return "OnResponseEvent{status=" + this.status + ", error message = " + this.errorMsg + "}";
            }
        }
    }
}
