/*
 * Maps a build setting to one of three environments, each with a main and an analytics base URL.
 * All three share the same main URL and differ only in analytics host.
 */
package com.jalvetor.sharex.share.shared

enum class JalvetorEnvironment(
    val baseUrl: String,
    val analyticsBaseUrl: String,
) {
    DEV(
        baseUrl = "https://app.platform.example/",
        analyticsBaseUrl = "https://events-dev.platform.example",
    ),
    QA(
        baseUrl = "https://app.platform.example/",
        analyticsBaseUrl = "https://events-qa.platform.example",
    ),
    PROD(
        baseUrl = "https://app.platform.example/",
        analyticsBaseUrl = "https://events.platform.example",
    ),

    ;

    companion object {
        fun fromBuildValue(value: String): JalvetorEnvironment {
            // Trims and lowercases before matching, so " Dev " gives DEV. Any unrecognised or
            // empty value falls back to QA.
            return when (value.trim().lowercase()) {
                "dev", "development" -> DEV
                "prod", "production" -> PROD
            else -> QA
            }
        }
    }
}
