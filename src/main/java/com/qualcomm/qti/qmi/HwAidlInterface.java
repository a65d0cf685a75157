package com.qualcomm.qti.qmi;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.data.factoryservice.IFactory;
import vendor.qti.data.factoryservice.Result;
import vendor.qti.hardware.data.qmiaidlservice.IAgent;

/**
 * This class encapsulates the AIDL interface to the qualcomm QMI HAL implemented by
 * connectivity native daemon.
 */
public class HwAidlInterface {
    // --------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------

    private static final String ISERVICE_INTERFACE =
            "vendor.qti.data.factoryservice.IFactory/default";
    private final long mDeathBinderCookie = Integer.MAX_VALUE;

    private static final String LOGTAG = "QmiAgentHwAidlInterface";
    private static final boolean DBG  = true;
    private static final boolean VDBG = false;

    // --------------------------------------------------------------------
    // Service types
    // --------------------------------------------------------------------
    private boolean mCreateServiceStatus = false;
    /**
     * Client values 0 to 4 equal the AIDL values, so TranslateAidl maps them one to one.
     * SERVICE_TYPE_AUTH has no mapping there, so sendRequest throws IllegalArgumentException for
     * it.
     */
    static final public int    SERVICE_TYPE_INVALID =           -1;
    static final public int    SERVICE_TYPE_DPM =                0;
    static final public int    SERVICE_TYPE_DMS =                1;
    static final public int    SERVICE_TYPE_DSD =                2;
    static final public int    SERVICE_TYPE_WDS =                3;
    static final public int    SERVICE_TYPE_VOICE =              4;
    static final public int    SERVICE_TYPE_AUTH =               5;

    // --------------------------------------------------------------------
    // QMI SERVICE CTL ID available for clients to use
    // --------------------------------------------------------------------
    static final public int    QMI_DSD_INDICATION_REGISTER_REQ_V01 = 56;
    /**
     * A request and its response share one message id (56 here), so the direction cannot be told
     * from the id alone.
     */
    static final public int    QMI_DSD_INDICATION_REGISTER_RESP_V01 = 56;
    static final public int    QMI_DSD_SET_FOREGROUND_APP_LIST_REQ_V01 = 92;
    static final public int    QMI_DSD_SET_FOREGROUND_APP_LIST_RESP_V01 = 92;
    static final public int    QMI_DSD_DDS_RECOMMENDATION_IND_V01 = 117;
    static final public int    QMI_DSD_REPORT_FOREGROUND_APP_LIST_IND_V01 = 122;

    // --------------------------------------------------------------------
    // Sub-class definitions
    // --------------------------------------------------------------------

    /**
     * Parent class for listeners to get available/lost/service notifications.
     */
    public class ServiceListener {
        /**
         * Called when the remote service becomes available, ready to accept
         * client requests.
         */
        public void onAvailable() {}

        /**
         * Called when the remote service specified by param serviceType
         * becomes available, ready to accept client requests.
         */
        public void onServiceAvailable(int serviceType) {}

        /**
         * Called when the remote service becomes unavailable.
         */
        public void onLost() {}

        /**
         * Called when all remote service become unavailable.
         */
        public void onServicesLost() {}
    }

    /**
     * Callback for sendRequest listeners to get a response.
     * The listener should implement the onResponse method.
     */
    public class SendRequestListener {
        /**
         * Each listener owns one callback, which is passed to the HAL on every sendRequest.
         * Responses are posted to the looper given at construction.
         */
        private SendRequestAidlCallback mCb = null;

        /**
         * Returns the callback object.
         */
        public SendRequestAidlCallback getCb() {
            return mCb;
        }

        /**
         * Constructs a new listener using the supplied looper.
         */
        public SendRequestListener(Looper loop) {
            mCb = new SendRequestAidlCallback(this, loop);
        }

        /**
         * Constructs a new listener using the current thread's looper.
         */
        public SendRequestListener() {
            // The calling thread must have a Looper. Otherwise Looper.myLooper() returns null and
            // the callback's Handler cannot be built.
            mCb = new SendRequestAidlCallback(this, Looper.myLooper());
        }

