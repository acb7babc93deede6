/*
 * Table indexed by KillReason ordinal: ordinal 2 maps to case 1, and every other ordinal maps
 * to 0.
 */
package app.setup;

import app.core.KillReason;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$core$KillReason;

    static {
        int[] mapping = new int[KillReason.values().length];
        try {
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$core$KillReason = mapping;
    }
}
