/*
 * Common type of every link target a setup step can open: an explicit screen (ScreenTarget), an
 * action intent (NamedIntent), the Phone Master app (AppTarget) and the five system settings
 * screens (ProgressState). SystemHelper.buildIntent turns each into an intent.
 */
package app.core;

public abstract class ActivityAction {}
