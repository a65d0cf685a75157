package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import vendor.qti.hardware.data.qmiaidlservice.IServiceCallback;

/**
 * Manages callbacks from the AIDL.
 *
 * Note: Callbacks to dispatch are triggered by a callback
 * into the IServiceCallback from the AIDL.
 */
class ServiceAidlCallback extends IServiceCallback.Stub {
    private static final String LOGTAG = "QmiAgent/ServiceCallback";
    private static final boolean DBG  = true;
    private static final boolean VDBG = false;

    /**
     * This is a set of wrappers with identity equality, copied on each registration so that a
     * dispatch on a binder thread walks a snapshot. Registering the same listener twice gives two
     * wrappers and two deliveries of every event, and nothing removes entries.
     */
    private Set<ListenerWrapper> mListenerWrappers;

    /**
     * This is the last state given to notifyConnectedStatus. It suppresses repeats and brings late
     * registrants up to date.
     */
    private boolean mConnected;

    public ServiceAidlCallback() {
        mListenerWrappers = new CopyOnWriteArraySet<ListenerWrapper>();
        mConnected = false;
    }

    /**
     * Registers a listener that will be called when a service becomes available.
     */
    public boolean registerListener(HwAidlInterface.ServiceListener lstnr, Looper loop) {
        // Every wrapper posts to its own looper, so one listener can be registered on several
        // threads.
        ListenerWrapper lw = new ListenerWrapper(lstnr, loop);
        mListenerWrappers.add(lw);

        // If we are already known to be connected, issue a message.
        maybeDispatchOnAvailable(lw);

        return true;
    }

    /**
     * Only transitions dispatch: true then true gives one onAvailable, and false while already
     * false gives nothing.
     */
    public void notifyConnectedStatus(boolean connected) {
        if (connected != mConnected) {
            mConnected = connected;

            if (connected) {
                dispatchOnAvailable();
            } else {
                dispatchOnLost();
            }
        }
    }

    /**
     * Callback implementation - from IServiceCallback.stub
     */
    @Override
    public void onServiceAvailable(int serviceType) {
        // This runs on a binder thread. An AIDL value outside 0 to 4 throws
        // IllegalArgumentException before anything is dispatched.
        dispatchServiceAvailable(TranslateAidl.From.serviceType(serviceType));
    }

    /**
     * Callback implementation - from IServiceCallback.stub
     */
    @Override
    public void onServicesLost() {
        // Unlike notifyConnectedStatus(false), this leaves mConnected unchanged and only forwards
        // the HAL's event.
        dispatchServicesLost();
    }

    /**
     * This must match the hash and version in SendRequestAidlCallback.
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
     * dispatch an OnAvailableEvent
     */
    private void dispatchOnAvailable() {
        ListenerWrapper.ListenerEvent e = new ListenerWrapper.OnAvailableEvent();
        dispatch(e);
    }

    /**
     * Fires an OnAvailable update to the listener supplied in
     * <code>registerServiceListener</code> if mConnected is true
     */
    private void maybeDispatchOnAvailable(ListenerWrapper lw) {
        // Only the new wrapper is notified, so existing listeners do not get a second onAvailable.
        if (mConnected) {
            ListenerWrapper.ListenerEvent e = new ListenerWrapper.OnAvailableEvent();
            lw.dispatch(e);
        }
    }

    /**
     * dispatch an OnLostEvent
     */
    private void dispatchOnLost() {
        ListenerWrapper.ListenerEvent e = new ListenerWrapper.OnLostEvent();
        dispatch(e);
    }

    /**
     * dispatch an ServiceAvailableEvent
     */
    private void dispatchServiceAvailable(int serviceType) {
        ListenerWrapper.ListenerEvent e = new ListenerWrapper.ServiceAvailableEvent(serviceType);
        dispatch(e);
    }

    /**
     * dispatch an ServicesLostEvent
     */
    private void dispatchServicesLost() {
        ListenerWrapper.ListenerEvent e = new ListenerWrapper.ServicesLostEvent();
        dispatch(e);
    }

    /**
     * Loops over threads that should be notified of this event and dispatches it
     */
    private void dispatch(ListenerWrapper.ListenerEvent e) {
        if (DBG) { Log.i(LOGTAG, "<- RCV:" + e); }

        // This returns once messages are queued. Listeners run later on their own loopers.
        Iterator<ListenerWrapper> it = mListenerWrappers.iterator();
        while(it.hasNext()) {
            ListenerWrapper lw = it.next();
            lw.dispatch(e);
        }
    }

