/*
 * Client for the factory service that hands out the dynamic subscription manager. A ServiceFetcher
 * thread waits for the factory binder and reports when it is available. The constructor's looper
 * then runs connect: it creates the manager with the shared AidlToken and links to its death.
 * Death notices are routed the same way into disconnect. The token turns these connect and
 * disconnect steps into onAvailable and onLost for registered listeners. Public requests also call
 * connect first, so they work without the up notification. mManager is the shared state: set by
 * connect, and cleared by the death recipient, the down message and every failure path.
 */
package com.qualcomm.qti.dynamicdds;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.qti.data.factoryservice.IFactory;
import vendor.qti.data.factoryservice.Result;
import vendor.qti.hardware.data.dynamicddsaidlservice.ISubscriptionManager;

public class HwAidlInterface {
  private static final boolean DBG = true;
  private static final boolean VDBG = false;
  private static final String LOGTAG = "SubManagerAidl";
  private static final String ISERVICE_INTERFACE =
      "vendor.qti.data.factoryservice.IFactory/default";

  private AidlToken mToken = null;
  private ISubscriptionManager mManager = null;

  private IBinder mBinder;
  private final long mDeathBinderCookie = 0x7FFFFFFF;
  /**
   * Outcome of the most recent create attempt; it decides whether the token is told that the
   * connection is up.
   */
  private boolean mCreateServiceStatus = false;
  private IBinder.DeathRecipient mDeathRecipient;
  /**
   * Written both by the fetcher thread in getService and by connect, which stores the same result.
   */
  private IFactory service = null;
  private ServiceNotification mServiceNotificationCallback;
  private Handler mServerNotiHandler = null;
  private ServerNotiHandlerCallback mServerNotiHdlrCb = null;

  private ServiceFetcher mServiceFetcher = null;

