/*
 * The four kinds of setup step a Step can be tagged with: notification, alarm, battery and brand.
 */
package app.setup;

public enum StepType {
    NOTIFICATION,
    ALARM,
    BATTERY,
    BRAND
}
