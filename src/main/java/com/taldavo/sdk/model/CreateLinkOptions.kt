/*
 * Collects the options for creating a link into an immutable object, built through the nested
 * fluent Builder. Each Builder setter stores one value and returns the same Builder, so calls can
 * be chained before build() is called. Every option is nullable and starts as null, except
 * linkType, which is never null and starts as "static".
 */
package com.taldavo.sdk.model

class CreateLinkOptions(
    val data: Map<String, Any>?,
    val campaign: String?,
    val linkType: String,
    val iosUrl: String?,
    val androidUrl: String?,
    val webUrl: String?,
    val ogTitle: String?,
    val ogDescription: String?,
    val ogImageUrl: String?,
    val channel: String?,
    val feature: String?,
    val tags: List<String>?,
    val expiresAt: String?,
) {
    /**
     * A Builder is mutable and can be reused: each build() call makes a new CreateLinkOptions from
     * whatever values are set at that moment.
     */
    class Builder {
        private var data: Map<String, Any>? = null
        private var campaign: String? = null
        /**
         * Because linkType is non-null, this default guarantees that build() has a value even when
         * linkType() is never called.
         */
        private var linkType: String = "static"
        private var iosUrl: String? = null
        private var androidUrl: String? = null
        private var webUrl: String? = null
        private var ogTitle: String? = null
        private var ogDescription: String? = null
        private var ogImageUrl: String? = null
        private var channel: String? = null
        private var feature: String? = null
        private var tags: List<String>? = null
        private var expiresAt: String? = null

        /**
         * Passing null to any nullable setter clears a value that was set earlier.
         */
        fun data(value: Map<String, Any>?) = apply { this.data = value }
        fun campaign(value: String?) = apply { this.campaign = value }
        fun linkType(value: String) = apply { this.linkType = value }
        fun iosUrl(value: String?) = apply { this.iosUrl = value }
        fun androidUrl(value: String?) = apply { this.androidUrl = value }
        fun webUrl(value: String?) = apply { this.webUrl = value }
        fun ogTitle(value: String?) = apply { this.ogTitle = value }
        fun ogDescription(value: String?) = apply { this.ogDescription = value }
        fun ogImageUrl(value: String?) = apply { this.ogImageUrl = value }
        fun channel(value: String?) = apply { this.channel = value }
        fun feature(value: String?) = apply { this.feature = value }
        fun tags(value: List<String>?) = apply { this.tags = value }
        fun expiresAt(value: String?) = apply { this.expiresAt = value }

        /**
         * Named arguments bind each value to its matching field, so the argument order does not
         * matter.
         */
        fun build() = CreateLinkOptions(
            data = data,
            campaign = campaign,
            linkType = linkType,
            iosUrl = iosUrl,
            androidUrl = androidUrl,
            webUrl = webUrl,
            ogTitle = ogTitle,
            ogDescription = ogDescription,
            ogImageUrl = ogImageUrl,
            channel = channel,
            feature = feature,
            tags = tags,
            expiresAt = expiresAt,
        )
    }
}
