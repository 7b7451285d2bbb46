/*
 * Checks that ExceptionMsgUtil.getMsg maps server error codes to display messages.
 */
package com.seltarix.icm.csdlxy.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ExceptionMsgUtilTest {

    @Test
    public void messageByCodeAndNullForAnUnknownCode() {
        assertEquals("账户不存在", ExceptionMsgUtil.getMsg("CAM0201"));
        assertEquals("卡已注销", ExceptionMsgUtil.getMsg("CAM0106"));
        // A code without an entry gives null, not a default message.
        assertNull(ExceptionMsgUtil.getMsg("XYZ9999"));
    }
}
