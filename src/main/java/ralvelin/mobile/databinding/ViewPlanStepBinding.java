/*
 * Binds the view_plan_step layout, a LinearLayout root holding three TextViews, to typed fields.
 * inflate creates the views and calls bind. bind looks the three up in name order and stops at the
 * first absent one, throwing a NullPointerException that names it; otherwise it returns a holder
 * with all three set.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ralvelin.mobile.R;

public final class ViewPlanStepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvStepInstruction;

  @NonNull
  public final TextView tvStepReply;

  @NonNull
  public final TextView tvStepTitle;

  /**
   * All three parameters share the TextView type, so the compiler cannot catch a swapped argument.
   * The call in bind lists them in this same order.
   */
  private ViewPlanStepBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvStepInstruction, @NonNull TextView tvStepReply,
      @NonNull TextView tvStepTitle) {
    this.rootView = rootView;
    this.tvStepInstruction = tvStepInstruction;
    this.tvStepReply = tvStepReply;
    this.tvStepTitle = tvStepTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPlanStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPlanStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_plan_step, parent, false);
    // This attach runs before bind, so if a child is missing, the root stays added to parent even
    // though the exception escapes.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPlanStepBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its ID so the error can name it.
    int id;
    missingId: {
      id = R.id.tvStepInstruction;
      TextView tvStepInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvStepInstruction == null) {
        break missingId;
      }

      id = R.id.tvStepReply;
      TextView tvStepReply = ViewBindings.findChildViewById(rootView, id);
      if (tvStepReply == null) {
        break missingId;
      }

      // This is the last lookup; reaching the constructor below means all three TextViews were
      // found.
      id = R.id.tvStepTitle;
      TextView tvStepTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStepTitle == null) {
        break missingId;
      }

      return new ViewPlanStepBinding((LinearLayout) rootView, tvStepInstruction, tvStepReply,
          tvStepTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
