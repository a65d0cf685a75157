// Stand-in for the vendor data HAL's HIDL interface
// vendor.qti.hardware.data.qmi@1.0::ISendRequestCallback, with only the members that this library
// implements.
package vendor.qti.hardware.data.qmi.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface ISendRequestCallback {
    void onResponse(int status, String errorMsg, ArrayList<Byte> payload) throws RemoteException;

    abstract class Stub implements ISendRequestCallback {
    }
}
