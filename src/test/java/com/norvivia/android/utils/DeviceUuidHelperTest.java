/*
 * Checks under Robolectric that DeviceUuidHelper.getDeviceUuid returns a non-null id, and the same
 * id again, for one application context.
 */
package com.norvivia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUuidHelperTest {

    @Test
    public void keepsOneIdAcrossCalls() {
        Context context = RuntimeEnvironment.getApplication();
        String first = DeviceUuidHelper.getDeviceUuid(context);
        assertNotNull(first);
        // The second call must equal the first, so the id is kept between calls rather than made
        // anew each time.
        assertEquals(first, DeviceUuidHelper.getDeviceUuid(context));
    }
}
