package com.jalvetor.sharex.share.shared

import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.event.InputEvent
import kotlin.math.roundToInt

/** Moves the pointer, clicks and scrolls on this device for a remote controller. */
interface ScreenInputInjector {
    /** Performs [event]; coordinates are fractions of the screen, from 0 to 1. */
    fun inject(event: RemoteInputEvent)

    /** Lets go of anything still held, such as a dragged button. */
    fun reset()
}

/** java.awt.Robot on the default screen; null where no Robot can run (headless, no display). */
fun createScreenInputInjector(): ScreenInputInjector? {
    if (GraphicsEnvironment.isHeadless()) return null
    return runCatching { RobotScreenInputInjector(Robot()) }
        .onFailure { error -> println("SCREEN_INPUT: Input injection unavailable: ${error.message}") }
        .getOrNull()
}

/**
 * Drives [robot] through [TouchToMouseTranslator], so touch streams from the controller become
 * mouse moves, clicks, drags and wheel turns on the default screen.
 */
private class RobotScreenInputInjector(private val robot: Robot) : ScreenInputInjector {
    private val translator = TouchToMouseTranslator(clock = { System.currentTimeMillis() })

    /** Scroll not yet turned into whole wheel notches, in pixels. */
    private var pendingScrollPx = 0f

    override fun inject(event: RemoteInputEvent) {
        translator.onEvent(event).forEach(::perform)
    }

    override fun reset() {
        translator.reset().forEach(::perform)
        pendingScrollPx = 0f
    }

    private fun perform(action: TouchToMouseTranslator.MouseAction) {
        val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        when (action) {
            is TouchToMouseTranslator.MouseAction.MoveTo -> robot.mouseMove(
                bounds.x + (action.x.coerceIn(0f, 1f) * (bounds.width - 1)).roundToInt(),
                bounds.y + (action.y.coerceIn(0f, 1f) * (bounds.height - 1)).roundToInt(),
            )
            is TouchToMouseTranslator.MouseAction.Press -> robot.mousePress(mask(action.button))
            is TouchToMouseTranslator.MouseAction.Release -> robot.mouseRelease(mask(action.button))
            is TouchToMouseTranslator.MouseAction.Click -> {
                robot.mousePress(mask(action.button))
                robot.mouseRelease(mask(action.button))
            }
            is TouchToMouseTranslator.MouseAction.Scroll -> {
                // Content follows the finger: moving it down scrolls up, which is a negative turn.
                pendingScrollPx -= action.dy * bounds.height
                val notches = (pendingScrollPx / WHEEL_NOTCH_PX).toInt()
                if (notches != 0) {
                    pendingScrollPx -= notches * WHEEL_NOTCH_PX
                    robot.mouseWheel(notches)
                }
            }
        }
    }

    private fun mask(button: TouchToMouseTranslator.Button): Int = when (button) {
        TouchToMouseTranslator.Button.Left -> InputEvent.BUTTON1_DOWN_MASK
        TouchToMouseTranslator.Button.Right -> InputEvent.BUTTON3_DOWN_MASK
    }

    private companion object {
        /** Pixels of finger travel per wheel notch. */
        const val WHEEL_NOTCH_PX = 40f
    }
}
