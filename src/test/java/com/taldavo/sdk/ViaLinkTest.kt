/*
 * Exercises the SDK against the server at serverUrl through both its callback and Future entry
 * points, with Robolectric supplying the application. Each test starts with init, which also
 * starts a fresh deferred match. The helper callback() idles the main looper until a result
 * arrives. The tests cover link creation, deep-link resolution, the first-launch deferred match
 * with its retry after a network error, and payment tracking.
 */
package com.taldavo.sdk

import android.content.Context
import android.net.Uri
import com.taldavo.sdk.model.CreateLinkOptions
import com.taldavo.sdk.model.DeepLinkData
import com.taldavo.sdk.model.DeferredError
import com.taldavo.sdk.model.PaymentInitiatedArgs
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViaLinkTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        ViaLinkSDK.init(app, apiKey = "test-key", baseUrl = serverUrl)
    }

    @Test
    fun createLink_givesUrl_emptyPathReachesOnError() {
        // The same consumer serves as both success and error handler, so whichever fires is
        // returned, and the type check tells them apart.
        val url = callback { ViaLinkJava.createLinkAsync("/product/1", Consumer(it), Consumer(it)) }
        assertTrue("$url", url.toString().startsWith("$serverUrl/"))

        // The empty path is expected to reach the error consumer as a Throwable.
        val error = callback { ViaLinkJava.createLinkAsync("", Consumer(it), Consumer(it)) }
        assertTrue("$error", error is Throwable)
    }

    @Test
    fun handleDeepLink_reachesAwaitDeepLinkData() {
        val options = CreateLinkOptions.Builder().data(mapOf("id" to 7, "color" to "red")).build()
        val url = callback { ViaLinkJava.createLinkAsync("/product/7", options, Consumer(it), Consumer(it)) } as String

        ViaLinkSDK.handleDeepLink(Uri.parse(url))
        val data = callback { ViaLinkJava.awaitDeepLinkData(Consumer(it)) } as DeepLinkData
        // The Int 7 comes back as "7" because toDeepLinkData reads every param with getString. The
        // short code is the URL's last segment, the same part handleDeepLink sends.
        val expected = DeepLinkData("/product/7", mapOf("id" to "7", "color" to "red"), url.substringAfterLast('/'))
        // The link id is assigned by the server, so it is only checked for being present.
        assertEquals(expected, data.copy(linkId = null))
        assertNotNull(data.linkId)
    }

    @Test
    fun deferredLink_firstLaunchOnly_retriedAfterNetworkError() {
        val options = CreateLinkOptions.Builder().data(mapOf("promo" to "X1")).build()
        val url = ViaLinkJava.createLinkFuture("/promo", options).get(10, TimeUnit.SECONDS)
        // This waits for the match started in start() to finish first, so that it cannot set the
        // launched flag after the clear below.
        callback { ViaLinkJava.awaitDeferredLinkData(Consumer(it)) }
        // A fresh install, whose user opens the link in a browser first.
        app.getSharedPreferences("com.taldavo.sdk", Context.MODE_PRIVATE).edit().clear().commit()
        URL(url).readText()

        // Nothing listens on port 1, so the request fails with an IOException rather than an HTTP
        // status. That gives CODE_NETWORK, which is retryable, so the launch stays unmarked.
        ViaLinkSDK.init(app, apiKey = "test-key", baseUrl = "http://127.0.0.1:1")
        assertNull(callback { ViaLinkJava.awaitDeferredLinkData(Consumer(it)) })
        assertEquals(DeferredError.CODE_NETWORK, ViaLinkSDK.deferredError?.code)
        assertTrue(ViaLinkSDK.deferredError!!.retryable)

        // Because the launch was left unmarked, this init runs the match again. The match now
        // succeeds, and deferredError is reset to null.
        ViaLinkSDK.init(app, apiKey = "test-key", baseUrl = serverUrl)
        val data = callback { ViaLinkJava.awaitDeferredLinkData(Consumer(it)) } as DeepLinkData
        assertEquals(DeepLinkData("/promo", mapOf("promo" to "X1"), url.substringAfterLast('/'), data.linkId), data)
        assertNull(ViaLinkSDK.deferredError)

        // The successful match marked the launch, so this init returns null without asking the
        // server.
        ViaLinkSDK.init(app, apiKey = "test-key", baseUrl = serverUrl)
        assertNull(callback { ViaLinkJava.awaitDeferredLinkData(Consumer(it)) })
    }

    @Test
    fun trackPayment_newThenRepeatedOrder_zeroAmountFails() {
        val args = PaymentInitiatedArgs(orderId = UUID.randomUUID().toString(), amount = 9.99, currency = "EUR")
        val first = ViaLinkJava.trackPaymentFuture(args).get(10, TimeUnit.SECONDS)
        assertTrue(first.success)

        // A repeated order id returns success false with the first event's id.
        val again = ViaLinkJava.trackPaymentFuture(args).get(10, TimeUnit.SECONDS)
        assertFalse(again.success)
        assertEquals(first.paymentEventId, again.paymentEventId)

        val zero = args.copy(orderId = UUID.randomUUID().toString(), amount = 0.0)
        // The zero amount is expected to fail. get wraps that failure in an ExecutionException,
        // while the async form hands the Throwable to its error consumer.
        assertThrows(ExecutionException::class.java) {
            ViaLinkJava.trackPaymentFuture(zero).get(10, TimeUnit.SECONDS)
        }
        val result = callback { ViaLinkJava.trackPaymentAsync(zero, Consumer(it), Consumer(it)) }
        assertTrue("$result", result is Throwable)
    }
}
