/*
 * Handles clicks for PermissionFlowActivity's buttons, and the action code fixed at construction
 * chooses what a tap does on the current step. Codes 0 to 2 call performStepAction, advanceStep
 * and openStepSettings. Code 3 shows the checking state and then performs the step action. Any
 * other code records that the setting is still off and then advances.
 */
package app.setup;

import android.view.View;

import com.dalmevex.dozeoff.PermissionFlowActivity;

import app.core.PrefsManager;

public final class PermissionClickListener implements View.OnClickListener {
    public final int action;
    public final PermissionFlowActivity activity;

    public PermissionClickListener(PermissionFlowActivity permissionFlowActivity, int action) {
        this.action = action;
        this.activity = permissionFlowActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        PermissionFlowActivity permissionFlowActivity = this.activity;
        switch (action) {
            case 0: {
                permissionFlowActivity.performStepAction();
                break;
            }
            case 1: {
                permissionFlowActivity.advanceStep();
                break;
            }
            case 2: {
                permissionFlowActivity.openStepSettings();
                break;
            }
            case 3: {
                // The checking state is shown first, so it is already on screen while
                // performStepAction runs.
                permissionFlowActivity.showCheckingState();
                permissionFlowActivity.performStepAction();
                break;
            }
            default: {
                PrefsManager prefsManager = permissionFlowActivity.prefsManager;
                // markStillOff runs before advanceStep, so the record is in place before the flow
                // moves on to the next step.
                prefsManager.markStillOff();
                permissionFlowActivity.advanceStep();
                break;
            }
        }
    }
}
