/*
 * Enum with three constants: DEFERRED, DEEP_LINK and INIT.
 */
package com.taldavo.sdk.model

enum class LinkSource {
    DEFERRED,
    DEEP_LINK,
    INIT
}
