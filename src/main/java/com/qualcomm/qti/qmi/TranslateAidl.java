package com.qualcomm.qti.qmi;

import java.util.ArrayList;

import vendor.qti.hardware.data.qmiaidlservice.SendRequestParams;

/**
 * Translation functions for AIDL enum types.
 *
 * This code translates from the client API enumerations to the AIDL enumerations, and back.
 */
class TranslateAidl {

    /**
     * Translate to AIDL from Client API enums.
     */
    static class To {
        /**
        * Translate a service type, from the client API domain to the AIDL domain.
        */
        public static int serviceType(int in) throws IllegalArgumentException {
            // The mapping is one to one (client 2 becomes AIDL 2). SERVICE_TYPE_AUTH (5) and
            // SERVICE_TYPE_INVALID have no case and throw.
            int ret = HwAidlInterface.SERVICE_TYPE_INVALID;

            // AIDL service type values: DPM 0, DMS 1, DSD 2, WDS 3, VOICE 4
            switch(in) {
                case HwAidlInterface.SERVICE_TYPE_DPM:
                    ret = 0;
                    break;
                case HwAidlInterface.SERVICE_TYPE_DMS:
                    ret = 1;
                    break;
                case HwAidlInterface.SERVICE_TYPE_DSD:
                    ret = 2;
                    break;
                case HwAidlInterface.SERVICE_TYPE_WDS:
                    ret = 3;
                    break;
                case HwAidlInterface.SERVICE_TYPE_VOICE:
                    ret = 4;
                    break;
                default:
                    throw new IllegalArgumentException(
                        "Unknown service type: " + in +
                        "... need update for new service type?");
            }

            return ret;
        }

        /**
         * This throws IllegalArgumentException for an unmappable serviceId before building
         * anything else.
         */
        public static SendRequestParams sendRequestParams(
            int serviceId, int messageId, ArrayList<Byte> qmiArgs)
            throws IllegalArgumentException {
            SendRequestParams ret = new SendRequestParams();
            ret.serviceType = serviceType(serviceId);
            ret.messageId = messageId;
            // sub, instanceId and ifname are fixed for every request. Only the service, message id
            // and payload vary.
            ret.sub = 0;
            ret.instanceId = 65535;
            ret.ifname = "";
            // The payload is unboxed into a new array: [16, 2] becomes byte[]{16, 2}. An empty
            // list gives a zero-length array, and a null element throws NullPointerException.
            ret.qmiArgs = new byte[qmiArgs.size()];
            for (int i = 0; i < qmiArgs.size(); ++i) {
                ret.qmiArgs[i] = qmiArgs.get(i).byteValue();
            }

            return ret;
        }
    }

    /**
     * Translate from AIDL to Client API enums.
     */
    static class From {
        /**
        * Translate a service type, from the AIDL domain to the client API domain
        */
        public static int serviceType(int in) throws IllegalArgumentException {
            // This is the inverse of To.serviceType. A value with no case throws instead of
            // returning SERVICE_TYPE_INVALID.
            int ret = HwAidlInterface.SERVICE_TYPE_INVALID;

            // AIDL service type values: DPM 0, DMS 1, DSD 2, WDS 3, VOICE 4
            switch(in) {
                case 0:
                    ret = HwAidlInterface.SERVICE_TYPE_DPM;
                    break;
                case 1:
                    ret = HwAidlInterface.SERVICE_TYPE_DMS;
                    break;
                case 2:
                    ret = HwAidlInterface.SERVICE_TYPE_DSD;
                    break;
                case 3:
                    ret = HwAidlInterface.SERVICE_TYPE_WDS;
                    break;
                case 4:
                    ret = HwAidlInterface.SERVICE_TYPE_VOICE;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown service type:" + in);
            }

            return ret;
        }
    }
}
