package com.example.networkscanner

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (advancing its clock) until [done] holds, for at most [timeoutMs] of real time. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs} ms" }
        // Advances the paused main looper 50 ms so delayed posts and animations run; the sleep
        // gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

fun prefs(name: String): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/** Takes this machine off the network, as the app sees it. */
fun goOffline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // Both the default-network flag and the active NetworkInfo are cleared, so either connectivity
    // query reports offline.
    shadowOf(cm).setDefaultNetworkActive(false)
    shadowOf(cm).setActiveNetworkInfo(null)
}

/** A PC-software answer of the test's own on ADDRESS:5000: GET /scan gives [json]. */
fun servePcScan(address: String, status: Int = 200, json: () -> String): HttpServer =
    HttpServer.create(InetSocketAddress(address, 5000), 0).apply {
        // The "/" context matches every path, so any GET, not only /scan, gets this answer.
        createContext("/") { exchange ->
            val body = json().toByteArray()
            // The length is sent before the body; use() closes the stream, which ends the
            // exchange.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // The caller owns the running server and must stop it to free port 5000.
        start()
    }
