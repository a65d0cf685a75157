// Stand-in for the vendor data HAL's AIDL interface vendor.qti.data.factoryservice.IFactory,
// with only the members that this library calls.
package vendor.qti.data.factoryservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import vendor.qti.hardware.data.dynamicddsaidlservice.IToken;
import vendor.qti.hardware.data.dynamicddsaidlservice.ISubscriptionManager;
import vendor.qti.hardware.data.qmiaidlservice.IAgent;
import vendor.qti.hardware.data.qmiaidlservice.IServiceCallback;

public interface IFactory extends IInterface {
    String DESCRIPTOR = "vendor.qti.data.factoryservice.IFactory";

    IAgent createQmiIAgent(IServiceCallback cb, Result result) throws RemoteException;

    ISubscriptionManager createDynamicddsISubscriptionManager(IToken token, Result result)
            throws RemoteException;

    abstract class Stub extends Binder implements IFactory {
        /**
         * Gives the service registered in this process under the descriptor, or null.
         */
        public static IFactory asInterface(IBinder obj) {
            return obj == null ? null : (IFactory) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
