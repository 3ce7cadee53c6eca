package com.ralridor.atheer

import android.os.Looper
import io.flutter.plugin.common.Reply
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity as Android would and plays the Dart side on its channels. */
class Host {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    fun send(channel: String, method: String, arguments: Any? = null): Reply =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)
            .also { shadowOf(Looper.getMainLooper()).idle() }
}
