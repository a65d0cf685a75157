/*
 * Connects to a vendor QMI agent over HIDL and forwards QMI requests to it, with responses
 * arriving later through SendRequestListener. connect() fetches IFactory, asks it to create an
 * IAgent, and links the agent to death notification. sendRequest calls connect() lazily whenever
 * mAgent is null. Availability is tracked through two threads: ServiceFetcher blocks on its own
 * HandlerThread until IFactory is available and then posts HAL_SERVER_UP, and agent death posts
 * HAL_SERVER_DOWN. Both messages are handled on the looper given to the constructor, which
 * reconnects or clears the agent and notifies ServiceCallback. mAgent is shared by all these
 * threads.
 */
package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IHwBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.data.factory.V2_0.IFactory;
import vendor.qti.hardware.data.qmi.V1_0.IAgent;

public class HwInterface {
    private static final boolean DBG = true;
    private static final String ISERVICE_INTERFACE = "vendor.qti.data.factory@2.0::IFactory";
    private static final String LOGTAG = "QmiAgentHwInterface";
    /**
     * The request and response message ids for this DSD message share the value 92.
     */
    public static final int QMI_DSD_SET_FOREGROUND_APP_LIST_REQ_V01 = 92;
    public static final int QMI_DSD_SET_FOREGROUND_APP_LIST_RESP_V01 = 92;
    public static final int SERVICE_TYPE_AUTH = 5;
    public static final int SERVICE_TYPE_DMS = 1;
    public static final int SERVICE_TYPE_DPM = 0;
    public static final int SERVICE_TYPE_DSD = 2;
    public static final int SERVICE_TYPE_INVALID = -1;
    public static final int SERVICE_TYPE_VOICE = 4;
    public static final int SERVICE_TYPE_WDS = 3;
    private static final boolean VDBG = false;
    private ServiceCallback mServiceCb = null;
    private IAgent mAgent = null;
    /**
     * Written inside the createQmiIAgent result callback and read right after the factory call
     * returns. This relies on the callback having already run by then.
     */
    private boolean mCreateServiceStatus = false;
    private ServiceNotification mServiceNotificationCallback;
    private ServiceFetcher mServiceFetcher = null;
    private Handler mServerNotiHandler = null;
    private ServerNotiHandlerCallback mServerNotiHdlrCb = null;
    private IHwBinder.DeathRecipient mDeathRecipient;
    /**
     * Cookie handed to linkToDeath. serviceDied does not look at the value it gets back.
     */
    private final long mDeathBinderCookie = Integer.MAX_VALUE;

    /**
     * The looper is where HAL up/down messages are handled, so reconnects and disconnects
     * triggered by those events run on it. Building ServiceFetcher here also starts its background
     * thread.
     */
    public HwInterface(Looper looper) {
        this.mServiceNotificationCallback = new ServiceNotification() {

            @Override
            public void onRegistration(IFactory factory) {
                Log.i(HwInterface.LOGTAG, "Cnd HAL is up");
                try {
                    // The event is posted rather than handled here, so connect() runs on the
                    // constructor's looper instead of the fetcher thread.
                    Message msg = HwInterface.this.mServerNotiHandler.obtainMessage();
                    msg.what = ServerNotiHandlerCallback.HAL_SERVER_UP;
                    HwInterface.this.mServerNotiHandler.sendMessage(msg);
                } catch (NullPointerException npe) {
                    Log.i(HwInterface.LOGTAG, "HAL_SERVER_UP: Null Pointer Exception: " + npe);
                } catch (Exception ex) {
                    Log.i(HwInterface.LOGTAG, "HAL_SERVER_UP: Caught Unexpected Exception: " + ex);
                    ex.printStackTrace();
                }
            }
        };
        this.mDeathRecipient = new IHwBinder.DeathRecipient() {

            @Override
            public void serviceDied(long cookie) {
                Log.d(HwInterface.LOGTAG, "Cnd HAL is down");
                // Clearing mAgent at once makes the next connect() build a new agent, even before
                // the posted HAL_SERVER_DOWN is handled.
                HwInterface.this.mAgent = null;
                try {
                    Message msg = HwInterface.this.mServerNotiHandler.obtainMessage();
                    msg.what = ServerNotiHandlerCallback.HAL_SERVER_DOWN;
                    HwInterface.this.mServerNotiHandler.sendMessage(msg);
                } catch (NullPointerException npe) {
                    Log.e(HwInterface.LOGTAG, "HAL_SERVER_DOWN: Null Pointer Exception: " + npe);
                } catch (Exception ex) {
                    Log.e(HwInterface.LOGTAG, "HAL_SERVER_DOWN: Caught Unexpected Exception: " + ex);
                    ex.printStackTrace();
                }
            }
        };
        this.mServiceCb = new ServiceCallback();
        this.mServiceFetcher = new ServiceFetcher();
        this.mServerNotiHdlrCb = new ServerNotiHandlerCallback();
        this.mServerNotiHandler = new Handler(looper, this.mServerNotiHdlrCb);
    }