        /**
         * Called when the request has finished, with the response.
         * @param status the status of the QMI message response.
         * @param errorMsg the error message.
         * @param payload The single-segment payload of a tlv
         */
        public void onResponse(int status, String errorMsg, ArrayList<Byte> payload) {}
    }

    private interface ServiceNotification {
        void onRegistration(IFactory service);
    };

    private ServiceAidlCallback mServiceCb = null;
    /**
     * This runs on the ServiceFetcher thread. It only posts HAL_SERVER_UP, so connect() runs on
     * the constructor's looper, not on the fetcher thread.
     */
    private ServiceNotification mServiceNotificationCallback = new ServiceNotification() {
        @Override
        public void onRegistration(IFactory service) {
            Log.i(LOGTAG, "Cnd HAL is up");
            try {
                Message msg = mServerNotiHandler
                        .obtainMessage();
                msg.what = ServerNotiHandlerCallback
                        .HAL_SERVER_UP;
                mServerNotiHandler.sendMessage(msg);
            } catch (NullPointerException npe) {
                Log.i(LOGTAG, "HAL_SERVER_UP: Null Pointer Exception: " + npe);
            } catch (Exception ex) {
                Log.i(LOGTAG, "HAL_SERVER_UP: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }
        }
    };

    /**
     * HAL up and down events are handled in order on mServerNotiHandler's looper. Returning true
     * marks every message as handled, including unknown ones.
     */
    private class ServerNotiHandlerCallback implements Handler.Callback {
        static final int HAL_SERVER_DOWN = 1;
        static final int HAL_SERVER_UP = 2;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HAL_SERVER_DOWN:
                    Log.i(LOGTAG, "handling HAL_SERVER_DOWN");
                    // DOWN drops the agent and reports onLost but does not reconnect. The next
                    // sendRequest or HAL_SERVER_UP reconnects through connect().
                    mAgent = null;
                    disconnect();
                    break;
                case HAL_SERVER_UP:
                    Log.i(LOGTAG, "handling HAL_SERVER_UP");
                    connect();
                    break;
                default:
                    Log.i(LOGTAG, "Invalid message obtained");
                    break;
            }
            return true;
        }
    }

    /**
     * This is linked to the agent's binder in connect(). It runs on a binder thread, so it clears
     * mAgent at once and leaves listener notification to the handler.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(LOGTAG, "Cnd HAL is down");
            mAgent = null;
            try {
                Message msg = mServerNotiHandler.obtainMessage();
                msg.what = ServerNotiHandlerCallback.HAL_SERVER_DOWN;
                mServerNotiHandler.sendMessage(msg);
            } catch (NullPointerException npe) {
                Log.e(LOGTAG, "HAL_SERVER_DOWN: Null Pointer Exception: " + npe);
            } catch (Exception ex) {
                Log.e(LOGTAG, "HAL_SERVER_DOWN: Caught Unexpected Exception: " + ex);
                ex.printStackTrace();
            }
        }
    };

    private ServiceFetcher mServiceFetcher = null;
    /**
     * ServiceFetcher.getService() writes its result here as well as returning it.
     */
    private IFactory service = null;

    /**
     * The fetch runs on its own HandlerThread, so the blocking waitForService call does not stall
     * the thread that asks for it.
     */
    private class ServiceFetcher {
        private static final int GET_SERVICE = 1;

        private HandlerThread mThread = null;
        private ServiceNotification mCb = null;
        private Handler mServiceFetcherHandler = null;
        /**
         * This is true while a GET_SERVICE is queued or running, which keeps at most one fetch in
         * flight. It is cleared after each fetch, whether or not a service was found.
         */
        private volatile boolean pendingGetService = false;

        protected ServiceFetcher() {
            mThread = new HandlerThread("ServiceFetcher");
            mThread.start();
            mServiceFetcherHandler = new Handler(mThread.getLooper(),
                    new Handler.Callback() {
                        @Override
                        public synchronized boolean handleMessage(Message msg) {
                            switch (msg.what) {
                                case GET_SERVICE:
                                    Log.i(LOGTAG, "handling GET_SERVICE in ServiceFetcher");
                                    // This local shadows the outer service field. getService()
                                    // sets that field too.
                                    IFactory service = getService();
                                    if (service == null) {
                                        Log.e(LOGTAG,
                                                "Error in get IFactory Service");
                                    } else {
                                        mCb.onRegistration(service);
                                    }
                                    pendingGetService = false;
                                    break;
                                default:
                                    Log.i(LOGTAG, "Invalid message obtained");
                                    break;
                            }
                            return true;
                        }
                    });
        }

