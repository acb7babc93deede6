/*
 * One click handler class serves the buttons of LateHelpActivity, and the action code given at
 * construction decides what a click does. Code 0 closes the activity, and every other code opens
 * PhoneSetupActivity on top of it.
 */
package app.setup;

import android.content.Intent;
import android.view.View;

import com.dalmevex.dozeoff.LateHelpActivity;
import com.dalmevex.dozeoff.PhoneSetupActivity;

public final class LateHelpClickListener implements View.OnClickListener {
    public final int action;
    public final LateHelpActivity activity;

    public LateHelpClickListener(LateHelpActivity lateHelpActivity, int action) {
        this.action = action;
        this.activity = lateHelpActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        LateHelpActivity lateHelpActivity = this.activity;
        // 0 closes the screen, anything else opens the phone setup screen.
        switch (action) {
            case 0:
                lateHelpActivity.finish();
                break;
            default:
                // Because the activity is not finished here, LateHelpActivity stays underneath
                // PhoneSetupActivity and Back returns to it.
                lateHelpActivity.startActivity(new Intent(lateHelpActivity, PhoneSetupActivity.class));
                break;
        }
    }
}
