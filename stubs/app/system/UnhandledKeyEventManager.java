// Stand-in for androidx.core's non-public unhandled-key-event manager of ViewCompat (below API 28).
package app.system;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class UnhandledKeyEventManager {
  public WeakHashMap<View, Boolean> viewsContainingListeners;
  public SparseArray<WeakReference<View>> capturedKeys;
  public WeakReference<KeyEvent> lastDispatchedPreViewKeyEvent;
}
