package ru.navichat.navigator

import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric

/** Builds the app's activity as Robolectric starts it and plays the Dart side of its channels. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.dart(channel: String, method: String, args: Any? = null): BinaryMessenger.Reply =
    flutterEngine!!.dartExecutor.binaryMessenger
        .invoke("ru.navichat.navigator/$channel", method, args)
