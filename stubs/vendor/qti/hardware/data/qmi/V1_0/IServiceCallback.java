// Stand-in for the vendor data HAL's HIDL interface
// vendor.qti.hardware.data.qmi@1.0::IServiceCallback, with only the members that this library
// implements.
package vendor.qti.hardware.data.qmi.V1_0;

import android.os.RemoteException;

public interface IServiceCallback {
    void onServiceAvailable(int serviceType) throws RemoteException;

    void onServicesLost() throws RemoteException;

    abstract class Stub implements IServiceCallback {
    }
}
