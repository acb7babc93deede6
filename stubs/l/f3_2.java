// Stand-in for appcompat's non-public tooltip handler (TooltipCompatHandler), used below API 26.
package l;

import android.view.View;

public class f3_2 {
  /** The handler whose tooltip is pending, and the one whose tooltip is showing. */
  public static f3_2 k;
  public static f3_2 l;

  public final View a;

  public f3_2(View anchor, CharSequence tooltipText) {
    a = anchor;
  }

  /** Makes the given handler the pending one. */
  public static void b(f3_2 handler) {
    k = handler;
  }

  /** Hides this handler's tooltip. */
  public void a() {
    if (l == this) {
      l = null;
    }
  }
}
