/*
 * Checks the QMI client over AIDL against the AIDL daemon. setUp registers a fresh daemon and
 * builds a client on the main looper with one response listener, and listen() adds a service
 * listener. Both write into one event list, with responses written as status, quoted error message
 * and payload, for example "0 '' [16, 2]". Tests call the daemon's loseServices and die, and idle
 * the main looper before they compare the list.
 */
package com.qualcomm.qti.qmi;

import static com.qualcomm.qti.HalHost.bytes;
import static com.qualcomm.qti.HalHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.qualcomm.qti.HalHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.qti.data.factoryservice.AidlFactoryDaemon;

@RunWith(RobolectricTestRunner.class)
public class HwAidlInterfaceTest {
    private static final int DSD = HwAidlInterface.SERVICE_TYPE_DSD;
    private static final int FG_APPS = HwAidlInterface.QMI_DSD_SET_FOREGROUND_APP_LIST_REQ_V01;
    /**
     * What connecting produces: createQmiIAgent reports services 0 to 4 in order, and then the
     * client is expected to report onAvailable.
     */
    private static final List<String> CONNECTED = List.of("service 0", "service 1", "service 2",
            "service 3", "service 4", "available");

    private final List<String> events = new ArrayList<>();
    private AidlFactoryDaemon daemon;
    private HwAidlInterface hw;
    private HwAidlInterface.SendRequestListener responses;

    @Before
    public void setUp() {
        daemon = HalHost.startAidlDaemon();
        hw = new HwAidlInterface(Looper.getMainLooper());
        responses = hw.new SendRequestListener(Looper.getMainLooper()) {
            @Override
            public void onResponse(int status, String errorMsg, ArrayList<Byte> payload) {
                events.add(status + " '" + errorMsg + "' " + payload);
            }
        };
    }

    private void listen() {
        hw.registerServiceListener(hw.new ServiceListener() {
            @Override
            public void onAvailable() {
                events.add("available");
            }

            @Override
            public void onServiceAvailable(int serviceType) {
                events.add("service " + serviceType);
            }

            @Override
            public void onLost() {
                events.add("lost");
            }

            @Override
            public void onServicesLost() {
                events.add("services lost");
            }
        });
    }

    @Test
    public void responsesReachTheListener() {
        assertTrue(hw.sendRequest(DSD, FG_APPS, bytes(16, 2), responses));
        assertTrue(hw.sendRequest(DSD, FG_APPS, bytes(1, 127), responses));
        idle();
        // The agent answers status 0, an empty message and a clone of qmiArgs, so both payloads
        // come back as sent and in order.
        assertEquals(List.of("0 '' [16, 2]", "0 '' [1, 127]"), events);
    }

    @Test
    public void serviceListenerFollowsTheHal() throws Exception {
        listen();
        assertTrue(hw.sendRequest(DSD, FG_APPS, bytes(), responses));
        idle();
        daemon.loseServices();
        idle();
        daemon.die();
        idle();
        List<String> expected = new ArrayList<>(CONNECTED);
        // These are the connect events, the empty payload's response, then onServicesLost from
        // loseServices and onLost from die.
        expected.addAll(List.of("0 '' []", "services lost", "lost"));
        assertEquals(expected, events);

        events.clear();
        // die does not take the daemon out of the service manager, so this request is expected to
        // reconnect and yield the connect events again.
        assertTrue(hw.sendRequest(DSD, FG_APPS, bytes(7), responses));
        idle();
        expected = new ArrayList<>(CONNECTED);
        expected.add("0 '' [7]");
        assertEquals(expected, events);

        // A listener that comes while connected hears onAvailable at once, and stays registered.
        events.clear();
        listen();
        idle();
        assertEquals(List.of("available"), events);
        // Unregistering null is expected to report false.
        assertFalse(hw.unregisterServiceListener(null));
    }

    @Test
    public void listenersRegisterWhileTheHalReports() throws Exception {
        assertTrue(hw.sendRequest(DSD, FG_APPS, bytes(), responses));
        // Sending the request first leaves the daemon with a service callback. A binder thread
        // then calls loseServices over and over while 2000 listeners register on a thread of their
        // own, and that binder thread must throw nothing.
        assertNull(HalHost.registerWhileHalReports(daemon::loseServices,
                looper -> hw.registerServiceListener(hw.new ServiceListener(), looper)));
    }

    @Test
    public void serviceUpNotificationConnects() throws Exception {
        listen();
        assertTrue(hw.registerServiceUpNotification());
        HalHost.idleUntil(events, "available");
        // Connecting happens off the main thread, so idleUntil polls up to 500 rounds of a 10 ms
        // sleep and an idle.
        assertEquals(CONNECTED, events);
    }

    @Test
    public void failedRequestsReturnFalseOrThrow() throws Exception {
        // The test expects SERVICE_TYPE_AUTH to be refused for this message with
        // IllegalArgumentException, rather than with false.
        assertThrows(IllegalArgumentException.class, () ->
                hw.sendRequest(HwAidlInterface.SERVICE_TYPE_AUTH, FG_APPS, bytes(), responses));
        daemon.loseServices();
        // Once services are lost, the agent returns status 1 without calling the callback, and the
        // request is expected to return false.
        assertFalse(hw.sendRequest(DSD, FG_APPS, bytes(1), responses));

        HalHost.stopAidlDaemon();
        HwAidlInterface unconnected = new HwAidlInterface(Looper.getMainLooper());
        assertFalse(unconnected.sendRequest(DSD, FG_APPS, bytes(1), responses));
        idle();
        // Neither a refused request nor a failed one reaches the response listener.
        assertEquals(List.of(), events);
    }
}
