/*
 * Checks after initialization that FactorHelper reports the device's factors. These are platform
 * "AOS", the build model, the app id, and the same device id as NcMobileSdk. It also checks an
 * 11-character instance id of letters, digits, underscore and dash, screen info as two numbers in
 * brackets, and canvas info that begins with a winding flag and a PNG data URL.
 */
package com.sybenex.android.mop;

import static com.sybenex.android.mop.SdkTestSupport.APP_ID;
import static com.sybenex.android.mop.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactorHelperTest {
    @Test
    public void answersTheDeviceFactors() throws Exception {
        initialize(APP_ID, "1.0.0");
        FactorHelper factors = FactorHelper.get();
        assertEquals("AOS", factors.getPlatform());
        assertEquals(Build.MODEL, factors.getDeviceModel());
        assertEquals(APP_ID, factors.getAppId());
        assertEquals(NcMobileSdk.getDeviceId(), factors.getDeviceId());
        assertTrue(factors.getInstanceId().matches("[A-Za-z0-9_-]{11}"));
        assertTrue(factors.getScreenInfo().matches("\\[\\d+, \\d+]"));
        assertTrue(factors.getCanvasInfo().startsWith("canvas winding:yes~canvas fp:data:image/png;base64,"));
    }
}
