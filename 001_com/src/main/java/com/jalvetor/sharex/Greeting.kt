package com.jalvetor.sharex

class Greeting {
    /**
     * Resolved once per Greeting instance.
     */
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
