/*
 * Handles the buttons of MainActivity dialogs that send the user to system settings, and the
 * action code fixed at construction chooses the path. Code 0 asks for exact-alarm permission, code
 * 1 tries battery screens in order, and any other code opens the app's details page. When a screen
 * can't be opened, each path shows a toast that gives the manual route instead. The which argument
 * is ignored, so the action code alone decides the result.
 */
package app.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.dalmevex.dozeoff.MainActivity;

import kotlin.collections.CollectionsKt;
import app.core.ActivityAction;
import app.core.ProgressState;
import app.system.SystemHelper;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                // The exact-alarm request screen exists only from API 31, so on older versions
                // code 0 does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    // The flag is set before the launch and cleared again if the launch throws, so
                    // it stays true only when the settings screen was actually started.
                    mainActivity.awaitingExactAlarm = true;
                    try {
                        Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                        // The package: URI limits the settings screen to this app.
                        intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                        mainActivity.startActivity(intent);
                        break;
                    } catch (Exception e) {
                        mainActivity.awaitingExactAlarm = false;
                        Toast.makeText(mainActivity, "Open Settings, find DozeOff, and allow Alarms & reminders", Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    break;
                }
            case 1: {
                // The candidates are tried in the order ProgressState.APP_DETAILS and then
                // ProgressState.SETTINGS. A false result means none could be opened, so the toast
                // gives the manual path.
                if (!SystemHelper.openFirstAvailable(mainActivity, CollectionsKt.listOf(new ActivityAction[]{ProgressState.APP_DETAILS, ProgressState.SETTINGS}))) {
                    Toast.makeText(mainActivity, "Please open Settings > Apps > DozeOff > Battery and select Unrestricted", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                try {
                    // startActivity throws when nothing handles the intent, and the catch turns
                    // that into the same manual-steps toast.
                    mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                    break;
                } catch (Exception e) {
                    Toast.makeText(mainActivity, "Please open Settings > Apps > DozeOff > Battery and select Unrestricted", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }
}
