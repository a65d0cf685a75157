// Stand-in for the vendor data HAL daemon, a device service, on its HIDL side: the factory service
// vendor.qti.data.factory@2.0::IFactory and the QMI agent that it creates. The host registers it
// with registerAsService("default"). Its calls play the modem and the daemon.
package vendor.qti.data.factory.V2_0;

import android.os.IHwBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vendor.qti.hardware.data.qmi.V1_0.IAgent;
import vendor.qti.hardware.data.qmi.V1_0.ISendRequestCallback;
import vendor.qti.hardware.data.qmi.V1_0.IServiceCallback;
import vendor.qti.hardware.data.qmi.V1_0.SendRequestParams;

public class HidlFactoryDaemon implements IFactory {
    /** The QMI services that the modem serves: DPM, DMS, DSD, WDS and VOICE. */
    private static final int[] QMI_SERVICES = {0, 1, 2, 3, 4};
    /** The status of each request made while the modem's services are lost. */
    private static final int STATUS_SERVICES_LOST = 1;

    private final List<IServiceCallback> mServiceCbs = new ArrayList<>();
    private final Map<IHwBinder.DeathRecipient, Long> mRecipients = new LinkedHashMap<>();
    private final List<String> mNames = new ArrayList<>();
    private boolean mServicesUp = false;

    @Override
    public void registerAsService(String serviceName) throws RemoteException {
        synchronized (this) {
            mNames.add(serviceName);
        }
        IFactory.super.registerAsService(serviceName);
    }

    /** Creating a client brings the modem's services up, and the client hears each of them. */
    @Override
    public synchronized void createQmiIAgent(IServiceCallback cb, createQmiIAgentCallback resultCb)
            throws RemoteException {
        mServicesUp = true;
        mServiceCbs.add(cb);
        resultCb.onValues(0, new Agent());
        for (int serviceType : QMI_SERVICES) {
            cb.onServiceAvailable(serviceType);
        }
    }

    /** Plays the modem losing its services: requests fail until a client is created again. */
    public synchronized void loseServices() throws RemoteException {
        mServicesUp = false;
        for (IServiceCallback cb : mServiceCbs) {
            cb.onServicesLost();
        }
    }

    /**
     * Plays the daemon dying: it leaves the registry until it registers again, what was linked to
     * its agents hears it with the cookie given, and its clients are gone.
     */
    public void die() {
        Map<IHwBinder.DeathRecipient, Long> recipients;
        synchronized (this) {
            for (String name : mNames) {
                Registry.remove(name, this);
            }
            mNames.clear();
            recipients = new LinkedHashMap<>(mRecipients);
            mRecipients.clear();
            mServiceCbs.clear();
        }
        recipients.forEach(IHwBinder.DeathRecipient::serviceDied);
    }

    private class Agent implements IAgent {
        /** The modem's answer carries the request's payload back. */
        @Override
        public int sendRequest(SendRequestParams params, ISendRequestCallback cb)
                throws RemoteException {
            synchronized (HidlFactoryDaemon.this) {
                if (!mServicesUp) {
                    return STATUS_SERVICES_LOST;
                }
            }
            cb.onResponse(0, "", new ArrayList<>(params.qmiArgs));
            return 0;
        }

        @Override
        public boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            synchronized (HidlFactoryDaemon.this) {
                mRecipients.put(recipient, cookie);
            }
            return true;
        }
    }
}
