package com.taldavo.sdk.model

/**
 * Only path is required; the other fields default to empty or null.
 */
data class DeepLinkData(
    /** The app-defined path (e.g., "/product/123"). */
    val path: String,
    /** Key-value parameters from the link. */
    val params: Map<String, String> = emptyMap(),
    /** The short code, if available. */
    val shortCode: String? = null,
    /** The link ID, if available. */
    val linkId: Int? = null,
)
