/*
 * Receives service-manager HAL notices about service availability and fans them out to every
 * registered listener, each on the Looper it supplied. Incoming HAL callbacks and connection
 * changes become small event objects. dispatch logs each one and hands it to every
 * ListenerWrapper, which posts it as a Message to its own Handler so the listener runs on its own
 * thread. The connected flag is the only cached state: registration replays onAvailable to a new
 * listener when it is already set. Service-available and services-lost events are not cached and
 * reach only listeners registered at that moment.
 */
package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import vendor.qti.hardware.data.qmi.V1_0.IServiceCallback;

/**
 * Listener for servicemanager hal service available/not-available events.
 *
 * These can be broadcasted after a service has been registered,
 * and client hasn't registered here yet.  Hence, on each registration,
 * the service should look up a "cached" status to determine if
 * the async update was missed.
 */
class ServiceCallback extends IServiceCallback.Stub {

    private static final String LOGTAG = "QmiAgent/ServiceCallback";
    private static final boolean DBG = true;
    private static final boolean VDBG = false;

    /**
     * Copy-on-write set, so dispatch can iterate while registerListener adds from another thread
     * without a ConcurrentModificationException; each registration builds a new wrapper, so the
     * same listener registered twice receives every event twice.
     */
    private Set<ListenerWrapper> mListenerWrappers = new CopyOnWriteArraySet<>();

    /**
     * Last value passed to notifyConnectedStatus; it starts false, so nothing is replayed to new
     * listeners until a connect is reported.
     */
    private boolean mConnected = false;

    public ServiceCallback() {

    }

    public boolean registerListener(HwInterface.ServiceListener listener, Looper loop) {

        //Prepare new wrapper
        ListenerWrapper listenerWrapper = new ListenerWrapper(listener, loop);
        // Adding the wrapper first means any later connection change reaches it through dispatch,
        // while the check that follows covers a connect that already happened.
        mListenerWrappers.add(listenerWrapper);

        //Sync up state
        maybeDispatchOnAvailable(listenerWrapper);

        // Always true; registration has no failing path here.
        return true;
    }

    @Override
    public void onServiceAvailable(int serviceType) {
        // Translate.From.serviceType throws IllegalArgumentException for values outside 0..4, so
        // an unknown type aborts this callback before any listener is told.
        dispatchServiceAvailable(Translate.From.serviceType(serviceType));
    }

    @Override
    public void onServicesLost(){
        dispatchServicesLost();
    }

    public void notifyConnectedStatus(boolean connected) {
        // Only a change of state is forwarded: reporting true twice dispatches one onAvailable,
        // and a false before any true dispatches nothing, since the flag starts false.
        if (connected != mConnected) {
            mConnected = connected;
            if (mConnected)
                dispatchOnAvailable();
            else
                dispatchOnLost();
        }
    }

    private void dispatchOnAvailable() {
        ListenerWrapper.OnAvailableEvent event = new ListenerWrapper.OnAvailableEvent();
        dispatch(event);
    }
    /**
     * Sends only to the newly registered wrapper, so existing listeners do not see a second
     * onAvailable.
     */
    private void maybeDispatchOnAvailable(ListenerWrapper listenerWrapper) {
        if(mConnected) {
            ListenerWrapper.OnAvailableEvent event = new ListenerWrapper.OnAvailableEvent();
            listenerWrapper.dispatch(event);
        }
    }
    private void dispatchOnLost() {
        ListenerWrapper.OnLostEvent event = new ListenerWrapper.OnLostEvent();
        dispatch(event);
    }
    private void dispatchServiceAvailable(int serviceType) {
        ListenerWrapper.ServiceAvailableEvent event = new ListenerWrapper.ServiceAvailableEvent(serviceType);
        dispatch(event);
    }
    private void dispatchServicesLost() {
        ListenerWrapper.ServicesLostEvent event = new ListenerWrapper.ServicesLostEvent();
        dispatch(event);
    }

