/*
 * Checks the dynamic DDS client against the AIDL daemon. setUp registers a fresh daemon, then
 * builds a client on the main looper, a DDDS listener and a service listener, and all three write
 * into one event list. Each test drives the daemon directly and idles the main looper before it
 * compares that list.
 */
package com.qualcomm.qti.dynamicdds;

import static com.qualcomm.qti.HalHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    private final List<String> events = new ArrayList<>();
    private AidlFactoryDaemon daemon;
    private HwAidlInterface hw;
    private HwAidlInterface.DddsListener ddds;

    @Before
    public void setUp() {
        daemon = HalHost.startAidlDaemon();
        hw = new HwAidlInterface(Looper.getMainLooper());
        ddds = hw.new DddsListener(Looper.getMainLooper()) {
            @Override
            public void onFeatureAvailable(boolean available) {
                events.add("feature " + available);
            }

            @Override
            public void onSubChanged(int slotId) {
                events.add("sub " + slotId);
            }
        };
        hw.registerServiceListener(hw.new ServiceListener() {
            @Override
            public void onAvailable() {
                events.add("available");
            }

            @Override
            public void onLost() {
                events.add("lost");
            }
        });
    }

    @Test
    public void halKeepsTheSettingAndDddsListenerHearsChanges() throws Exception {
        assertTrue(hw.registerForDynamicSubChanges(ddds));
        assertTrue(hw.setDynamicSubscriptionChange(true));
        assertTrue(daemon.isDynamicSubscriptionChangeEnabled());
        assertTrue(hw.setDynamicSubscriptionChange(false));
        assertFalse(daemon.isDynamicSubscriptionChangeEnabled());
        daemon.moveDataTo(1);
        daemon.moveDataTo(0);
        idle();
        // "available" comes first, from connecting. The two switches give "feature true" and
        // "feature false". Each moveDataTo fires onRecommendedSubChange and then onSubChanged, but
        // only onSubChanged is recorded, so they give "sub 1" and "sub 0".
        assertEquals(List.of("available", "feature true", "feature false", "sub 1", "sub 0"),
                events);
    }

    @Test
    public void serviceListenerHearsManagerCreatedAndHalDeath() {
        assertTrue(hw.setDynamicSubscriptionChange(true));
        idle();
        // A listener that comes while connected hears onAvailable at once.
        hw.registerServiceListener(hw.new ServiceListener() {
            @Override
            public void onAvailable() {
                events.add("late available");
            }
        });
        idle();
        // die clears the daemon's callbacks and calls binderDied on each recipient linked to its
        // binders, which the client is expected to report as onLost.
        daemon.die();
        idle();
        assertEquals(List.of("available", "late available", "lost"), events);
        assertFalse(hw.unregisterServiceListener(null));
    }

    @Test
    public void serviceUpNotificationConnects() throws Exception {
        assertTrue(hw.registerServiceUpNotification());
        // The up notification connects off the main thread, so idleUntil polls up to 500 times,
        // sleeping 10 ms and idling each round.
        HalHost.idleUntil(events, "available");
        assertEquals(List.of("available"), events);
    }

    @Test
    public void failedCallsReturnFalse() throws Exception {
        assertTrue(hw.registerForDynamicSubChanges(ddds));
        // While services are lost, the subscription manager answers status 1 and changes nothing,
        // and the client turns that into false.
        daemon.loseServices();
        assertFalse(hw.registerForDynamicSubChanges(ddds));
        assertFalse(hw.setDynamicSubscriptionChange(true));
        assertFalse(daemon.isDynamicSubscriptionChangeEnabled());

        // With the registration dropped, a new client has no factory to reach, so both calls
        // return false.
        HalHost.stopAidlDaemon();
        HwAidlInterface unconnected = new HwAidlInterface(Looper.getMainLooper());
        assertFalse(unconnected.registerForDynamicSubChanges(ddds));
        assertFalse(unconnected.setDynamicSubscriptionChange(true));
    }
}
