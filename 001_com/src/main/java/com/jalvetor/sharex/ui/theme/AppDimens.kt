/*
 * Holds fixed Compose size constants in one singleton, so layouts share spacing and sizes by name
 * instead of repeating literals; each name spells its value, so dp16 is 16.dp.
 */
package com.jalvetor.sharex.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is read-only and set once when the object is first used; to change a size, add a new
 * constant rather than editing a value, or the name will no longer match what it holds.
 */
object AppDimens {
    /**
     * Dp values are density-independent, so 16.dp covers 32 physical pixels on a screen of density
     * 2.0.
     */
    val dp0 = 0.dp
    val dp1 = 1.dp
    val dp2 = 2.dp
    val dp4 = 4.dp
    val dp5 = 5.dp
    val dp6 = 6.dp
    val dp8 = 8.dp
    val dp10 = 10.dp
    val dp12 = 12.dp
    val dp14 = 14.dp
    val dp15 = 15.dp
    val dp16 = 16.dp
    val dp17 = 17.dp
    val dp18 = 18.dp
    val dp19 = 19.dp
    val dp20 = 20.dp
    val dp21 = 21.dp
    val dp22 = 22.dp
    val dp24 = 24.dp
    val dp25 = 25.dp
    val dp26 = 26.dp
    val dp28 = 28.dp
    val dp30 = 30.dp
    val dp32 = 32.dp
    val dp33 = 33.dp
    val dp34 = 34.dp
    val dp36 = 36.dp
    val dp38 = 38.dp
    val dp40 = 40.dp
    val dp44 = 44.dp
    val dp46 = 46.dp
    val dp48 = 48.dp
    val dp50 = 50.dp
    val dp52 = 52.dp
    val dp56 = 56.dp
    val dp62 = 62.dp
    val dp64 = 64.dp
    val dp66 = 66.dp
    val dp70 = 70.dp
    val dp72 = 72.dp
    val dp74 = 74.dp
    val dp78 = 78.dp
    val dp80 = 80.dp
    val dp86 = 86.dp
    val dp88 = 88.dp
    val dp100 = 100.dp
    val dp109 = 109.dp
    val dp120 = 120.dp
    val dp130 = 130.dp
    val dp134 = 134.dp
    val dp154 = 154.dp
    val dp157 = 157.dp
    val dp158 = 158.dp
    val dp160 = 160.dp
    val dp200 = 200.dp
    val dp220 = 220.dp
    val dp230 = 230.dp
    val dp236 = 236.dp
    val dp270 = 270.dp
    val dp275 = 275.dp
    val dp280 = 280.dp
    val dp300 = 300.dp
    val dp360 = 360.dp
    val dp369 = 369.dp
    val dp400 = 400.dp
    val dp403 = 403.dp
    val dp410 = 410.dp
    val dp420 = 420.dp
    val dp450 = 450.dp
    val dp470 = 470.dp
    val dp474 = 474.dp
    val dp484 = 484.dp
    val dp520 = 520.dp
    val dp525 = 525.dp
    val dp1500 = 1500.dp
    val dp1700 = 1700.dp

    // Text sizes, named the same way.
    val sp1_5 = 1.5.sp
    /**
     * Sp values also scale with the user's font size setting; an underscore in a name marks a
     * decimal point, so sp1_5 is 1.5.sp.
     */
    val sp14 = 14.sp
    val sp18 = 18.sp
}