    /**
     * Runs on the caller's thread and only posts messages, so listener callbacks never run inside
     * it; the same event object is shared by all wrappers.
     */
    private void dispatch(ListenerWrapper.ListenerEvent event) {
            Log.i(LOGTAG, "<- RCV:" + event);
            for (ListenerWrapper wrap : mListenerWrappers) {
                wrap.dispatch(event);
            }
    }




    /**
     * To reduce contention with messages on the receiving thread,
     *  So the messages while being sent are handled on a 'dispatcher thread'.
     */
    private static class ListenerWrapper implements Handler.Callback
    {
        static final int EVENT_INVALID = -1;

        static final int EVENT_ON_AVAILABLE = 0;
        static final int EVENT_ON_LOST = 1;
        static final int EVENT_SERVICE_AVAILABLE = 2;
        static final int EVENT_SERVICES_LOST = 3;

        private HwInterface.ServiceListener mListener = null;
        private Handler mHandler = null;

        public ListenerWrapper(HwInterface.ServiceListener listener, Looper loop) {
            mListener = listener;
            // The Handler is bound to the given Looper, so every callback for this listener runs
            // on that Looper's thread in the order its events were posted.
            mHandler = new Handler(loop, this);
        }

        /* Dispatcher thread processing:
         */
        public boolean handleMessage(Message msg) {
            // msg.what carries the event's getVal code and msg.obj the event itself; the code
            // selects which cast and handler apply, and unknown codes such as EVENT_INVALID are
            // consumed and ignored.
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
                    break;
            }

            // Returning true tells the Handler the message is handled, so its own handleMessage is
            // not called afterwards.
            return true;
        }


        /* Translate from ListenerEvents, on te receiver's thread,
         * to ListenerCallbacks, on the listener's thread.
         * */
        void dispatch(ListenerEvent event) {
            // The message targets mHandler, so sendMessage queues it on the listener's Looper
            // instead of running it on this thread.
            Message msg = mHandler.obtainMessage();
            msg.what = event.getVal();
            msg.obj = event;
            mHandler.sendMessage(msg);
        }

        private void handleOnAvailableEvent(OnAvailableEvent event) {
            if(null == event){
                return;
            }

            mListener.onAvailable();
        }
        private void handleOnLostEvent(OnLostEvent event) {
            if(null == event) {
                return;
            }
            mListener.onLost();
        }
        private void handleServiceAvailableEvent(ServiceAvailableEvent event) {
            if(null == event) {
                return;
            }
            mListener.onServiceAvailable(event.serviceType);
        }
        private void handleServicesLostEvent(ServicesLostEvent event) {
            if(null == event) {
                return;
            }
            mListener.onServicesLost();
        }


        /**
         * Base event; each subclass overrides getVal to pick its message code and toString for the
         * log line in ServiceCallback.dispatch, while the base itself maps to EVENT_INVALID, which
         * handleMessage ignores.
         */
        static class ListenerEvent {
            public int getVal() { return EVENT_INVALID; }
            public String toString() { return "ListenerEvent{INVALID_EVENT}"; }
        }
        static class OnAvailableEvent extends ListenerEvent {
            public OnAvailableEvent() { }
            public int getVal() { return EVENT_ON_AVAILABLE; }
            public String toString() { return "OnAvailableEvent{}"; }
        }
        static class OnLostEvent extends ListenerEvent {
            public OnLostEvent() { }
            public int getVal() { return EVENT_ON_LOST; }
            public String toString() { return "OnLostEvent{}"; }
        }
        static class ServiceAvailableEvent extends ListenerEvent {
            /**
             * Already translated by Translate.From.serviceType before the event is built.
             */
            public final int serviceType;
            public ServiceAvailableEvent(int serviceType) {
                this.serviceType = serviceType;
            }
            public int getVal() { return EVENT_SERVICE_AVAILABLE; }
            public String toString() { return "EVENT_SERVICE_AVAILABLE{serviceType= " + this.serviceType + "}"; }
        }
        static class ServicesLostEvent extends ListenerEvent {
            public ServicesLostEvent() { }
            public int getVal() { return EVENT_SERVICES_LOST; }
            public String toString() { return "ServicesLostEvent{}"; }
        }
    }


}