        /**
         * This replaces mCb even while a fetch is pending, so the pending result goes to the
         * newest callback.
         */
        protected synchronized void registerForNotifications(
                ServiceNotification cb) {
            mCb = cb;
            if (pendingGetService == false) {
                Message msg = mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                mServiceFetcherHandler.sendMessage(msg);
                pendingGetService = true;
            }
        }

        /**
         * This queues a fetch without touching mCb. The result goes to the callback last set by
         * registerForNotifications.
         */
        protected synchronized void waitForServiceUp() {
            if (pendingGetService == false) {
                Message msg = mServiceFetcherHandler.obtainMessage();
                msg.what = GET_SERVICE;
                mServiceFetcherHandler.sendMessage(msg);
                pendingGetService = true;
            }
        }

        /**
         * waitForService blocks until the service is registered. On NoSuchElementException this
         * returns null, which createQmiIAgent turns into a failed connect.
         */
        private IFactory getService() {
            try {
                mBinder = ServiceManager.waitForService(
                    ISERVICE_INTERFACE);
                service = IFactory.Stub.asInterface(mBinder);
            } catch (NoSuchElementException e) {
                service = null;
                Log.e(LOGTAG, "getService error: " + e);
            }

            return service;
        }
    }

    private Handler mServerNotiHandler = null;
    private ServerNotiHandlerCallback mServerNotiHdlrCb = null;

    /**
     * A variable to hold the HAL object
     */
    private IAgent mAgent = null;

    // --------------------------------------------------------------------
    // Local functions
    // --------------------------------------------------------------------

    private IBinder mBinder;

    /**
     * @param looper looper on which HAL up/down notifications are handled.
     */
    public HwAidlInterface(Looper looper) {
        // mServiceCb must exist before any connect(), because createQmiIAgent hands it to the HAL
        // and notifies through it.
        mServiceCb = new ServiceAidlCallback();
        mServiceFetcher = new ServiceFetcher();
        mServerNotiHdlrCb = new ServerNotiHandlerCallback();
        mServerNotiHandler = new Handler(looper, mServerNotiHdlrCb);
    }

    /**
     * Send a QMI request.
     * <p>
     * This is an asynchronous API, so the response or error is sent via
     * callback. A sendRequestListener object is provided to the method,
     * and this object asynchronously gets the response or error when it becomes
     * available.
     *
     * @param serviceId the QMI service id.
     * @param messageId the QMI message id.
     * @param qmiArgs The single-segment payload of a tlv (can be empty)
     * @param listener The send request listener for get the response.
     * @return true if successful, false otherwise.
     */
    public boolean sendRequest(int serviceId,
                               int messageId,
                               ArrayList<Byte> qmiArgs,
                               HwAidlInterface.SendRequestListener listener) {
        // Connection is lazy. With no agent held, this blocks the caller in getService() until the
        // factory service is registered.
        if (!connect()) {
            return false;
        }

        boolean ret = false;
        try {
            // An unmappable serviceId makes TranslateAidl throw IllegalArgumentException. It is
            // not caught here, so it leaves this method instead of returning false.
            int status = mAgent.sendRequest(
                TranslateAidl.To.sendRequestParams(serviceId, messageId, qmiArgs),
                listener.getCb());
            // A nonzero status is turned into a RemoteException, so both failure kinds end in the
            // same log line and a false return.
            if (status != 0) {
                throw new RemoteException("sendRequest failed with status: " + status);
            }
            ret = true;
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to sendRequest: " + e);
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to sendRequest with null mAgent");
        }
        return ret;
    }

    /**
     * Register a listener to receive event notifications about connected services.
     * <code>listener</code> will receive events on the <code>Looper</code> that
     * the caller is currently associated with.
     *
     * @param listener to receive notifications of connected services.
     * @return true if successful, false otherwise.
     */
    public boolean registerServiceListener(ServiceListener listener) {
        // The calling thread must have a Looper, as for SendRequestListener().
        return registerServiceListener(listener, Looper.myLooper());
    }

