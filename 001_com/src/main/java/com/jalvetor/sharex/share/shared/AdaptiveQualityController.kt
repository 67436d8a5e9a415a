package com.jalvetor.sharex.share.shared

import kotlin.math.pow
import kotlin.math.round

private fun Double.formatForLog(decimals: Int): String {
    // Zero or negative decimals give a whole number; round() sends halves to even, so 2.5 gives 2.
    if (decimals <= 0) return round(this).toInt().toString()
    // Example: 3.14159 with 2 decimals scales by 100, rounds to 314, and yields 3.14.
    val p = 10.0.pow(decimals)
    return (round(this * p) / p).toString()
}
