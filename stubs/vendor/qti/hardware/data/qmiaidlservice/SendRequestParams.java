// Stand-in for the vendor data HAL's AIDL parcelable
// vendor.qti.hardware.data.qmiaidlservice.SendRequestParams.
package vendor.qti.hardware.data.qmiaidlservice;

public class SendRequestParams {
    public int serviceType;
    public int messageId;
    public int sub;
    public int instanceId;
    public String ifname;
    public byte[] qmiArgs;
}
