/*
 * Runs one app's flow from Java against a live server: init, create a link, open it through
 * handleDeepLink, wait for both the deep-link and the deferred-link callbacks, then report a
 * payment. The two callbacks are counted in an AtomicInteger, and the loop keeps idling the
 * Robolectric main looper so that callbacks posted there can run.
 */
package com.taldavo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import com.taldavo.sdk.model.CreateLinkOptions;
import com.taldavo.sdk.model.PaymentInitiatedArgs;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of the SDK from Java, against the server given by -Dvialink.url (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ViaLinkSDK.init(RuntimeEnvironment.getApplication(), "example-key", System.getProperty("vialink.url"));

        CreateLinkOptions options = new CreateLinkOptions.Builder()
                .data(Collections.singletonMap("productId", "42"))
                .campaign("winter")
                .build();
        String url = ViaLinkJava.createLinkFuture("/product/42", options).get();
        System.out.println("Link: " + url);

        AtomicInteger callbacks = new AtomicInteger();
        ViaLinkSDK.handleDeepLink(Uri.parse(url));
        ViaLinkJava.awaitDeepLinkData(data -> {
            System.out.println("Deep link: " + data);
            callbacks.incrementAndGet();
        });
        // This may print null, because the deferred match gives null when nothing matched, on any
        // launch after the first, and on failure.
        ViaLinkJava.awaitDeferredLinkData(data -> {
            System.out.println("Deferred link: " + data);
            callbacks.incrementAndGet();
        });
        // There is no deadline, so this waits until both callbacks have run.
        while (callbacks.get() < 2) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The order id is made unique per run because a repeated order id comes back with success
        // false.
        PaymentInitiatedArgs payment = new PaymentInitiatedArgs("order-" + System.nanoTime(), 19.99, "EUR");
        System.out.println("Payment: " + ViaLinkJava.trackPaymentFuture(payment).get());
    }
}
