// Stand-in for the vendor data HAL daemon, a device service, on its AIDL side: the factory service
// vendor.qti.data.factoryservice.IFactory, with the QMI agent and the dynamic DDS subscription
// manager that it creates. The host registers it with its service manager under
// "vendor.qti.data.factoryservice.IFactory/default". Its calls play the modem and the daemon.
package vendor.qti.data.factoryservice;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import vendor.qti.hardware.data.dynamicddsaidlservice.IDddsCallback;
import vendor.qti.hardware.data.dynamicddsaidlservice.ISubscriptionManager;
import vendor.qti.hardware.data.dynamicddsaidlservice.IToken;
import vendor.qti.hardware.data.qmiaidlservice.IAgent;
import vendor.qti.hardware.data.qmiaidlservice.ISendRequestCallback;
import vendor.qti.hardware.data.qmiaidlservice.IServiceCallback;
import vendor.qti.hardware.data.qmiaidlservice.SendRequestParams;

public class AidlFactoryDaemon extends IFactory.Stub {
    /** The QMI services that the modem serves: DPM, DMS, DSD, WDS and VOICE. */
    private static final int[] QMI_SERVICES = {0, 1, 2, 3, 4};
    /** The status of each request made while the modem's services are lost. */
    private static final int STATUS_SERVICES_LOST = 1;

    private final List<IServiceCallback> mServiceCbs = new ArrayList<>();
    private final List<IDddsCallback> mDddsCbs = new ArrayList<>();
    private final List<IBinder.DeathRecipient> mRecipients = new ArrayList<>();
    private boolean mServicesUp = false;
    private boolean mDynamicSubscriptionChange = false;

    /** Creating a client brings the modem's services up, and the client hears each of them. */
    @Override
    public synchronized IAgent createQmiIAgent(IServiceCallback cb, Result result)
            throws RemoteException {
        result.status = 0;
        mServicesUp = true;
        mServiceCbs.add(cb);
        for (int serviceType : QMI_SERVICES) {
            cb.onServiceAvailable(serviceType);
        }
        return new Agent();
    }

    @Override
    public synchronized ISubscriptionManager createDynamicddsISubscriptionManager(IToken token,
            Result result) {
        result.status = 0;
        mServicesUp = true;
        return new SubscriptionManager();
    }

    public synchronized boolean isDynamicSubscriptionChangeEnabled() {
        return mDynamicSubscriptionChange;
    }

    /** Plays the modem losing its services: requests fail until a client is created again. */
    public synchronized void loseServices() throws RemoteException {
        mServicesUp = false;
        for (IServiceCallback cb : mServiceCbs) {
            cb.onServicesLost();
        }
    }

    /** Plays the modem moving data to the subscription in the given slot. */
    public synchronized void moveDataTo(int slotId) throws RemoteException {
        for (IDddsCallback cb : mDddsCbs) {
            cb.onRecommendedSubChange(slotId);
            cb.onSubChanged(slotId);
        }
    }

    /** Plays the daemon dying: what was linked to its binders hears it, and its clients are gone. */
    public void die() {
        List<IBinder.DeathRecipient> recipients;
        synchronized (this) {
            recipients = new ArrayList<>(mRecipients);
            mRecipients.clear();
            mServiceCbs.clear();
            mDddsCbs.clear();
        }
        for (IBinder.DeathRecipient recipient : recipients) {
            recipient.binderDied();
        }
    }

    private synchronized void link(IBinder.DeathRecipient recipient) {
        mRecipients.add(recipient);
    }

    private class Agent extends IAgent.Stub {
        /** The modem's answer carries the request's payload back. */
        @Override
        public int sendRequest(SendRequestParams params, ISendRequestCallback cb)
                throws RemoteException {
            synchronized (AidlFactoryDaemon.this) {
                if (!mServicesUp) {
                    return STATUS_SERVICES_LOST;
                }
            }
            cb.onResponse(0, "", params.qmiArgs.clone());
            return 0;
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            link(recipient);
        }
    }

    private class SubscriptionManager extends ISubscriptionManager.Stub {
        @Override
        public int registerForDynamicSubChanges(IDddsCallback cb) {
            synchronized (AidlFactoryDaemon.this) {
                if (!mServicesUp) {
                    return STATUS_SERVICES_LOST;
                }
                mDddsCbs.add(cb);
                return 0;
            }
        }

        @Override
        public int setDynamicSubscriptionChange(boolean enable) throws RemoteException {
            synchronized (AidlFactoryDaemon.this) {
                if (!mServicesUp) {
                    return STATUS_SERVICES_LOST;
                }
                mDynamicSubscriptionChange = enable;
                for (IDddsCallback cb : mDddsCbs) {
                    cb.onFeatureAvailable(enable);
                }
                return 0;
            }
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            link(recipient);
        }
    }
}
