package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import vendor.qti.hardware.data.qmiaidlservice.ISendRequestCallback;

/**
 * Manages callbacks from the AIDL.
 *
 * Note: Responses to dispatch are triggered by a callback
 * into the ISendRequestCallback from the AIDL.
 */
class SendRequestAidlCallback extends ISendRequestCallback.Stub {
    private static final String LOGTAG = "QmiHwInterface/SendRequestAidlCallback";
    private static final boolean DBG  = true;
    private static final boolean VDBG = false;

    private ListenerWrapper mListenerWrapper = null;

    public SendRequestAidlCallback(
        HwAidlInterface.SendRequestListener listener,
        Looper looper) {
        mListenerWrapper = new ListenerWrapper(listener, looper);
    }

    /**
     * This is called on a binder thread. The array is copied into a boxed list ({1, 127} becomes
     * [1, 127]) and posted to the listener's looper, so the listener never runs on the binder
     * thread.
     */
    @Override
    public void onResponse(int status, String errorMsg, byte[] payload) {
        ArrayList<Byte> payloadList = new ArrayList<Byte>();
        for (int i = 0; i < payload.length; ++i) {
            payloadList.add(new Byte(payload[i]));
        }
        dispatchOnResponse(status, errorMsg, payloadList);
    }

    /**
     * This hash and version pair is the same one ServiceAidlCallback reports, and both must stay
     * in step with the generated AIDL interface.
     */
    @Override
    public String getInterfaceHash() {
        return "c3451ff774be6e8a5d82536e6cc66aa2b07c2abc";
    }

    @Override
    public int getInterfaceVersion() {
        return 1;
    }

    /**
     * dispatch as Event to ListenerWrapper
     */
    private void dispatchOnResponse(
        int status,
        String errorMsg,
        ArrayList<Byte> payload) {
        ListenerWrapper.ListenerEvent e = new ListenerWrapper.OnResponseEvent(
            status, errorMsg, payload);
        dispatch(e);
    }

    /**
     *  sends the message to the listener on the correct thread
     */
    private void dispatch(ListenerWrapper.ListenerEvent e) {
        if (DBG) { Log.i(LOGTAG, "<- RCV:" + e); }

        mListenerWrapper.dispatch(e);
    }

    /**
     * Class that will deliver SendRequestListener callbacks on the correct
     * thread to the client.
     */
    private static class ListenerWrapper implements Handler.Callback {
        // these actually correspond directly to the ListenerEvent.getVal()
        static final int EVENT_INVALID =      -1;
        /**
         * Each event's getVal() must return one of these and have a matching case in
         * handleMessage. Any other value is dropped there.
         */
        static final int EVENT_ON_RESPONSE =   0;

        private HwAidlInterface.SendRequestListener mListener = null;
        private Handler mHandler = null;

        /**
         * Create a new handler to deliver callbacks to the correct client using
         * the desired <code>looper</code>.
         */
        public ListenerWrapper(HwAidlInterface.SendRequestListener listener, Looper looper) {
            mListener = listener;
            mHandler = new Handler(looper, this);
        }

        /**
         * Calls the handler method matching the event type.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_ON_RESPONSE:
                handleOnResponseEvent((OnResponseEvent)msg.obj);
                break;
                default:
            }

            return true;
        }

        /**
         * Wraps the event in a Message and sends it to us via the handler
         */
        void dispatch(ListenerEvent e) {
            // msg.obj carries the event itself, and handleMessage casts it back according to
            // msg.what.
            Message msg = mHandler.obtainMessage();
            msg.what = e.getVal();
            msg.obj =  e;
            mHandler.sendMessage(msg);
        }

        /**
         * Handles OnResponse event by dispatching
         */
        private void handleOnResponseEvent(OnResponseEvent e) {
            if (e == null) return;
            mListener.onResponse(e.status, e.errorMsg, e.payload);
        }

        /**
         * The base event reports EVENT_INVALID, so dispatching it reaches no listener method.
         */
        static class ListenerEvent {
            public int getVal() { return EVENT_INVALID; }

            @Override
            public String toString() {
                return "ListenerEvent{INVALID_EVENT}";
            }
        }

        static class OnResponseEvent extends ListenerEvent {
            public final int status;
            public final String errorMsg;
            public final ArrayList<Byte> payload;

            public OnResponseEvent(int status, String errorMsg, ArrayList<Byte> payload) {
                this.status = status;
                this.errorMsg = errorMsg;
                this.payload = payload;
            }

            @Override
            public int getVal() { return EVENT_ON_RESPONSE; }

            @Override
            public String toString() {
                return  "OnResponseEvent{status=" + status + ", " +
                    "error message = " + errorMsg + "}";
            }
        }
    }
}
