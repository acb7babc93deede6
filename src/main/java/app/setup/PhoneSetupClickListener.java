/*
 * Handles clicks for PhoneSetupActivity's buttons, and the action code chosen at construction
 * decides the result. Code 0 closes the screen, code 1 opens a vendor help page in a browser, and
 * any other code opens LateHelpActivity. Only the browser path catches a failure, and it reports
 * the failure with a toast instead of letting the exception escape.
 */
package app.setup;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dalmevex.dozeoff.LateHelpActivity;
import com.dalmevex.dozeoff.PhoneSetupActivity;

import app.core.SetupSteps;

public final class PhoneSetupClickListener implements View.OnClickListener {
    public final int action;
    public final PhoneSetupActivity activity;

    public PhoneSetupClickListener(PhoneSetupActivity phoneSetupActivity, int action) {
        this.action = action;
        this.activity = phoneSetupActivity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        PhoneSetupActivity phoneSetupActivity = this.activity;
        switch (action) {
            case 0: {
                phoneSetupActivity.finish();
                break;
            }
            case 1: {
                try {
                    // The URI comes from SetupSteps.getVendorHelpUri. startActivity throws
                    // ActivityNotFoundException when no app can view it, and the catch below
                    // handles that.
                    phoneSetupActivity.startActivity(new Intent("android.intent.action.VIEW", SetupSteps.getVendorHelpUri(phoneSetupActivity)));
                    break;
                } catch (Exception e) {
                    Toast.makeText(phoneSetupActivity, "No browser available to open the link", Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            default: {
                // LateHelpActivity can in turn start a new PhoneSetupActivity through its non-zero
                // action, so going back and forth stacks up more screens.
                phoneSetupActivity.startActivity(new Intent(phoneSetupActivity, LateHelpActivity.class));
                break;
            }
        }
    }
}
