package com.jalvetor.sharex.share.shared

private const val PROD_JALVETOR_BASE_URL = "https://app.school.example/"

/**
 * Global network configuration — single source of truth for environment routing and base URL.
 *
 * To switch environments: change NetworkConfig.environment at app startup.
 */
object NetworkConfig {
    /**
     * Mutable, and the getters below read it on each call, so a switch affects only URLs read
     * afterwards.
     */
    var environment: JalvetorEnvironment = JalvetorEnvironment.fromBuildValue("prod")

    /** Root base URL for the active environment. */
    val jalvetorBaseUrl: String get() = environment.baseUrl

    /**
     * Ordered list of base URLs to try for telemetry events. The system property
     * sharex.analyticsBaseUrl or the environment variable SHAREX_ANALYTICS_BASE_URL
     * (e.g. http://127.0.0.1:9092) takes the environment's place.
     */
    fun analyticsBaseUrlFallbackChain(): List<String> =
        listOf(
            (System.getProperty("sharex.analyticsBaseUrl") ?: System.getenv("SHAREX_ANALYTICS_BASE_URL"))
                ?.trim()?.takeIf { it.isNotEmpty() } ?: environment.analyticsBaseUrl,
        )
}
