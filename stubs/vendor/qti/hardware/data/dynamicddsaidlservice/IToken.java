// Stand-in for the vendor data HAL's AIDL interface
// vendor.qti.hardware.data.dynamicddsaidlservice.IToken, with only the members that this library
// implements.
package vendor.qti.hardware.data.dynamicddsaidlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IToken extends IInterface {
    String getInterfaceHash() throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    abstract class Stub extends Binder implements IToken {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
