/*
 * The intro that MainActivity shows on first run: its three pages, the page on screen, and the
 * label of the button below the pager.
 */
package app.setup;

import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public final class IntroPager {
    public static final List<Page> pages = List.of(
            new Page(true, "Welcome to DozeOff",
                    "When your phone sleeps deeply, Android holds messages back, and your notifications arrive late."),
            new Page(false, "Silent alarms",
                    "DozeOff sets a silent alarm every few minutes, so your phone wakes briefly and your notifications come in on time."),
            new Page(false, "A few settings",
                    "Next, DozeOff asks for notifications, alarms and battery access, and shows the settings your phone maker adds."));

    public static int selectedIndex;

    private IntroPager() {}

    /** Shows the label of the given page, with the position kept between min and max. */
    public static void updateButtons(ArrayList items, Button button, int min, int max, int position) {
        button.setText(String.valueOf(items.get(Math.max(min, Math.min(max, position)))));
    }
}
