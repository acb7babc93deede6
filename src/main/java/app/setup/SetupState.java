/*
 * Three setup states, with ordinals 0, 1 and 2 in declaration order.
 */
package app.setup;

public enum SetupState {
    INITIAL,
    RETURNED,
    STILL_OFF
}
