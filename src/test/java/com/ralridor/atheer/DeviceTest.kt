/*
 * Checks that the device channel turns the AUTO_TIME and AUTO_TIME_ZONE values in Settings.Global
 * into booleans, and that it answers notImplemented for a method it does not handle.
 */
package com.ralridor.atheer

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test fun timeSettingsAnswerFromSettingsGlobal() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The two switches get different values, 1 and 0, so a swapped lookup would fail.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 0)
        val host = Host()
        assertEquals(true, host.send("atheer/device", "autoTime").value)
        assertEquals(false, host.send("atheer/device", "autoTimeZone").value)
        assertTrue(host.send("atheer/device", "reboot").notImplemented)
    }
}
