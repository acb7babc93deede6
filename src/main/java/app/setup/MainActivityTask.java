/*
 * Wraps one MainActivity action as a Function0, so PagerNextClickListener can run it when the
 * intro finishes. The action code fixed at construction selects the work, and the return value is
 * always Unit.INSTANCE.
 */
package app.setup;

import com.dalmevex.dozeoff.MainActivity;

import app.core.PrefsManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityTask implements Function0 {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        // 0 records that the intro was shown, anything else refreshes the activity state.
        switch (action) {
            case 0:
                PrefsManager prefsManager = mainActivity.prefsManager;
                // apply() queues the write to disk, so the click isn't held up by I/O, while the
                // in-memory preferences see true at once.
                prefsManager.prefs.edit().putBoolean("intro_shown", true).apply();
                // Once the intro is recorded, pendingTask is cleared, so the activity no longer
                // holds this work as pending.
                mainActivity.pendingTask = null;
                break;
            default:
                mainActivity.refreshUi();
                break;
        }
        return Unit.INSTANCE;
    }
}
