// Stand-in for the vendor data HAL's AIDL interface
// vendor.qti.hardware.data.dynamicddsaidlservice.ISubscriptionManager, with only the members that
// this library calls.
package vendor.qti.hardware.data.dynamicddsaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISubscriptionManager extends IInterface {
    int registerForDynamicSubChanges(IDddsCallback cb) throws RemoteException;

    int setDynamicSubscriptionChange(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements ISubscriptionManager {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
