/*
 * On each page selection, stores the new position in IntroPager.selectedIndex and then asks
 * IntroPager.updateButtons to refresh the button for that position. It passes along the items list
 * and the min and max bounds fixed at construction.
 */
package app.setup;

import android.widget.Button;

import java.util.ArrayList;

import androidx.viewpager2.widget.ViewPager2;

public final class PagerSelectionListener extends ViewPager2.OnPageChangeCallback {
    public final ArrayList items;
    public final Button button;
    public final int min;
    public final int max;

    public PagerSelectionListener(ArrayList items, Button button, int min, int max) {
        this.items = items;
        this.button = button;
        this.min = min;
        this.max = max;
    }

    @Override
    public final void onPageSelected(int position) {
        IntroPager.selectedIndex = position;
        int min = this.min;
        int max = this.max;
        IntroPager.updateButtons(this.items, this.button, min, max, position);
    }
}
