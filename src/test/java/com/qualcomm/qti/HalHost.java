package com.qualcomm.qti;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import vendor.qti.data.factoryservice.AidlFactoryDaemon;
import vendor.qti.data.factoryservice.IFactory;

/** The host's part in the tests: the service manager's registrations, and the main looper. */
public final class HalHost {
    public static final String AIDL_FACTORY = "vendor.qti.data.factoryservice.IFactory/default";

    private HalHost() {}

    public static AidlFactoryDaemon startAidlDaemon() {
        AidlFactoryDaemon daemon = new AidlFactoryDaemon();
        ShadowServiceManager.addBinderService(AIDL_FACTORY, IFactory.class, daemon);
        return daemon;
    }

    /** Robolectric's service manager keeps a registration across tests: this drops it. */
    public static void stopAidlDaemon() {
        Map<String, ?> services =
                ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        services.remove(AIDL_FACTORY);
    }

    /** Runs the main looper until the events hold the given one, which a background thread may post. */
    public static void idleUntil(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Runs the HAL's event over and over on a binder thread while the caller registers 2000
     * listeners on a thread of their own, and returns what the binder thread threw.
     */
    public static Throwable registerWhileHalReports(ThrowingRunnable halEvent,
            Consumer<Looper> register) throws InterruptedException {
        HandlerThread listeners = new HandlerThread("listeners");
        listeners.start();
        AtomicBoolean registering = new AtomicBoolean(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread binder = new Thread(() -> {
            try {
                while (registering.get()) {
                    halEvent.run();
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        binder.start();
        for (int i = 0; i < 2000; i++) {
            register.accept(listeners.getLooper());
        }
        registering.set(false);
        binder.join();
        listeners.quitSafely();
        return failure.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ArrayList<Byte> bytes(int... values) {
        ArrayList<Byte> list = new ArrayList<>();
        for (int value : values) {
            list.add((byte) value);
        }
        return list;
    }
}
