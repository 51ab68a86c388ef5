/*
 * Immutable pair of a success flag and a payment event ID.
 */
package com.taldavo.sdk.model

data class PaymentInitiatedResult(
    val success: Boolean,
    val paymentEventId: String
)
