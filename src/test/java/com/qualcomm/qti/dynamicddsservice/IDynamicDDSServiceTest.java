/*
 * Checks IDynamicDDSService's Stub and Proxy. A Binder subclass with no local interface forces
 * asInterface to hand back a proxy, and each call it makes is parcelled through onTransact into a
 * recording Stub. A second part installs a default implementation and sends calls to a bare Binder
 * that handles none of them.
 */
package com.qualcomm.qti.dynamicddsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDynamicDDSServiceTest {
    /** The service's implementation, as the library's caller writes it: it records each call. */
    static class Recorder extends IDynamicDDSService.Stub {
        /**
         * Each entry has the form "invoke <app> <isFullScreen>" or "suspend <app> <isFullScreen>
         * <isBg>".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void sendActivityInvokeNotification(String appName, boolean isFullScreen) {
            calls.add("invoke " + appName + " " + isFullScreen);
        }

        @Override
        public void sendActivitySuspendNotification(String appName, boolean isFullScreen,
                boolean isBg) {
            calls.add("suspend " + appName + " " + isFullScreen + " " + isBg);
        }
    }

    @Test
    public void proxyParcelsCallsToTheServiceAndFallsBackToDefaultImpl() throws RemoteException {
        Recorder service = new Recorder();
        // A binder from another process: it has no local interface, so the client gets a Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return service.onTransact(code, data, reply, flags);
            }
        };
        // The binder gives no local interface, so asInterface wraps it in a proxy, and the client
        // is a different object from the service.
        IDynamicDDSService client = IDynamicDDSService.Stub.asInterface(remote);
        assertTrue(client != service);
        client.sendActivityInvokeNotification("com.example.video", true);
        client.sendActivitySuspendNotification("com.example.video", false, true);
        assertEquals(List.of("invoke com.example.video true",
                "suspend com.example.video false true"), service.calls);

        // A binder that handles no call reports failure, and the default implementation gets it.
        Recorder fallback = new Recorder();
        // The first call installs the default; the second call throws IllegalStateException, as
        // the next assertion checks.
        assertTrue(IDynamicDDSService.Stub.setDefaultImpl(fallback));
        assertThrows(IllegalStateException.class,
                () -> IDynamicDDSService.Stub.setDefaultImpl(new Recorder()));
        // A plain Binder handles none of the interface's codes, so each proxy call is expected to
        // fall back to the default implementation.
        IDynamicDDSService unhandled = IDynamicDDSService.Stub.asInterface(new Binder());
        unhandled.sendActivityInvokeNotification("com.example.game", false);
        unhandled.sendActivitySuspendNotification("com.example.game", true, false);
        assertEquals(List.of("invoke com.example.game false",
                "suspend com.example.game true false"), fallback.calls);
        // The first service got no more calls: it still holds only its two.
        assertEquals(2, service.calls.size());
    }
}
