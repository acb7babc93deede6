/*
 * The views of activity_permission_step that PermissionFlowActivity works with, looked up once.
 */
package databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Every field is final and set once by the constructor, so a binding cannot be repointed after it
 * is made.
 */
public final class PermissionStepBinding {
  public final FrameLayout root;
  public final MaterialButton btnAction;
  /**
   * btnReopen, btnSkip and btnSkipFailed are typed as TextView, unlike btnAction and btnRetry.
   * Only TextView members are reachable on them without a cast.
   */
  public final TextView btnReopen;
  public final MaterialButton btnRetry;
  public final TextView btnSkip;
  public final TextView btnSkipFailed;
  public final LinearLayout checkingContent;
  public final LinearLayout failedContent;
  public final ImageView iconStep;
  public final LinearLayout stepContent;
  public final TextView textDescription;
  public final TextView textStepIndicator;
  public final TextView textSuccess;
  public final TextView textTitle;

  /**
   * Arguments follow the field order: root first, then the rest alphabetically. Swapping two
   * arguments of the same type, such as two TextViews or two LinearLayouts, still compiles but
   * binds the wrong view.
   */
  public PermissionStepBinding(FrameLayout root, MaterialButton btnAction, TextView btnReopen,
      MaterialButton btnRetry, TextView btnSkip, TextView btnSkipFailed,
      LinearLayout checkingContent, LinearLayout failedContent, ImageView iconStep,
      LinearLayout stepContent, TextView textDescription, TextView textStepIndicator,
      TextView textSuccess, TextView textTitle) {
    this.root = root;
    this.btnAction = btnAction;
    this.btnReopen = btnReopen;
    this.btnRetry = btnRetry;
    this.btnSkip = btnSkip;
    this.btnSkipFailed = btnSkipFailed;
    this.checkingContent = checkingContent;
    this.failedContent = failedContent;
    this.iconStep = iconStep;
    this.stepContent = stepContent;
    this.textDescription = textDescription;
    this.textStepIndicator = textStepIndicator;
    this.textSuccess = textSuccess;
    this.textTitle = textTitle;
  }
}