    /**
     * Register a listener to receive event notifications about connected services.
     * <code>listener</code> will receive events on the thread's <code>Looper</code>
     * object.
     *
     * @param listener to receive notifications of connected services.
     * @param looper a Looper object whose message queue will be used to
     *        implement the callback mechanism.
     * @return true if successful, false otherwise.
     */
    public boolean registerServiceListener(ServiceListener listener, Looper looper) {
        return mServiceCb.registerListener(listener, looper);
    }

    /**
     * Unregister a listener.
     *
     * @param listener to unregister.
     * @return true if successful, false otherwise.
     */
    public boolean unregisterServiceListener(ServiceListener listener) {
        // ServiceAidlCallback has no removal, so a registered listener keeps receiving events.
        Log.e(LOGTAG, "unregisterListener is not supported");
        return false;
    }

    /**
     * Register Service Pending notification.
     * Let the client know when Service comes up
     */
    public boolean registerServiceUpNotification() {
        // This always returns true. The outcome arrives later via HAL_SERVER_UP and the listeners'
        // onAvailable.
        mServiceFetcher.registerForNotifications(mServiceNotificationCallback);
        return true;
    }

    /**
     * mServiceCb is passed to the factory so the HAL's service callbacks reach registered
     * listeners. A null service from a failed fetch ends in the NullPointerException branch and
     * returns false.
     */
    private boolean createQmiIAgent(IFactory service) {
        IAgent agent = null;

        boolean ret = false;
        try {
            Result result = new Result();
            agent = service.createQmiIAgent(mServiceCb, result);
            // Only status 0 counts as success, and only then is mAgent set.
            if (result.status == 0) {
                mAgent = agent;
                mCreateServiceStatus = true;
                Log.i(LOGTAG, "createQmiIAgent success ");
            } else {
                Log.e(LOGTAG, "createQmiIAgent failed with status " + result.status);
                mCreateServiceStatus = false;
            }
            // notifyConnectedStatus dispatches only on a change, so connecting while already
            // marked connected sends no second onAvailable.
            if (true == mCreateServiceStatus) {
                Log.i(LOGTAG, "createQmiIAgent notify connected status ");
                /* Qmi IAgent init succeeds. Notify upper layers */
                mServiceCb.notifyConnectedStatus(true);
                ret = true;
            }
        } catch (RemoteException e) {
            Log.e(LOGTAG, "Failed to createQmiIAgent: " + e);
        } catch (NullPointerException e) {
            Log.e(LOGTAG, "Asked to createQmiIAgent with null factory");
        }

        return ret;
    }

    // Reconnect to the remote to ensure that our handle to the remote
    // QMI IAgent object is not stale.
    // Returns true iff we're connected to the QMI IAgent object as of the exit
    // of this function.
    private synchronized boolean connect() {
        // Nothing happens while an agent is held. A stale handle is cleared only by the death
        // recipient or HAL_SERVER_DOWN.
        if (mAgent == null) {
            try {
                service = mServiceFetcher.getService();
                if (!createQmiIAgent(service)) {
                    mAgent = null;
                }
                if (mAgent != null) {
                    // The link is made after the agent is stored, so binderDied can clear it. If
                    // linking throws RemoteException, the agent is dropped and connect() reports
                    // failure.
                    mAgent.asBinder().linkToDeath(mDeathRecipient, 0);
                }
                Log.i(LOGTAG, "Connected to qmi agent " + (mAgent == null ? "FAILED" : "SUCC"));
            } catch (NoSuchElementException e) {
                Log.e(LOGTAG, "Failed to connect to cnd: " + e);
                mAgent = null;
            } catch (RemoteException e) {
                Log.e(LOGTAG, "Failed to connect to cnd: " + e);
                mAgent = null;
            }
        }
        return (mAgent != null);
    }

    private boolean disconnect() {
        // This always returns true. The lost event reaches listeners only if the last notified
        // state was connected.
        mAgent = null;
        mServiceCb.notifyConnectedStatus(false);
        Log.i(LOGTAG, "Disconnected from service");
        return true;
    }


}
