package com.taldavo.sdk

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** The base URL of the link server stand-in, started once for all tests. */
val serverUrl: String by lazy {
    val process = ProcessBuilder("python3", "stubs/vialink_server.py", "0")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()
}

/** Makes [call], idles the main looper until its callback has run, and returns what that got. */
fun callback(call: ((Any?) -> Unit) -> Unit): Any? {
    val received = mutableListOf<Any?>()
    call { received.add(it) }
    val deadline = System.currentTimeMillis() + 10_000
    while (received.isEmpty()) {
        check(System.currentTimeMillis() < deadline) { "no callback within 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return received.single()
}
