// Stand-in for the vendor data HAL's HIDL struct vendor.qti.hardware.data.qmi@1.0::SendRequestParams.
package vendor.qti.hardware.data.qmi.V1_0;

import java.util.ArrayList;

public final class SendRequestParams {
    public int serviceType;
    public int messageId;
    public int sub;
    public int instanceId;
    public String ifname = "";
    public ArrayList<Byte> qmiArgs = new ArrayList<Byte>();
}
