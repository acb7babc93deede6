/*
 * Handles a step's main button in PhoneSetupActivity. If the step needs notifications and the
 * permission check fails, the click only asks setupHelper to request the permission. Otherwise it
 * opens the first link of the step that resolves, and shows a toast when none does.
 */
package app.setup;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.dalmevex.dozeoff.PhoneSetupActivity;

import app.core.Notice;
import app.system.SystemHelper;

public final class PermissionButtonListener implements View.OnClickListener {
    public final boolean needsNotifications;
    public final PhoneSetupActivity activity;
    public final Notice step;

    public PermissionButtonListener(boolean needsNotifications, PhoneSetupActivity phoneSetupActivity, Notice notice) {
        this.needsNotifications = needsNotifications;
        this.activity = phoneSetupActivity;
        this.step = notice;
    }

    @Override
    public final void onClick(View view) {
        PhoneSetupActivity phoneSetupActivity = this.activity;
        boolean needsNotifications = this.needsNotifications;
        // Request the notification permission first when it is needed and not yet granted; below
        // Android 13 there is no such permission to request.
        if (!needsNotifications || (Build.VERSION.SDK_INT < 33 || phoneSetupActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0)) {
            if (!SystemHelper.openFirstAvailable(phoneSetupActivity, this.step.links)) {
                Toast.makeText(phoneSetupActivity, "Couldn't open that screen. Open your phone's Settings and follow the steps.", Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        // A click that requests the permission opens no link, so the links open only on a later
        // tap that passes the check.
        phoneSetupActivity.setupHelper.startDozeOff();
    }
}
