/*
 * Binds the view_confirm_card layout to typed fields: two MaterialButtons, two LinearLayouts and
 * three TextViews under a LinearLayout root. inflate creates the tree and passes it to bind, which
 * checks the seven children in name order. bind throws with the first missing ID, and otherwise
 * builds an immutable holder. Nothing here sets text, visibility or click listeners, so the card's
 * behaviour is left to whoever holds the instance.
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

import com.google.android.material.button.MaterialButton;

import ralvelin.mobile.R;

public final class ViewConfirmCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup casts to MaterialButton, so a plain Button at this ID fails with a
   * ClassCastException rather than binding.
   */
  @NonNull
  public final MaterialButton btnConfirmCancel;

  @NonNull
  public final MaterialButton btnConfirmExecute;

  /**
   * llConfirmArgs and llConfirmBtns are exposed as LinearLayouts, so callers can add or remove
   * child views in them directly.
   */
  @NonNull
  public final LinearLayout llConfirmArgs;

  @NonNull
  public final LinearLayout llConfirmBtns;

  @NonNull
  public final TextView tvConfirmDone;

  @NonNull
  public final TextView tvConfirmTitle;

  @NonNull
  public final TextView tvModifyParams;

  private ViewConfirmCardBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirmCancel, @NonNull MaterialButton btnConfirmExecute,
      @NonNull LinearLayout llConfirmArgs, @NonNull LinearLayout llConfirmBtns,
      @NonNull TextView tvConfirmDone, @NonNull TextView tvConfirmTitle,
      @NonNull TextView tvModifyParams) {
    this.rootView = rootView;
    this.btnConfirmCancel = btnConfirmCancel;
    this.btnConfirmExecute = btnConfirmExecute;
    this.llConfirmArgs = llConfirmArgs;
    this.llConfirmBtns = llConfirmBtns;
    this.tvConfirmDone = tvConfirmDone;
    this.tvConfirmTitle = tvConfirmTitle;
    this.tvModifyParams = tvModifyParams;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewConfirmCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewConfirmCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only for layout parameters keeps the returned root as the card itself. With
    // attachToRoot true, LayoutInflater would return parent instead, and bind would then search
    // the wrong tree.
    View root = inflater.inflate(R.layout.view_confirm_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewConfirmCardBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its ID so the error can name it.
    int id;
    missingId: {
      id = R.id.btnConfirmCancel;
      // A failure here leaves id at R.id.btnConfirmCancel, so the message names this button even
      // if later views are also absent. Only the first missing ID in this order is ever reported.
      MaterialButton btnConfirmCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirmExecute;
      MaterialButton btnConfirmExecute = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmExecute == null) {
        break missingId;
      }

      id = R.id.llConfirmArgs;
      LinearLayout llConfirmArgs = ViewBindings.findChildViewById(rootView, id);
      if (llConfirmArgs == null) {
        break missingId;
      }

      id = R.id.llConfirmBtns;
      LinearLayout llConfirmBtns = ViewBindings.findChildViewById(rootView, id);
      if (llConfirmBtns == null) {
        break missingId;
      }

      id = R.id.tvConfirmDone;
      TextView tvConfirmDone = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmDone == null) {
        break missingId;
      }

      id = R.id.tvConfirmTitle;
      TextView tvConfirmTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmTitle == null) {
        break missingId;
      }

      id = R.id.tvModifyParams;
      TextView tvModifyParams = ViewBindings.findChildViewById(rootView, id);
      if (tvModifyParams == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order exactly. Three TextViews sit side
      // by side, and swapping two of them would compile yet bind each field to the wrong view.
      return new ViewConfirmCardBinding((LinearLayout) rootView, btnConfirmCancel,
          btnConfirmExecute, llConfirmArgs, llConfirmBtns, tvConfirmDone, tvConfirmTitle,
          tvModifyParams);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