    /**
     * Class that will deliver ServiceCallback callbacks on the correct
     * thread to the client.
     */
    private static class ListenerWrapper implements Handler.Callback {
        // these actually correspond directly to the ListenerEvent.getVal()
        static final int EVENT_INVALID =              -1;
        /**
         * These must match the event classes' getVal() values, and handleMessage drops any other
         * value.
         */
        static final int EVENT_ON_AVAILABLE =          0;
        static final int EVENT_ON_LOST =               1;
        static final int EVENT_SERVICE_AVAILABLE =     2;
        static final int EVENT_SERVICES_LOST   =       3;

        private HwAidlInterface.ServiceListener mListener = null;
        private Handler mHandler = null;

        /**
         * Create a new handler to deliver callbacks to the correct client using
         * the desired <code>loop</code>.
         */
        public ListenerWrapper(HwAidlInterface.ServiceListener listener, Looper loop) {
            mListener = listener;
            mHandler = new Handler(loop, this);
        }

        /**
         * Calls the handler method matching the event type.
         */
        @Override
        public boolean handleMessage(Message msg) {
            // The casts rely on each event's getVal() matching its class.
            switch (msg.what) {
                case EVENT_ON_AVAILABLE:
                    handleOnAvailableEvent((OnAvailableEvent)msg.obj);
                    break;
                case EVENT_ON_LOST:
                    handleOnLostEvent((OnLostEvent)msg.obj);
                    break;
                case EVENT_SERVICE_AVAILABLE:
                    handleServiceAvailableEvent((ServiceAvailableEvent)msg.obj);
                    break;
                case EVENT_SERVICES_LOST:
                    handleServicesLostEvent((ServicesLostEvent)msg.obj);
                    break;
                default:
            }

            return true;
        }

        /**
         * Wraps the event in a Message and sends it to us via the handler
         */
        void dispatch(ListenerEvent e) {
            Message msg = mHandler.obtainMessage();
            msg.what = e.getVal();
            msg.obj =  e;
            mHandler.sendMessage(msg);
        }

        /**
         * Handles OnAvailableEvent by dispatching to mListener.onAvailable()
         */
        private void handleOnAvailableEvent(OnAvailableEvent e) {
            if (e == null) return;
            mListener.onAvailable();
        }

        /**
         * Handles OnLostEvent by dispatching to mListener.onLost()
         */
        private void handleOnLostEvent(OnLostEvent e) {
            if (e == null) return;
            mListener.onLost();
        }

        /**
         * Handles ServiceAvailableEvent by dispatching to mListener.onServiceAvailable()
         */
        private void handleServiceAvailableEvent(ServiceAvailableEvent e) {
            if (e == null) return;
            mListener.onServiceAvailable(e.serviceType);
        }

        /**
         * Handles ServicesLostEvent by dispatching to mListener.onServicesLost()
         */
        private void handleServicesLostEvent(ServicesLostEvent e) {
            if (e == null) return;
            mListener.onServicesLost();
        }

        /**
         * The base event reports EVENT_INVALID, which handleMessage ignores.
         */
        static class ListenerEvent {
            public int getVal() { return EVENT_INVALID; }

            @Override
            public String toString() {
                return "ListenerEvent{INVALID_EVENT}";
            }
        }

        static class OnAvailableEvent extends ListenerEvent {
            public OnAvailableEvent() {}

            @Override
            public int getVal() { return EVENT_ON_AVAILABLE; }

            @Override
            public String toString() {
                return "OnAvailableEvent{}";
            }
        }

        static class OnLostEvent extends ListenerEvent {
            public OnLostEvent() {}

            @Override
            public int getVal() { return EVENT_ON_LOST; }

            @Override
            public String toString() {
                return "OnLostEvent{}";
            }
        }

        static class ServiceAvailableEvent extends ListenerEvent {
            public final int serviceType;

            public ServiceAvailableEvent(int serviceType) {
                this.serviceType = serviceType;
            }

            @Override
            public int getVal() { return EVENT_SERVICE_AVAILABLE; }

            @Override
            public String toString() {
                return "EVENT_SERVICE_AVAILABLE{" +
                    "serviceType= " + serviceType + "}";
            }
        }

        static class ServicesLostEvent extends ListenerEvent {
            public ServicesLostEvent() {}

            @Override
            public int getVal() { return EVENT_SERVICES_LOST; }

            @Override
            public String toString() {
                return "ServicesLostEvent{}";
            }
        }
    }
}
