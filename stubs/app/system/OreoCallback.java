// Stand-in for androidx.core's non-public action-mode callback wrapper of TextViewCompat (OreoCallback, API 26-27).
package app.system;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Only forwards calls, ignoring the TextView; androidx's version also refreshes text-processing
 * menu entries when preparing.
 */
public class OreoCallback implements ActionMode.Callback {
  public final ActionMode.Callback callback;

  public OreoCallback(ActionMode.Callback callback, TextView textView) {
    this.callback = callback;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    return callback.onCreateActionMode(mode, menu);
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return callback.onPrepareActionMode(mode, menu);
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return callback.onActionItemClicked(mode, item);
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    callback.onDestroyActionMode(mode);
  }
}