    /**
     * Callers subclass this and override onResponse. The no-arg constructor binds the callback to
     * the calling thread's Looper, so that thread needs one.
     */
    public class SendRequestListener {
        private SendRequestCallback mCb;

        public SendRequestListener() {
            this.mCb = new SendRequestCallback(this, Looper.myLooper());
        }

        public SendRequestListener(Looper loop) {
            this.mCb = new SendRequestCallback(this, loop);
        }

        public SendRequestCallback getCb() {
            return this.mCb;
        }

        public void onResponse(int err, String errMsg, ArrayList<Byte> response) {
        }
    }

    /**
     * Returns true only when the agent accepts the request with status 0, and the reply comes
     * later through listener.onResponse. A nonzero status is rethrown as RemoteException so it
     * shares the logging path and returns false. A null listener, or an agent cleared after
     * connect(), ends as NullPointerException and also returns false.
     */
    public boolean sendRequest(int serviceId, int messageId, ArrayList<Byte> qmiPayload, SendRequestListener listener) {
        if (!connect()) {
            return false;
        }
        try {
            int status = this.mAgent.sendRequest(Translate.To.sendRequestParams(serviceId, messageId, qmiPayload), listener.getCb());
            if (status == 0) {
                return true;
            }
            throw new RemoteException("sendRequest failed with status: " + status);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendRequest: " + e);
            return false;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to sendRequest with null mAgent");
            return false;
        }
    }

    /**
     * Base versions do nothing; callers override only the events they need.
     */
    public class ServiceListener {
        public void onServiceAvailable(int serviceId) {
        }

        public void onServicesLost() {
        }

        public void onAvailable() {
        }

        public void onLost() {
        }
    }

    public boolean registerServiceListener(ServiceListener listener) {
        return registerServiceListener(listener, Looper.myLooper());
    }

    public boolean registerServiceListener(ServiceListener listener, Looper looper) {
        return this.mServiceCb.registerListener(listener, looper);
    }

    public boolean unregisterServiceListener(ServiceListener listener) {
        Log.e(LOGTAG, "unregisterListener is not supported");
        return false;
    }

    /**
     * Only queues a fetch on the ServiceFetcher thread. The true result says nothing about whether
     * the HAL is up.
     */
    public boolean registerServiceUpNotification() {
        this.mServiceFetcher.registerForNotifications(this.mServiceNotificationCallback);
        return true;
    }

    /**
     * Returns true only when the factory's callback reported status 0. Only in that case are
     * ServiceCallback listeners told the connection is up.
     */
    private boolean createQmiIAgent(IFactory factory) {
        boolean status = true;
        try {
            factory.createQmiIAgent(this.mServiceCb, new IFactory.createQmiIAgentCallback() {

                @Override
                public void onValues(int status, IAgent agent) {
                    if (status == 0) {
                        HwInterface.this.mAgent = agent;
                        HwInterface.this.mCreateServiceStatus = true;
                        return;
                    }
                    Log.e(HwInterface.LOGTAG, "createQmiIAgent failed with status " + status);
                    HwInterface.this.mCreateServiceStatus = false;
                }
            });
            if (true == this.mCreateServiceStatus) {
                this.mServiceCb.notifyConnectedStatus(true);
            } else {
                status = false;
            }
            return status;
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to createQmiIAgent: " + e);
            return false;
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to createQmiIAgent with null factory");
            return false;
        }
    }

