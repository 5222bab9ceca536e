/*
 * Binds the view_exec_card layout, a LinearLayout root with two TextViews, tvExecMsg and
 * tvExecTitle. Callers either inflate, which creates the views and then binds them, or bind an
 * existing tree. Both paths end in one holder whose fields are set once.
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

public final class ViewExecCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvExecMsg;

  @NonNull
  public final TextView tvExecTitle;

  private ViewExecCardBinding(@NonNull LinearLayout rootView, @NonNull TextView tvExecMsg,
      @NonNull TextView tvExecTitle) {
    this.rootView = rootView;
    this.tvExecMsg = tvExecMsg;
    this.tvExecTitle = tvExecTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExecCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, LayoutInflater cannot build layout parameters for the root, so its layout_
    // attributes are dropped; pass a parent to keep them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewExecCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_exec_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewExecCardBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its ID so the error can name it.
    int id;
    missingId: {
      // tvExecMsg is checked before tvExecTitle, so when both are absent the error names
      // tvExecMsg.
      id = R.id.tvExecMsg;
      TextView tvExecMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvExecMsg == null) {
        break missingId;
      }

      id = R.id.tvExecTitle;
      TextView tvExecTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExecTitle == null) {
        break missingId;
      }

      return new ViewExecCardBinding((LinearLayout) rootView, tvExecMsg, tvExecTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it passes out through inflate to that method's caller as
    // well.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