  public HwAidlInterface(Looper looper) {
    // Runs on the ServiceFetcher thread. It only posts HAL_SERVER_UP, so connect runs on the
    // constructor's looper.
    mServiceNotificationCallback = new ServiceNotification() {
      @Override
      public void onRegistration(IFactory serviceHandle) {
        Log.i(LOGTAG, "Cnd HAL is up");
        try {
          Message msg = mServerNotiHandler.obtainMessage();
          msg.what = ServerNotiHandlerCallback.HAL_SERVER_UP;
          mServerNotiHandler.sendMessage(msg);
        } catch (NullPointerException npe) {
          Log.i(LOGTAG, "HAL_SERVER_UP: Null Pointer Exception: " + npe);
        } catch (Exception ex) {
          Log.i(LOGTAG, "HAL_SERVER_UP: Caught Unexpected Exception: " + ex);
          ex.printStackTrace();
        }
      }
    };

    // Runs on a binder thread. mManager is cleared at once so later calls see no manager even
    // before the down message is handled.
    mDeathRecipient = new IBinder.DeathRecipient() {
      @Override
      public void binderDied() {
        Log.d(LOGTAG, "Cnd HAL is down");
        mManager = null;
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
    mToken = new AidlToken();
    mServerNotiHdlrCb = new ServerNotiHandlerCallback();
    mServiceFetcher = new ServiceFetcher();
    // Created last, but none of the callbacks above can fire before construction ends: the fetcher
    // is not asked for anything until registerServiceUpNotification, and no death link exists
    // before connect.
    mServerNotiHandler = new Handler(looper, mServerNotiHdlrCb);
  }

  private class ServerNotiHandlerCallback implements Handler.Callback {
    static final int HAL_SERVER_DOWN = 1;
    static final int HAL_SERVER_UP = 2;

    @Override
    public boolean handleMessage(Message msg) {
      // DOWN clears the manager and lets the token report onLost; UP calls connect, which on
      // success makes the token report onAvailable.
      switch (msg.what) {
        case HAL_SERVER_DOWN:
          Log.i(LOGTAG, "handling HAL_SERVER_DOWN");
          mManager = null;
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
   * Default methods do nothing; callers override onAvailable or onLost. Being an inner class, an
   * instance needs an enclosing HwAidlInterface.
   */
  public class ServiceListener {
    public void onAvailable() {
    }

    public void onLost() {
    }
  }

  public class DddsListener {
    private DddsAidlCallback mCb;

    /**
     * Takes the calling thread's looper, so it must be built on a thread that has a Looper.
     */
    public DddsListener() {
      mCb = new DddsAidlCallback(this, Looper.myLooper());
    }

    public DddsListener(Looper loop) {
      mCb = new DddsAidlCallback(this, loop);
    }

    public DddsAidlCallback getCb() {
      return mCb;
    }

    public void onFeatureAvailable(boolean available) {
      // Not implemented.
    }

    public void onSubChanged(int slotId) {
      // Not implemented.
    }
  }

  public boolean registerForDynamicSubChanges(DddsListener l) {
    // connect is a no-op when a manager already exists; otherwise it tries to create one now,
    // which can block while the service is fetched.
    if (!connect()) {
      return false;
    }

    boolean ret = true;
    try {
      int status = mManager.registerForDynamicSubChanges(l.getCb());
      // A nonzero status is turned into a RemoteException, so status failures and transport
      // failures share one log-and-false path.
      if (status != 0) {
        throw new RemoteException("registerForDynamicSubChangesfailed with status: " + status);
      }
    } catch (RemoteException e) {
      Log.e(LOGTAG, "Failed to registerForDynamicSubChanges: " + e);
      ret = false;
    } catch (NullPointerException e) {
      Log.e(LOGTAG, "registerForDynamicSubChanges with null mManager");
      ret = false;
    }
    return ret;
  }

  public boolean setDynamicSubscriptionChange(boolean enable) {
    // Same lazy-connect pattern: false when no manager can be obtained.
    if (!connect()) {
      return false;
    }

    boolean ret = true;
    try {
      int status = mManager.setDynamicSubscriptionChange(enable);
      // Any status other than 0 counts as failure and gives false.
      if (status != 0) {
        throw new RemoteException("setDynamicSubscriptionChange(enable = ) " + enable
            + "failed with status: " + status);
      }
    } catch (RemoteException e) {
      Log.e(LOGTAG, "Failed to setDynamicSubscriptionChange: " + e);
      ret = false;
    } catch (NullPointerException e) {
      Log.e(LOGTAG, "setDynamicSubscriptionChange with null mManager");
      ret = false;
    }
    return ret;
  }

  public boolean registerServiceListener(ServiceListener l) {
    // Uses the caller's looper, so the listener's callbacks run on the thread that registers.
    return registerServiceListener(l, Looper.myLooper());
  }

  public boolean registerServiceListener(ServiceListener l, Looper looper) {
    return mToken.registerListener(l, looper);
  }

  public boolean unregisterServiceListener(ServiceListener l) {
    // Always false; listeners stay registered for the life of the token.
    Log.e(LOGTAG, "unregisterListener is not supported");
    return false;
  }

  public boolean registerServiceUpNotification() {
    // Asynchronous: returns true before the service is found, and the up notification arrives
    // later through HAL_SERVER_UP.
    mServiceFetcher.registerForNotifications(mServiceNotificationCallback);
    return true;
  }

  private boolean createDynamicddsISubscriptionManager(IFactory factory) {
    try {
      Result result = new Result();
      // The factory reports its outcome through the Result out-parameter; only status 0 is
      // accepted as success.
      ISubscriptionManager manager = factory.createDynamicddsISubscriptionManager(mToken, result);
      if (result.status == 0) {
        mManager = manager;
        mCreateServiceStatus = true;
      } else {
        Log.e(LOGTAG, "createDynamicddsISubscriptionManager failed with status "
                + result.status);
        mCreateServiceStatus = false;
      }
      if (true == mCreateServiceStatus) {
        // Success marks the token connected, and that is what triggers onAvailable for every
        // registered listener.
        mToken.notifyConnectedStatus(true);
        return true;
      } else {
        return false;
      }
    } catch (RemoteException e) {
      Log.e(LOGTAG, "Failed to createDynamicddsISubscriptionManager: " + e);
      return false;
    } catch (NullPointerException e) {
      Log.e(LOGTAG, "Asked to createDynamicddsISubscriptionManager with null factory");
      return false;
    }
  }

  /**
   * Synchronized so a public request and the handler thread cannot both create a manager at once.
   * When mManager is already set, it returns true without touching the service.
   */
  private synchronized boolean connect() {
    if (mManager == null) {
      try {
        service = mServiceFetcher.getService();
        if (!createDynamicddsISubscriptionManager(service)) {
          mManager = null;
        }
        if (mManager != null) {
          // Linking to death makes binderDied post HAL_SERVER_DOWN if the manager's process goes
          // away.
          mManager.asBinder().linkToDeath(mDeathRecipient, 0);
        }
        Log.i(LOGTAG, "Connected to dynamicdds subscription manager " + (
            mManager == null ? "FAILED" : "SUCC"));
      } catch (NoSuchElementException e) {
        Log.e(LOGTAG, "Failed to connect to cnd: " + e);
        mManager = null;
      } catch (RemoteException e) {
        Log.e(LOGTAG, "Failed to connect to cnd: " + e);
        mManager = null;
      }
    }
    return mManager != null;
  }

  private boolean disconnect() {
    // Always returns true. The token reports onLost only if it was previously connected.
    mManager = null;
    mToken.notifyConnectedStatus(false);
    Log.i(LOGTAG, "Disconnected from service");
    return true;
  }

  private interface ServiceNotification {
    void onRegistration(IFactory serviceHandle);
  }

  /**
   * Fetches the factory binder on its own HandlerThread so the blocking wait does not hold up the
   * caller.
   */
  private class ServiceFetcher {

    private static final int GET_SERVICE = 0x01;

    private HandlerThread mThread = null;
    private ServiceNotification mCb = null;
    private Handler mServiceFetcherHandler = null;

    /**
     * Collapses repeated requests: while one GET_SERVICE is queued or running, further calls only
     * replace mCb.
     */
    private volatile boolean pendingGetService = false;

    protected ServiceFetcher() {
      mThread = new HandlerThread("ServiceFetcher");
      mThread.start();
      mServiceFetcherHandler = new Handler(mThread.getLooper(), new Handler.Callback() {
        // The synchronized here locks the anonymous callback object, not the ServiceFetcher, so
        // registerForNotifications is not blocked during the wait.
        public synchronized boolean handleMessage(Message message) {
          switch (message.what) {
            case GET_SERVICE:
              Log.i(LOGTAG, "handling GET_SERVICE in ServiceFetcher");
              IFactory factory = getService();
              if (factory == null) {
                Log.e(LOGTAG, "Error in get IFactory Service");
              } else {
                mCb.onRegistration(factory);
              }
              // Cleared whether or not the fetch succeeded, so a later request can queue a new
              // fetch.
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

    protected synchronized void registerForNotifications(ServiceNotification cb) {
      mCb = cb;
      if (!pendingGetService) {
        Message msgObj = mServiceFetcherHandler.obtainMessage();
        msgObj.what = GET_SERVICE;
        mServiceFetcherHandler.sendMessage(msgObj);
        pendingGetService = true;
      }
    }

    /**
     * Same queueing as registerForNotifications, but the stored callback is left unchanged.
     */
    protected synchronized void waitForServiceUp() {
      if (!pendingGetService) {
        Message msgObj = mServiceFetcherHandler.obtainMessage();
        msgObj.what = GET_SERVICE;
        mServiceFetcherHandler.sendMessage(msgObj);
        pendingGetService = true;
      }
    }

    private IFactory getService() {
      try {
        // waitForService blocks the calling thread until the named service is registered. When
        // called from connect, that thread is the caller's.
        mBinder = ServiceManager.waitForService(ISERVICE_INTERFACE);
        service = IFactory.Stub.asInterface(mBinder);
      } catch (NoSuchElementException e) {
        service = null;
        Log.e(LOGTAG, "getService error: " + e);
      }
      // The result is also left in the outer service field, which connect reads as well.
      return service;
    }
  }
}
