// Stand-in for androidx.core's non-public unhandled-key-event manager of ViewCompat (below API 28).
package n0;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class j0_2 {
  public WeakHashMap<View, Boolean> a;
  public SparseArray<WeakReference<View>> b;
  public WeakReference<KeyEvent> c;
}
