package com.jalvetor.sharex

interface Platform {
    val name: String
}
