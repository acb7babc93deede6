/*
 * Turns a checked button in MainActivity's mode toggle into a mode. btnOff applies mode 0 without
 * a notify, while btnOn and btnMax apply modes 1 and 2 through applyModeAndNotify. Ids outside
 * these three do nothing.
 */
package app.setup;

import com.dalmevex.dozeoff.MainActivity;
import com.dalmevex.dozeoff.foss.R;

import com.google.android.material.button.MaterialButtonToggleGroup;

public final class MainToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final MainActivity activity;

    public MainToggleListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Unchecked events are ignored, so when the check moves from one button to another only
        // the newly checked button applies a mode.
        if (!isChecked) {
            return;
        }
        MainActivity mainActivity = this.activity;
        // While busy is set, every check is ignored, so no mode is applied until the flag clears.
        if (mainActivity.busy) {
            return;
        }
        if (checkedId == R.id.btnOff) {
            mainActivity.applyMode(0);
        } else if (checkedId == R.id.btnOn) {
            mainActivity.applyModeAndNotify(1);
        } else if (checkedId == R.id.btnMax) {
            mainActivity.applyModeAndNotify(2);
        }
    }
}
