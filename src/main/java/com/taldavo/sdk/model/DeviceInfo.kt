package com.taldavo.sdk.model

/**
 * Device information.
 */
data class DeviceInfo(
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val model: String,
    val manufacturer: String,
    val brand: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val screenDensity: Float,
    val language: String,
    val country: String,
    val timezone: String,
    val carrier: String?,
    val networkType: String?,
    val appPackage: String,
    val appVersion: String,
    val appVersionCode: Long,
    val sdkVersion: String,
    val sdkWrapper: String?,
    val deviceId: String?
) {
    /** Convert to a dictionary keyed by snake_case field names */
    fun toDictionary(): Map<String, Any?> = mapOf(
        "os" to os,
        "os_version" to osVersion,
        "api_level" to apiLevel,
        "device_model" to model,
        "manufacturer" to manufacturer,
        "brand" to brand,
        "screen_width" to screenWidth,
        "screen_height" to screenHeight,
        "screen_density" to screenDensity,
        "language" to language,
        "country" to country,
        "timezone" to timezone,
        "carrier" to carrier,
        "network_type" to networkType,
        "app_package" to appPackage,
        "app_version" to appVersion,
        "app_version_code" to appVersionCode,
        "sdk_version" to sdkVersion,
        "sdk_wrapper" to sdkWrapper,
        "device_id" to deviceId
    )
}
