/*
 * Bridges a Flutter method channel to the Sunmi printer service, so that each call first obtains a
 * bound service and then reports availability or printer state, or prints a PNG. withService
 * queues work in waiting and starts at most one bind at a time. The connect callback, a failed
 * bind or a 3-second timeout then flushes that queue on the main looper with whatever service is
 * set, which may be null. Printing checks readiness, decodes the image, buffers the bitmap plus a
 * paper feed and commits it, with a 10-second timeout as a backstop.
 */
package com.ralridor.atheer

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Sunmi built-in receipt printer, driven over the printer service.
 *
 *  - Paper ships PNG bytes from the Dart driver; we decode →
 *    enterPrinterBuffer(true) → printBitmap → lineWrap → exit-with-callback.
 *  - Status via updatePrinterState(); ready == 1.
 */
class SunmiPrinter(private val context: Context) {

    companion object {
        const val CHANNEL = "atheer/sunmi_printer"
        const val NO_PRINTER = 505
        const val COMM_ERROR = 3
        const val READY = 1
    }

    private var service: SunmiPrinterService? = null
    /**
     * True while a bind is in flight, so concurrent calls only queue instead of binding again;
     * connect, disconnect, bind failure and the timeout clear it.
     */
    private var binding = false
    private val waiting = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "available" -> withService(result) { result.success(it != null) }
            "status" -> withService(result) {
                // When no service is bound the answer is NO_PRINTER (505); otherwise it is the raw
                // printer state, or COMM_ERROR (3) if reading it throws.
                result.success(if (it == null) NO_PRINTER else safeState(it))
            }
            "printPng" -> {
                val png = call.argument<ByteArray>("png")
                // Defaults to 3 feed lines; any numeric argument is truncated by toInt.
                val feed = call.argument<Number>("feed")?.toInt() ?: 3
                if (png == null) {
                    result.error("ARG", "png is required", null)
                    return
                }
                withService(result) { printPng(it, png, feed, result) }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * With a bound service, then runs at once on the caller's thread; otherwise it runs later on
     * the main looper via flush.
     */
    private fun withService(result: MethodChannel.Result, then: (SunmiPrinterService?) -> Unit) {
        service?.let {
            then(it)
            return
        }
        // The lambda reads service when flushed, not now, so a queued caller gets the connected
        // service or null.
        waiting.add { then(service) }
        if (binding) return
        binding = true
        val ok = try {
            InnerPrinterManager.getInstance().bindService(context, callback)
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            binding = false
            flush() // service == null → callers answer NO_PRINTER
            return
        }
        // Binding can stall — never hang the Dart side; answer
        // "no printer" after 3s and reset.
        main.postDelayed({
            // If onConnected already flushed, binding is false and this timeout does nothing.
            if (binding) {
                binding = false
                flush()
            }
        }, 3000)
    }

    private fun printPng(
        s: SunmiPrinterService?,
        png: ByteArray,
        feed: Int,
        result: MethodChannel.Result,
    ) {
        if (s == null) {
            result.success(mapOf("ok" to false, "state" to NO_PRINTER))
            return
        }
        // safeState turns a communication failure into COMM_ERROR, which is not READY, so printing
        // stops here.
        val state = safeState(s)
        if (state != READY) {
            // Printer not ready: answer now with its state.
            result.success(mapOf("ok" to false, "state" to state))
            return
        }
        // decodeByteArray yields null for bytes that are not a decodable image.
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        if (bitmap == null) {
            result.error("PNG", "Could not decode image", null)
            return
        }

        // Only the first of callback, exception or timeout answers Dart.
        var settled = false
        fun answer(ok: Boolean, msg: String?) {
            if (settled) return
            settled = true
            main.post {
                result.success(mapOf("ok" to ok, "state" to safeState(s), "message" to msg))
            }
        }
        // Only onPrintResult (code 0 means success) and onRaiseException settle the job; the other
        // two callbacks are ignored.
        val cb = object : InnerResultCallback() {
            override fun onRunResult(isSuccess: Boolean) {}
            override fun onReturnString(value: String?) {}
            override fun onRaiseException(code: Int, msg: String?) = answer(false, msg)
            override fun onPrintResult(code: Int, msg: String?) = answer(code == 0, msg)
        }
        try {
            s.enterPrinterBuffer(true) // BEFORE the raster write
            s.printBitmap(bitmap, null)
            s.lineWrap(feed, null)
            s.exitPrinterBufferWithCallback(true, cb) // commit the buffer
        } catch (e: Exception) {
            answer(false, e.message)
        }
        // If nothing answered within 10 s, success is judged by whether the printer now reads
        // READY, with the message "timeout".
        main.postDelayed({ answer(safeState(s) == READY, "timeout") }, 10_000)
    }

    private fun safeState(s: SunmiPrinterService): Int = try {
        s.updatePrinterState()
    } catch (e: Exception) {
        COMM_ERROR
    }

    private fun flush() {
        // The list is copied and cleared before posting, so each queued callback runs once and
        // calls queued meanwhile wait for the next flush.
        val pending = waiting.toList()
        waiting.clear()
        main.post { pending.forEach { it.invoke() } }
    }

    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(s: SunmiPrinterService) {
            service = s
            binding = false
            flush()
        }

        // Clears the service without flushing; the next call starts a new bind.
        override fun onDisconnected() {
            service = null
            binding = false
        }
    }

    fun dispose() {
        try {
            // Unbinds only when a service is held or a bind is pending; unbind exceptions are
            // swallowed.
            if (service != null || binding) InnerPrinterManager.getInstance().unBindService(context, callback)
        } catch (e: Exception) {
        }
        service = null
    }
}
