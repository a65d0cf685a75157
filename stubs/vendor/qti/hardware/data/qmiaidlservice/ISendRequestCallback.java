// Stand-in for the vendor data HAL's AIDL interface
// vendor.qti.hardware.data.qmiaidlservice.ISendRequestCallback, with only the members that this
// library implements.
package vendor.qti.hardware.data.qmiaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISendRequestCallback extends IInterface {
    void onResponse(int status, String errorMsg, byte[] payload) throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    abstract class Stub extends Binder implements ISendRequestCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
