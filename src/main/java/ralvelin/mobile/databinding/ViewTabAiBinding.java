/*
 * Wraps the view_tab_ai layout, whose root is itself a TextView with no children to look up. bind
 * casts the root and uses that same object for both rootView and tabAiText, so the two always
 * refer to one view.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ralvelin.mobile.R;

public final class ViewTabAiBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tabAiText;

  private ViewTabAiBinding(@NonNull TextView rootView, @NonNull TextView tabAiText) {
    this.rootView = rootView;
    this.tabAiText = tabAiText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTabAiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabAiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_tab_ai, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTabAiBinding bind(@NonNull View rootView) {
    // This explicit check covers callers that ignore the @NonNull mark. A root of any other class
    // fails at the cast below with a ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView tabAiText = (TextView) rootView;

    return new ViewTabAiBinding((TextView) rootView, tabAiText);
  }
}