    /**
     * Synchronized so that the looper thread (from HAL_SERVER_UP) and request threads cannot build
     * two agents at once. When an agent already exists it just returns true.
     */
    private synchronized boolean connect() {
        if (this.mAgent == null) {
            try {
                // The no-arg HIDL getService throws NoSuchElementException when no instance is
                // registered. That exception is caught below and leaves mAgent null.
                IFactory factory = IFactory.getService();
                if (!createQmiIAgent(factory)) {
                    this.mAgent = null;
                }
                if (this.mAgent != null) {
                    // An agent whose death link fails is dropped, so it is never used without
                    // death notification attached.
                    if (!this.mAgent.linkToDeath(this.mDeathRecipient, this.mDeathBinderCookie)) {
                        Log.e(LOGTAG, "Failed to linkToDeath");
                        this.mAgent = null;
                    }
                }
                Log.i(LOGTAG, "Connected to qmi agent " + (this.mAgent == null ? "FAILED" : "SUCC"));
            } catch (NoSuchElementException e) {
                Log.e(LOGTAG, "Failed to connect to cnd: " + e);
                this.mAgent = null;
            } catch (RemoteException e) {
                Log.e(LOGTAG, "Failed to connect to cnd: " + e);
                this.mAgent = null;
            }
        }
        return this.mAgent != null;
    }

    /**
     * Clears the agent and reports the lost connection to ServiceCallback. It always returns true.
     */
    private boolean disconnect() {
        this.mAgent = null;
        this.mServiceCb.notifyConnectedStatus(false);
        Log.i(LOGTAG, "Disconnected from service");
        return true;
    }

    private interface ServiceNotification {
        void onRegistration(IFactory factory);
    }

    /**
     * Runs the blocking IFactory lookup on its own HandlerThread so callers never wait on it.
     * pendingGetService stops a second GET_SERVICE from being queued while one is still pending.
     * It is cleared after each fetch, whether the fetch succeeded or not.
     */
    private class ServiceFetcher {
        private static final int GET_SERVICE = 1;
        private ServiceNotification mCb = null;
        private Handler mServiceFetcherHandler = null;
        private volatile boolean pendingGetService = false;
        private HandlerThread mThread = null;

        protected ServiceFetcher() {
            this.mThread = new HandlerThread("ServiceFetcher");
            this.mThread.start();
            this.mServiceFetcherHandler = new Handler(this.mThread.getLooper(), new Handler.Callback() {

                @Override
                public synchronized boolean handleMessage(Message msg) {
                    if (msg.what != GET_SERVICE) {
                        Log.i(HwInterface.LOGTAG, "Invalid message obtained");
                    } else {
                        Log.i(HwInterface.LOGTAG, "handling GET_SERVICE in ServiceFetcher");
                        IFactory service = ServiceFetcher.this.getService();
                        if (service == null) {
                            Log.e(HwInterface.LOGTAG, "Error in get IFactory Service");
                        } else {
                            ServiceFetcher.this.mCb.onRegistration(service);
                        }
                        ServiceFetcher.this.pendingGetService = false;
                    }
                    return true;
                }
            });
        }

        /**
         * Replaces mCb on every call, so the most recently registered callback gets the result of
         * the pending fetch.
         */
        protected synchronized void registerForNotifications(ServiceNotification cb) {
            this.mCb = cb;
            if (!this.pendingGetService) {
                Message msg = this.mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                this.mServiceFetcherHandler.sendMessage(msg);
                this.pendingGetService = true;
            }
        }

        /**
         * Queues a fetch like registerForNotifications but keeps whatever mCb is already set.
         */
        protected synchronized void waitForServiceUp() {
            if (!this.pendingGetService) {
                Message msg = this.mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                this.mServiceFetcherHandler.sendMessage(msg);
                this.pendingGetService = true;
            }
        }

        private IFactory getService() {
            IFactory service = null;
            try {
                // Passing true as the retry flag makes the HIDL lookup wait for the "default"
                // instance to appear. That wait is why this runs on the fetcher thread.
                service = IFactory.getService("default", true);
            } catch (RemoteException | RuntimeException e) {
                Log.e(HwInterface.LOGTAG, "getService error: " + e);
            }
            return service;
        }
    }

    /**
     * Runs on the constructor's looper. A down event clears the agent and notifies listeners; an
     * up event tries connect().
     */
    private class ServerNotiHandlerCallback implements Handler.Callback {
        static final int HAL_SERVER_DOWN = 1;
        static final int HAL_SERVER_UP = 2;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HAL_SERVER_DOWN) {
                Log.i(HwInterface.LOGTAG, "handling HAL_SERVER_DOWN");
                HwInterface.this.mAgent = null;
                HwInterface.this.disconnect();
            } else if (msg.what != HAL_SERVER_UP) {
                Log.i(HwInterface.LOGTAG, "Invalid message obtained");
            } else {
                Log.i(HwInterface.LOGTAG, "handling HAL_SERVER_UP");
                HwInterface.this.connect();
            }
            return true;
        }
    }
}
