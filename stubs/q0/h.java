// Stand-in for androidx.core's non-public action-mode callback wrapper of TextViewCompat (API 26-27).
package q0;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class h implements ActionMode.Callback {
  public final ActionMode.Callback a;

  public h(ActionMode.Callback callback, TextView textView) {
    a = callback;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    return a.onCreateActionMode(mode, menu);
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return a.onPrepareActionMode(mode, menu);
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return a.onActionItemClicked(mode, item);
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    a.onDestroyActionMode(mode);
  }
}
