package com.ralridor.atheer

import android.content.Intent
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Atheer POS host activity.
 *
 * Flutter platform channels:
 *
 *  • "atheer/neoleap" → card payments through the installed mada payment
 *    app, launched by intent; its result extras are returned to Dart.
 *  • "atheer/sunmi_printer" → the built-in Sunmi printer (see [SunmiPrinter]).
 *  • "atheer/device"  → host-native system facts Dart cannot read: whether
 *    automatic network time and time zone are enabled.
 */
class MainActivity : FlutterActivity() {

    companion object {
        const val NEOLEAP_CHANNEL = "atheer/neoleap"
        const val DEVICE_CHANNEL = "atheer/device"

        // Default payment app package; a different one answering the
        // payment action is resolved at runtime.
        const val MADA_PACKAGE = "com.intersoft.acquire.mada"
        const val MADA_ACTION = "android.intent.action.intersoft.PAYMENT"
        const val MADA_REQUEST = 19890
    }

    private var pending: MethodChannel.Result? = null
    private var sunmi: SunmiPrinter? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NEOLEAP_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // Is the terminal service installed on this unit?
                "available" -> result.success(madaPackage() != null)

                // Package name of the payment app, or null when none is found.
                "madaPackage" -> result.success(madaPackage())

                // Launch a sale. Returns the Intent result extras as a map,
                // or an error {code, message} when the app did not start.
                "sale" -> {
                    val amount = call.argument<Number>("amount")?.toLong() ?: 0L
                    val orderNo = call.argument<String>("orderNo") ?: ""
                    sale(amount, orderNo, result)
                }

                else -> result.notImplemented()
            }
        }

        // Built-in Sunmi printer — owns its own channel; the Dart side ships
        // PNG bytes here for paper output via the service binding.
        sunmi = SunmiPrinter(applicationContext).also { printer ->
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                SunmiPrinter.CHANNEL,
            ).setMethodCallHandler { call, result -> printer.handle(call, result) }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            DEVICE_CHANNEL,
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                // Is automatic network time enabled?
                "autoTime" -> result.success(
                    Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
                )
                "autoTimeZone" -> result.success(
                    Settings.Global.getInt(
                        contentResolver, Settings.Global.AUTO_TIME_ZONE, 0
                    ) == 1
                )
                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        sunmi?.dispose()
        sunmi = null
        super.onDestroy()
    }

    private fun sale(amount: Long, orderNo: String, result: MethodChannel.Result) {
        if (pending != null) {
            result.error("BUSY", "Another card payment is in progress", null)
            return
        }
        if (amount <= 0) {
            result.error("AMOUNT", "Amount must be greater than zero", null)
            return
        }

        val intent = Intent(MADA_ACTION)
            .setPackage(madaPackage() ?: MADA_PACKAGE)
            .putExtra("channelId", "acquire")
            .putExtra("transType", 2)
            .putExtra("outOrderNo", orderNo)
            .putExtra("amount", amount)
            .putExtra("insertSale", false)
            .putExtra("rfForcePsw", false)
            .putExtra("isOpenAdminVerify", true)

        pending = result
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, MADA_REQUEST)
        } catch (e: Exception) {
            pending = null
            result.error("LAUNCH_FAILED", e.message, null)
        }
    }

    private fun madaPackage(): String? = try {
        packageManager.getPackageInfo(MADA_PACKAGE, 0)
        MADA_PACKAGE
    } catch (e: Exception) {
        // Last-ditch: resolve whatever answers the action.
        try {
            packageManager.queryIntentActivities(Intent(MADA_ACTION), 0).firstOrNull()
                ?.activityInfo?.packageName
        } catch (e: Exception) { null }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != MADA_REQUEST) return
        val result = pending ?: return
        pending = null

        val map = HashMap<String, String>()
        val extras = data?.extras
        if (extras != null) {
            for (key in extras.keySet()) {
                extras.get(key)?.let { map[key] = it.toString() }
            }
        }
        // The result code is not checked — always return the extras.
        result.success(map)
    }
}
