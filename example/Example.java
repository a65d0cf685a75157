/*
 * Runs the library's three clients against the daemon under Robolectric. The AIDL factory is
 * registered with the shadow service manager, and the HIDL one with IFactory's in-process
 * registry. A QMI request then goes out over AIDL and again over HIDL, and dynamic DDS is switched
 * on. Every listener is tied to the main looper, so their output appears only when the closing
 * idle runs that looper's queued messages.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualcomm.qti.qmi.HwAidlInterface;
import com.qualcomm.qti.qmi.HwInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import vendor.qti.data.factory.V2_0.HidlFactoryDaemon;
import vendor.qti.data.factoryservice.AidlFactoryDaemon;
import vendor.qti.data.factoryservice.IFactory;

/**
 * The library in use, with Robolectric as its host and the stand-in data HAL daemon behind it:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The host's part: the daemon's factory services are registered.
        ShadowServiceManager.addBinderService("vendor.qti.data.factoryservice.IFactory/default",
                IFactory.class, new AidlFactoryDaemon());
        // registerAsService puts the daemon into IFactory's registry under "default", the name
        // that the no-argument getService looks up.
        new HidlFactoryDaemon().registerAsService("default");
        Looper main = Looper.getMainLooper();
        // The agent answers with status 0 and a copy of the request's bytes, so each response is
        // expected to print [16, 2, 0].
        ArrayList<Byte> payload = new ArrayList<>(List.of((byte) 16, (byte) 2, (byte) 0));

        HwAidlInterface aidl = new HwAidlInterface(main);
        // ServiceListener and SendRequestListener are inner classes, so each is created through
        // its outer instance with aidl.new or hidl.new.
        aidl.registerServiceListener(aidl.new ServiceListener() {
            @Override
            public void onAvailable() {
                System.out.println("QMI over AIDL: available");
            }

            @Override
            public void onServiceAvailable(int serviceType) {
                System.out.println("QMI over AIDL: service " + serviceType + " available");
            }
        });
        aidl.sendRequest(HwAidlInterface.SERVICE_TYPE_DSD,
                HwAidlInterface.QMI_DSD_SET_FOREGROUND_APP_LIST_REQ_V01, payload,
                aidl.new SendRequestListener(main) {
                    @Override
                    public void onResponse(int status, String errorMsg, ArrayList<Byte> answer) {
                        System.out.println("QMI over AIDL: response " + status + " " + answer);
                    }
                });

        HwInterface hidl = new HwInterface(main);
        hidl.sendRequest(HwInterface.SERVICE_TYPE_DSD,
                HwInterface.QMI_DSD_SET_FOREGROUND_APP_LIST_REQ_V01, payload,
                hidl.new SendRequestListener(main) {
                    @Override
                    public void onResponse(int status, String errorMsg, ArrayList<Byte> answer) {
                        System.out.println("QMI over HIDL: response " + status + " " + answer);
                    }
                });

        // This HwAidlInterface has the same simple name as the qmi one imported above, so it is
        // written fully qualified.
        com.qualcomm.qti.dynamicdds.HwAidlInterface ddds =
                new com.qualcomm.qti.dynamicdds.HwAidlInterface(main);
        ddds.registerForDynamicSubChanges(ddds.new DddsListener(main) {
            @Override
            public void onFeatureAvailable(boolean available) {
                System.out.println("Dynamic DDS: feature available " + available);
            }
        });
        // The daemon's subscription manager stores the setting and calls onFeatureAvailable(true)
        // on each registered DDDS callback.
        ddds.setDynamicSubscriptionChange(true);

        // Without this, the method returns before the callbacks queued on the main looper have
        // run.
        shadowOf(main).idle();
    }
}
