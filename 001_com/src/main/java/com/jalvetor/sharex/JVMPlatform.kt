package com.jalvetor.sharex

class JVMPlatform: Platform {
    /**
     * Read once at construction. If the property is unset, this becomes "Java null".
     */
    override val name: String = "Java ${System.getProperty("java.version")}"
}
