/*
 * Moves an intro pager forward one page per click, and on the last page runs the given task and
 * then closes the dialog that holds the pager. The last index is read from IntroPager.pages, so
 * the pager must show exactly that list for the finish branch to trigger.
 */
package app.setup;

import android.app.Dialog;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import kotlin.collections.CollectionsKt;

public final class PagerNextClickListener implements View.OnClickListener {
    public final ViewPager2 pager;
    public final MainActivityTask action;
    public final Dialog dialog;

    public PagerNextClickListener(ViewPager2 pager, MainActivityTask action, Dialog dialog) {
        this.pager = pager;
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // On the last page finish the intro and close the dialog, otherwise go to the next page.
        if (pager.getCurrentItem() == CollectionsKt.getLastIndex(IntroPager.pages)) {
            action.invoke();
            dialog.dismiss();
        } else {
            // With three pages, clicks on pages 0 and 1 move forward by one, and a click on page 2
            // takes the finish branch.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }
}
