/*
 * Runs one end-to-end pass on a unit that has a printer, the default payment app and automatic
 * time turned on, printing each channel's reply instead of asserting it. It follows the order the
 * Dart side would. First it probes and sells on the payment channel, then it queries and prints on
 * the printer channel. Last it reads the device settings and destroys the activity.
 */
package com.ralridor.atheer

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.provider.Settings
import com.sunmi.peripheral.printer.BuiltInPrinter
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.PaymentApp

/** The start: a unit with its printer and payment app, MainActivity launched, Dart's calls played. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The printer is installed in the singleton manager before Host launches, so any later
        // bind finds it.
        val printer = BuiltInPrinter().also { InnerPrinterManager.getInstance().printer = it }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = MainActivity.MADA_PACKAGE })
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)

        val host = Host()
        println("host ${host.activity.packageName}, target SDK ${host.activity.applicationInfo.targetSdkVersion}")
        for (method in listOf("available", "madaPackage")) println("neoleap $method: ${host.send("atheer/neoleap", method)}")
        val sale = host.send("atheer/neoleap", "sale", mapOf("amount" to 2500, "orderNo" to "ORD-1"))
        // The sale reply is printed only after receiveResult delivers the payment app's answer,
        // because it stays open until then.
        val intent = shadowOf(host.activity).nextStartedActivityForResult.intent
        shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, PaymentApp.answer(intent))
        println("neoleap sale: $sale")

        for (method in listOf("available", "status")) println("printer $method: ${host.send(SunmiPrinter.CHANNEL, method)}")
        val receipt = ByteArrayOutputStream()
        // A 384x120 bitmap is compressed to PNG at quality 100 and sent with a feed of 3.
        Bitmap.createBitmap(384, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, receipt)
        println("printer printPng: ${host.send(SunmiPrinter.CHANNEL, "printPng", mapOf("png" to receipt.toByteArray(), "feed" to 3))}")
        // Each bitmap is listed by its size and each run of feeds by its count.
        println("paper: ${printer.paper.map { if (it is Bitmap) "bitmap ${it.width}x${it.height}" else "$it lines" }}")

        for (method in listOf("autoTime", "autoTimeZone", "reboot")) println("device $method: ${host.send("atheer/device", method)}")
        host.controller.destroy()
        // Destroy should empty the manager's bound list, so this is expected to print false.
        println("printer still bound after destroy: ${InnerPrinterManager.getInstance().bound.isNotEmpty()}")
    }
}
