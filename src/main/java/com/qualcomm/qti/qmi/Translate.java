/*
 * Converts service-type integers between the HAL and framework sides and builds a
 * SendRequestParams for a QMI request. Both directions map 0 through 4 onto themselves and reject
 * anything else with IllegalArgumentException, so a new type needs a case in each switch.
 * sendRequestParams goes through To.serviceType, so an unsupported service id fails before any
 * request object is returned.
 */
package com.qualcomm.qti.qmi;

import java.util.ArrayList;

import vendor.qti.hardware.data.qmi.V1_0.SendRequestParams;

/**
 * Conversion utils for translating between Hal/Framework enums and objects.
 */
class Translate {

    static class From {
        public static int serviceType(int in)
                throws IllegalArgumentException
        {
            // The -1 start value is never returned: every listed case overwrites it and the
            // default throws.
            int ret = -1;
            switch (in)
            {
                case 0:
                    ret = 0;
                    break;
                case 1:
                    ret = 1;
                    break;
                case 2:
                    ret = 2;
                    break;
                case 3:
                    ret = 3;
                    break;
                case 4:
                    ret = 4;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown service type:" + in);
            }
            return ret;
        }
    }

    static class To {
        public static int serviceType(int in)
            throws IllegalArgumentException
        {
            int ret = -1;
            switch (in)
            {
                case 0:
                    ret = 0;
                    break;
                case 1:
                    ret = 1;
                    break;
                case 2:
                    ret = 2;
                    break;
                case 3:
                    ret = 3;
                    break;
                case 4:
                    ret = 4;
                    break;

                default:
                    throw new IllegalArgumentException("Unknown service type: " + in + "... need update for new service type?");
            }
            return ret;
        }

        /**
         * Example: serviceId 2, messageId 7 and args [1, 2] give serviceType 2, messageId 7 and a
         * qmiArgs list holding 1 and 2, while serviceId 9 throws instead.
         */
        public static SendRequestParams sendRequestParams(int serviceId, int messageId, ArrayList<Byte> qmiArgs)
            throws IllegalArgumentException
        {
            SendRequestParams ret = new SendRequestParams();
            ret.serviceType = serviceType(serviceId);
            ret.messageId = messageId;
            // sub and instanceId are fixed to these constants here, and callers cannot set them
            // through this method.
            ret.sub = 0;
            ret.instanceId = 0xFFFF;
            ret.ifname = "";
            // Each Byte is unboxed and re-boxed as it is appended to ret.qmiArgs, so a null list
            // or a null element throws NullPointerException.
            for (byte arg : qmiArgs) {ret.qmiArgs.add(Byte.valueOf(arg));}

            return ret;
        }
    }

}
