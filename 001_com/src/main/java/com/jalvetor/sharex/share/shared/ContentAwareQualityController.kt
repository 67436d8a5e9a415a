package com.jalvetor.sharex.share.shared

import kotlin.math.pow
import kotlin.math.round

private fun Double.formatTo(decimals: Int): String {
    // Rounds to the given number of decimals, half to even (rint).
    if (decimals <= 0) return round(this).toInt().toString()
    val multiplier = 10.0.pow(decimals)
    // Example: 1.25 to 1 decimal gives 12.5, rint gives 12, result 1.2.
    val rounded = round(this * multiplier) / multiplier
    return rounded.toString()
}
