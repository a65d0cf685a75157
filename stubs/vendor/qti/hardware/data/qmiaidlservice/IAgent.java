// Stand-in for the vendor data HAL's AIDL interface vendor.qti.hardware.data.qmiaidlservice.IAgent,
// with only the members that this library calls.
package vendor.qti.hardware.data.qmiaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAgent extends IInterface {
    int sendRequest(SendRequestParams params, ISendRequestCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IAgent {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
