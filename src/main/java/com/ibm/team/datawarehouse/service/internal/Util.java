/*
 * Gives the data warehouse code its logger and trims strings to a byte budget.
 */
package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.repository.common.LogFactory;

import org.apache.commons.logging.Log;

public class Util {

    public static final String DW_COMPOENENT_ID = "com.ibm.team.datawarehouse";

    public static Log getLog() {
        return LogFactory.getLog(DW_COMPOENENT_ID);
    }

    /**
     * Truncates the string so that its UTF-8 encoded length does not exceed the given number of bytes.
     */
    public static String resizeString(String string, long limitByteSize) {
        int length = string.length();
        long byteSize = 0;
        int subLength = 0;
        for (int i = 0; i < length; ++i) {
            char ch = string.charAt(i);
            if ((ch & 0xFF80) == 0) {
                ++byteSize;
            } else if ((ch & 0xF800) == 0) {
                byteSize += 2;
            } else {
                byteSize += 3;
            }
            if (byteSize > limitByteSize) {
                break;
            }
            ++subLength;
        }
        return string.substring(0, subLength);
    }

}
