/*
 * Empty marker handed to permission callbacks; it carries no fields or state.
 */
package com.jalvetor.sharex.share.shared

class ScreenCapturePermissionData
