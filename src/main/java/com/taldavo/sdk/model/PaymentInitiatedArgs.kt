/*
 * Immutable payment details; the last three fields default to null.
 */
package com.taldavo.sdk.model

/**
 * JvmOverloads lets Java callers omit trailing defaulted arguments.
 */
data class PaymentInitiatedArgs @JvmOverloads constructor(
    val orderId: String,
    val amount: Double,
    val currency: String,
    val linkId: Int? = null,
    val paymentMethod: String? = null,
    val metadata: Map<String, Any>? = null
)
