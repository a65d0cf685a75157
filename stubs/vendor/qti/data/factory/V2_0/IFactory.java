// Stand-in for the vendor data HAL's HIDL interface vendor.qti.data.factory@2.0::IFactory, with
// only the members that this library calls. HwBinder's own service lookup is native, so the
// services registered in this process are kept in a registry of this file's own.
package vendor.qti.data.factory.V2_0;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import vendor.qti.hardware.data.qmi.V1_0.IAgent;
import vendor.qti.hardware.data.qmi.V1_0.IServiceCallback;

public interface IFactory {
    void createQmiIAgent(IServiceCallback cb, createQmiIAgentCallback resultCb)
            throws RemoteException;

    interface createQmiIAgentCallback {
        void onValues(int status, IAgent agent);
    }

    static IFactory getService() throws RemoteException {
        return getService("default", false);
    }

    /**
     * With retry set, this waits until a service registers under the name. Without it, a name
     * that has no service throws NoSuchElementException.
     */
    static IFactory getService(String serviceName, boolean retry) throws RemoteException {
        synchronized (Registry.SERVICES) {
            while (retry && !Registry.SERVICES.containsKey(serviceName)) {
                try {
                    Registry.SERVICES.wait();
                } catch (InterruptedException e) {
                    throw new RemoteException("interrupted while waiting for " + serviceName);
                }
            }
            IFactory service = Registry.SERVICES.get(serviceName);
            if (service == null) {
                throw new NoSuchElementException("no IFactory service named " + serviceName);
            }
            return service;
        }
    }

    default void registerAsService(String serviceName) throws RemoteException {
        synchronized (Registry.SERVICES) {
            Registry.SERVICES.put(serviceName, this);
            Registry.SERVICES.notifyAll();
        }
    }

    /**
     * The services registered in this process, by name. A service that dies takes itself out.
     */
    final class Registry {
        static final Map<String, IFactory> SERVICES = new HashMap<>();

        static void remove(String serviceName, IFactory service) {
            synchronized (SERVICES) {
                SERVICES.remove(serviceName, service);
            }
        }
    }
}
