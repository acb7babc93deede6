/*
 * Handles the buttons of one step card in PhoneSetupActivity. The Notice's title is the key for
 * both the expanded set and the snooze preference. Code 0 toggles the card open or shut, code 1
 * stores the current time as the snooze value, and any other code stores -1. Both snooze paths
 * collapse the card. Every path ends with postRefresh, so the screen follows each change.
 */
package app.setup;

import android.view.View;

import com.dalmevex.dozeoff.PhoneSetupActivity;

import app.core.Notice;
import app.core.PrefsManager;

public final class StepActionListener implements View.OnClickListener {
    public final int action;
    public final PhoneSetupActivity activity;
    public final Notice step;

    public StepActionListener(PhoneSetupActivity phoneSetupActivity, Notice notice, int action) {
        this.action = action;
        this.activity = phoneSetupActivity;
        this.step = notice;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        PhoneSetupActivity phoneSetupActivity = this.activity;
        switch (action) {
            case 0:
                // Toggle whether this step is expanded.
                if (!phoneSetupActivity.expandedSteps.add(this.step.title)) {
                    phoneSetupActivity.expandedSteps.remove(this.step.title);
                }
                phoneSetupActivity.postRefresh();
                break;
            case 1: {
                PrefsManager prefsManager = phoneSetupActivity.prefsManager;
                // The value is the current time in milliseconds, taken at the moment of the click.
                prefsManager.saveStepTime(this.step.title, System.currentTimeMillis());
                // remove is harmless when the title is absent, so the card ends collapsed whether
                // or not it was open.
                phoneSetupActivity.expandedSteps.remove(this.step.title);
                phoneSetupActivity.postRefresh();
                break;
            }
            default: {
                PrefsManager prefsManager = phoneSetupActivity.prefsManager;
                prefsManager.saveStepTime(this.step.title, -1L);
                phoneSetupActivity.expandedSteps.remove(this.step.title);
                phoneSetupActivity.postRefresh();
                break;
            }
        }
    }
}
