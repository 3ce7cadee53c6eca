// Stand-in for the Sunmi printer library and the unit's built-in printer (not served by
// any registry reached here). The device really takes printed bitmaps and line feeds onto
// its paper when its buffer is committed.
package com.sunmi.peripheral.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

interface SunmiPrinterService {
    fun updatePrinterState(): Int
    fun enterPrinterBuffer(clean: Boolean)
    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
    fun lineWrap(n: Int, callback: InnerResultCallback?)
    fun exitPrinterBufferWithCallback(commit: Boolean, callback: InnerResultCallback?)
}

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}

abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}

class InnerPrinterManager private constructor() {
    /** The unit's printer; null on a unit without one. */
    var printer: BuiltInPrinter? = null
    val bound = mutableListOf<InnerPrinterCallback>()

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val device = printer ?: return false
        bound += callback
        Handler(Looper.getMainLooper()).post { callback.onConnected(device) }
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        bound -= callback
    }

    companion object {
        private val instance = InnerPrinterManager()
        @JvmStatic fun getInstance() = instance
    }
}

/** The built-in printer. [state]: 1 ready, 4 out of paper, ...; [paper] holds what came out. */
class BuiltInPrinter : SunmiPrinterService {
    var state = 1
    val paper = mutableListOf<Any>() // each Bitmap printed, and an Int per run of line feeds
    private var buffer: MutableList<Any>? = null

    override fun updatePrinterState() = state
    override fun enterPrinterBuffer(clean: Boolean) {
        if (clean || buffer == null) buffer = mutableListOf()
    }
    override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) { buffer?.add(bitmap) }
    override fun lineWrap(n: Int, callback: InnerResultCallback?) { buffer?.add(n) }
    override fun exitPrinterBufferWithCallback(commit: Boolean, callback: InnerResultCallback?) {
        val lines = buffer ?: return
        buffer = null
        if (commit && state == 1) paper.addAll(lines)
        callback?.onPrintResult(if (state == 1) 0 else state, if (commit) "committed" else "dropped")
    }
}
