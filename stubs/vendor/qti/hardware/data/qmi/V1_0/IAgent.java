// Stand-in for the vendor data HAL's HIDL interface vendor.qti.hardware.data.qmi@1.0::IAgent, with
// only the members that this library calls.
package vendor.qti.hardware.data.qmi.V1_0;

import android.os.IHwBinder;
import android.os.RemoteException;

public interface IAgent {
    int sendRequest(SendRequestParams params, ISendRequestCallback cb) throws RemoteException;

    boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) throws RemoteException;
}
