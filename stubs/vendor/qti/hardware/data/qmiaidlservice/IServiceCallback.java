// Stand-in for the vendor data HAL's AIDL interface
// vendor.qti.hardware.data.qmiaidlservice.IServiceCallback, with only the members that this
// library implements.
package vendor.qti.hardware.data.qmiaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {
    void onServiceAvailable(int serviceType) throws RemoteException;

    void onServicesLost() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    abstract class Stub extends Binder implements IServiceCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
