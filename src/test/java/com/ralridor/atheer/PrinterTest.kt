/*
 * Tests the printer channel against the InnerPrinterManager singleton and the BuiltInPrinter it
 * hands to bound callers. The cases are presence and status, printing a PNG followed by a line
 * feed, argument and decode errors, a printer that is not ready, and unbinding when the activity
 * is destroyed. The manager lives for the whole process, so every test first reinstalls its own
 * printer and clears the bound list.
 */
package com.ralridor.atheer

import android.graphics.Bitmap
import com.sunmi.peripheral.printer.BuiltInPrinter
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val manager = InnerPrinterManager.getInstance()
    private val printer = BuiltInPrinter()
    private val channel = SunmiPrinter.CHANNEL

    @Before fun installPrinter() {
        manager.printer = printer
        manager.bound.clear()
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes with javax.imageio, which works on
     * the plain JVM.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test fun presenceAndState() {
        val host = Host()
        assertEquals(true, host.send(channel, "available").value)
        // The status comes from the bound service once Host has idled the main looper and the
        // posted onConnected has run.
        assertEquals(1, host.send(channel, "status").value)
        manager.printer = null
        val bare = Host()
        assertEquals(false, bare.send(channel, "available").value)
        // Without a printer, bindService returns false, and status answers 505 instead of a
        // printer state.
        assertEquals(505, bare.send(channel, "status").value)
    }

    @Test fun printPngPutsImageAndFeedOnPaper() {
        // BuiltInPrinter moves its buffer onto paper only on a committed exit while its state is
        // 1, so paper holding the bitmap and then 2 shows the whole job was committed.
        val reply = Host().send(channel, "printPng", mapOf("png" to png(7, 5), "feed" to 2))
        assertEquals(true, (reply.value as Map<*, *>)["ok"])
        assertEquals(1, (reply.value as Map<*, *>)["state"])
        val bitmap = printer.paper[0] as Bitmap
        assertEquals(listOf(7, 5, 2), listOf(bitmap.width, bitmap.height, printer.paper[1]))
    }

    @Test fun printPngErrors() {
        val host = Host()
        assertEquals("ARG", host.send(channel, "printPng", mapOf("feed" to 2)).error)
        assertEquals("PNG", host.send(channel, "printPng", mapOf("png" to "not an image".toByteArray())).error)
        // With state 4 the buffer is dropped on exit, so the channel answers ok false with that
        // state and nothing reaches paper.
        printer.state = 4
        val reply = host.send(channel, "printPng", mapOf("png" to png(7, 5)))
        assertEquals(mapOf("ok" to false, "state" to 4), reply.value)
        assertTrue(printer.paper.isEmpty())
        assertTrue(host.send(channel, "cut").notImplemented)
    }

    @Test fun destroyUnbindsService() {
        val host = Host()
        host.send(channel, "status")
        // Asking for status bound exactly one callback, and destroy must remove it.
        assertEquals(1, manager.bound.size)
        host.controller.destroy()
        assertTrue(manager.bound.isEmpty())
        val pending = Host() // destroyed before the service connects
        // Sending straight through the messenger skips Host's looper idle, so onConnected is still
        // queued when destroy runs, and the callback must be unbound anyway.
        pending.activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, "status", null)
        pending.controller.destroy()
        assertTrue(manager.bound.isEmpty())
    }
}
