// Stand-in for the vendor data HAL's AIDL parcelable vendor.qti.data.factoryservice.Result.
package vendor.qti.data.factoryservice;

public class Result {
    public int status;
}
