package com.jalvetor.sharex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.inter_bold
import galvofen.composeapp.generated.resources.inter_regular
import org.jetbrains.compose.resources.Font

/** The app's text font: Inter regular and bold, from the bundled font resources. */
val PrimaryFont: FontFamily
    @Composable get() = FontFamily(
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_bold, FontWeight.Bold),
    )

/**
 * Material 3's type scale set in [PrimaryFont], followed by the platform's script fonts (none on
 * the JVM), so text in other scripts can fall back to them.
 */
@Composable
fun rememberAppTypography(): Typography {
    val regular = Font(Res.font.inter_regular, FontWeight.Normal)
    val bold = Font(Res.font.inter_bold, FontWeight.Bold)
    val scriptFonts = rememberScriptFonts()
    return remember(regular, bold, scriptFonts) {
        val family = FontFamily(listOf(regular, bold) + scriptFonts)
        val base = Typography()
        Typography(
            displayLarge = base.displayLarge.copy(fontFamily = family),
            displayMedium = base.displayMedium.copy(fontFamily = family),
            displaySmall = base.displaySmall.copy(fontFamily = family),
            headlineLarge = base.headlineLarge.copy(fontFamily = family),
            headlineMedium = base.headlineMedium.copy(fontFamily = family),
            headlineSmall = base.headlineSmall.copy(fontFamily = family),
            titleLarge = base.titleLarge.copy(fontFamily = family),
            titleMedium = base.titleMedium.copy(fontFamily = family),
            titleSmall = base.titleSmall.copy(fontFamily = family),
            bodyLarge = base.bodyLarge.copy(fontFamily = family),
            bodyMedium = base.bodyMedium.copy(fontFamily = family),
            bodySmall = base.bodySmall.copy(fontFamily = family),
            labelLarge = base.labelLarge.copy(fontFamily = family),
            labelMedium = base.labelMedium.copy(fontFamily = family),
            labelSmall = base.labelSmall.copy(fontFamily = family),
        )
    }
}

/** Text styles used outside the Material type scale. */
object AppTextStyles {
    val labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.5.sp)
}
