/*
 * Describes a failed deferred match with a string code, a message, an optional HTTP status and
 * whether a retry may succeed.
 */
package com.taldavo.sdk.model

/**
 * Describes why a deferred deep-link match failed.
 */
data class DeferredError(
    val code: String,
    val message: String,
    val httpStatus: Int? = null,
    val retryable: Boolean,
) {
    /**
     * These are the code values for the code field.
     */
    companion object {
        const val CODE_TIMEOUT = "timeout"
        const val CODE_NETWORK = "network"
        const val CODE_SERVER_ERROR = "server_error"
        const val CODE_CLIENT_ERROR = "client_error"
        const val CODE_INVALID_RESPONSE = "invalid_response"
        const val CODE_UNKNOWN = "unknown"
    }
}
