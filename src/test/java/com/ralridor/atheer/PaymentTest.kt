/*
 * Drives the payment channel through Host. The tests cover finding the payment app by its package
 * or by any activity that answers MADA_ACTION, and starting a sale for result that returns the
 * app's extras. They also cover the error codes for a bad amount, a failed launch, and a second
 * sale while one is pending. Robolectric gives each test a fresh application, so installed
 * packages and resolve entries do not carry over between tests.
 */
package com.ralridor.atheer

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.PaymentApp

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    private val channel = MainActivity.NEOLEAP_CHANNEL

    private fun installDefault() = packages.installPackage(PackageInfo().apply { packageName = MainActivity.MADA_PACKAGE })

    @Test fun findsPaymentApp() {
        val host = Host()
        assertEquals(false, host.send(channel, "available").value)
        assertEquals(null, host.send(channel, "madaPackage").value)
        // When MADA_PACKAGE is absent, an app that answers the action is enough to count as
        // available.
        val other = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "sa.other.pay" } }
        packages.addResolveInfoForIntent(Intent(MainActivity.MADA_ACTION), other)
        assertEquals(true, host.send(channel, "available").value)
        assertEquals("sa.other.pay", host.send(channel, "madaPackage").value)
        // Once the default package is installed, it is reported ahead of the other app that
        // answers the action.
        installDefault()
        assertEquals(MainActivity.MADA_PACKAGE, host.send(channel, "madaPackage").value)
    }

    @Test fun saleReturnsPaymentAppExtras() {
        installDefault()
        val host = Host()
        val reply = host.send(channel, "sale", mapOf("amount" to 1500, "orderNo" to "A-7"))
        // The reply stays open while the payment app runs and is completed only when its activity
        // result arrives.
        assertFalse(reply.done)
        val started = shadowOf(host.activity).nextStartedActivityForResult
        val intent = started.intent
        assertEquals(MainActivity.MADA_REQUEST, started.requestCode)
        assertEquals(listOf(MainActivity.MADA_ACTION, MainActivity.MADA_PACKAGE), listOf(intent.action, intent.`package`))
        assertEquals(1500L, intent.getLongExtra("amount", 0))
        assertEquals("A-7", intent.getStringExtra("outOrderNo"))
        assertEquals(2, intent.getIntExtra("transType", 0))
        // PaymentApp.answer echoes the amount and order number and sets respCode 00 for a positive
        // amount, so 1500 gives 00.
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, PaymentApp.answer(intent))
        val extras = reply.value as Map<*, *>
        // The extras come back as strings: the long 1500 put by the payment app reads as "1500".
        assertEquals(listOf("1500", "A-7", "00"), listOf(extras["amount"], extras["outOrderNo"], extras["respCode"]))
    }

    @Test fun saleErrors() {
        val host = Host()
        // A zero amount is refused with AMOUNT, even though no payment app is installed in this
        // test.
        assertEquals("AMOUNT", host.send(channel, "sale", mapOf("amount" to 0, "orderNo" to "A")).error)
        // With activity checking on, Robolectric throws when no activity resolves the intent, and
        // the channel reports this as LAUNCH_FAILED.
        shadowOf(app).checkActivities(true)
        assertEquals("LAUNCH_FAILED", host.send(channel, "sale", mapOf("amount" to 5, "orderNo" to "B")).error)
        shadowOf(app).checkActivities(false)
        // With checking off, the start succeeds and sale C stays pending, so sale D arrives while
        // it waits and gets BUSY.
        assertFalse(host.send(channel, "sale", mapOf("amount" to 5, "orderNo" to "C")).done)
        assertEquals("BUSY", host.send(channel, "sale", mapOf("amount" to 5, "orderNo" to "D")).error)
        assertEquals(true, host.send(channel, "refund").notImplemented)
    }
}
