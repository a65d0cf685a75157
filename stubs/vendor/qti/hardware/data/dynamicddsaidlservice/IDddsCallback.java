// Stand-in for the vendor data HAL's AIDL interface
// vendor.qti.hardware.data.dynamicddsaidlservice.IDddsCallback, with only the members that this
// library implements.
package vendor.qti.hardware.data.dynamicddsaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDddsCallback extends IInterface {
    void onFeatureAvailable(boolean available) throws RemoteException;

    void onSubChanged(int slotId) throws RemoteException;

    void onRecommendedSubChange(int slotId) throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    abstract class Stub extends Binder implements IDddsCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
