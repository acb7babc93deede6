// Stand-in for appcompat's non-public tooltip handler (TooltipCompatHandler), used below API 26.
package app.system;

import android.view.View;

public class TooltipCompatHandler {
  /** The handler whose tooltip is pending, and the one whose tooltip is showing. */
  public static TooltipCompatHandler pendingHandler;
  public static TooltipCompatHandler activeHandler;

  public final View anchor;

  public TooltipCompatHandler(View anchor, CharSequence tooltipText) {
    this.anchor = anchor;
  }

  /** Makes the given handler the pending one. */
  public static void setPendingHandler(TooltipCompatHandler handler) {
    pendingHandler = handler;
  }

  /** Hides this handler's tooltip. */
  public void hide() {
    if (activeHandler == this) {
      activeHandler = null;
    }
  }
}
