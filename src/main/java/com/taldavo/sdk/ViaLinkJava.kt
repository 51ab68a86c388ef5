package com.taldavo.sdk

import com.taldavo.sdk.model.CreateLinkOptions
import com.taldavo.sdk.model.DeepLinkData
import com.taldavo.sdk.model.PaymentInitiatedArgs
import com.taldavo.sdk.model.PaymentInitiatedResult
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Java-friendly facade for ViaLinkSDK.
 * Use callbacks or CompletableFuture so you never need to use continuations.
 * Example (Java):
 *   ViaLinkJava.awaitDeepLinkData(data -> { ... });
 *   ViaLinkJava.createLinkAsync("/path", url -> { ... }, err -> { ... });
 *   CompletableFuture<String> f = ViaLinkJava.createLinkFuture("/path", null);
 *   ViaLinkJava.trackPaymentAsync(args, result -> { ... }, err -> { ... });
 */
object ViaLinkJava {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later call.
     * Nothing here ever cancels the scope, so work keeps running after the caller goes away.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Suspends until deep link data is available, then invokes [onResult] on the main thread.
     * Use from Java without continuations.
     */
    @JvmStatic
    fun awaitDeepLinkData(onResult: Consumer<DeepLinkData?>) {
        scope.launch {
            val result = ViaLinkSDK.awaitDeepLinkData()
            withContext(Dispatchers.Main) { onResult.accept(result) }
        }
    }

    /**
     * Suspends until first-launch deferred link data is available, then invokes [onResult] on the main thread.
     */
    @JvmStatic
    fun awaitDeferredLinkData(onResult: Consumer<DeepLinkData?>) {
        scope.launch {
            val result = ViaLinkSDK.awaitDeferredLinkData()
            withContext(Dispatchers.Main) { onResult.accept(result) }
        }
    }

    /**
     * Creates a link asynchronously. Invokes [onSuccess] or [onError] on the main thread.
     */
    @JvmStatic
    fun createLinkAsync(
        path: String,
        onSuccess: Consumer<String>,
        onError: Consumer<Throwable>
    ) {
        scope.launch {
            val result = ViaLinkSDK.createLink(path)
            // onSuccess and onFailure are inline, which lets the suspending withContext run inside
            // them. Only one of the two branches runs for a given Result.
            result.onSuccess { url -> withContext(Dispatchers.Main) { onSuccess.accept(url) } }
                .onFailure { err -> withContext(Dispatchers.Main) { onError.accept(err) } }
        }
    }

    /**
     * Creates a link with full options. Invokes [onSuccess] or [onError] on the main thread.
     */
    @JvmStatic
    fun createLinkAsync(
        path: String,
        options: CreateLinkOptions,
        onSuccess: Consumer<String>,
        onError: Consumer<Throwable>
    ) {
        scope.launch {
            val result = ViaLinkSDK.createLink(
                path,
                options.data,
                options.campaign,
                options.linkType,
                options.iosUrl,
                options.androidUrl,
                options.webUrl,
                options.ogTitle,
                options.ogDescription,
                options.ogImageUrl,
                options.channel,
                options.feature,
                options.tags,
                options.expiresAt
            )
            result.onSuccess { url -> withContext(Dispatchers.Main) { onSuccess.accept(url) } }
                .onFailure { err -> withContext(Dispatchers.Main) { onError.accept(err) } }
        }
    }

    /**
     * Creates a link and returns a CompletableFuture.
     */
    @JvmStatic
    fun createLinkFuture(path: String, options: CreateLinkOptions? = null): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        scope.launch {
            try {
                val result = if (options != null) {
                    ViaLinkSDK.createLink(
                        path,
                        options.data,
                        options.campaign,
                        options.linkType,
                        options.iosUrl,
                        options.androidUrl,
                        options.webUrl,
                        options.ogTitle,
                        options.ogDescription,
                        options.ogImageUrl,
                        options.channel,
                        options.feature,
                        options.tags,
                        options.expiresAt
                    )
                } else {
                    ViaLinkSDK.createLink(path)
                }
                // The future completes on an IO thread, not the main thread, so non-async
                // dependent stages also run there.
                result.onSuccess { future.complete(it) }
                    .onFailure { future.completeExceptionally(it) }
            } catch (e: Exception) {
                future.completeExceptionally(e)
            }
        }
        // The future is returned before any work starts, and it may already be complete when the
        // caller first sees it.
        return future
    }

    /**
     * Tracks a payment asynchronously. Invokes [onSuccess] or [onError] on the main thread.
     */
    @JvmStatic
    fun trackPaymentAsync(
        args: PaymentInitiatedArgs,
        onSuccess: Consumer<PaymentInitiatedResult>,
        onError: Consumer<Throwable>
    ) {
        scope.launch {
            try {
                // trackPaymentInternal reports failure by throwing, not through a Result, so the
                // try/catch is the only error path here.
                val result = ViaLinkSDK.trackPaymentInternal(args)
                withContext(Dispatchers.Main) { onSuccess.accept(result) }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) { onError.accept(e) }
            }
        }
    }

    /**
     * Tracks a payment and returns a CompletableFuture.
     */
    @JvmStatic
    fun trackPaymentFuture(args: PaymentInitiatedArgs): CompletableFuture<PaymentInitiatedResult> {
        val future = CompletableFuture<PaymentInitiatedResult>()
        scope.launch {
            // runCatching catches every Throwable, so the future is always completed one way or
            // the other, from an IO thread.
            runCatching { ViaLinkSDK.trackPaymentInternal(args) }
                .onSuccess { future.complete(it) }
                .onFailure { future.completeExceptionally(it) }
        }
        return future
    }
}
