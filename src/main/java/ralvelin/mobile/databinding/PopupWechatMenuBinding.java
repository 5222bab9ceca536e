/*
 * Binds the popup_wechat_menu layout, a LinearLayout root with an ImageView menu_arrow and a
 * RecyclerView menu_list, and both children are required. inflate creates the views and passes
 * them to bind, which looks each one up in order and constructs the holder only when both exist.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ralvelin.mobile.R;

public final class PopupWechatMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView menuArrow;

  /**
   * The RecyclerView is handed over exactly as found, with no adapter or layout manager set here.
   * The caller must supply both before it shows any rows.
   */
  @NonNull
  public final RecyclerView menuList;

  private PopupWechatMenuBinding(@NonNull LinearLayout rootView, @NonNull ImageView menuArrow,
      @NonNull RecyclerView menuList) {
    this.rootView = rootView;
    this.menuArrow = menuArrow;
    this.menuList = menuList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupWechatMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupWechatMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root fitting layout parameters while
    // keeping it detached; addView below attaches it only on request.
    View root = inflater.inflate(R.layout.popup_wechat_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupWechatMenuBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its ID so the error can name it.
    int id;
    missingId: {
      id = R.id.menu_arrow;
      ImageView menuArrow = ViewBindings.findChildViewById(rootView, id);
      if (menuArrow == null) {
        break missingId;
      }

      id = R.id.menu_list;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      // The cast requires the top element of popup_wechat_menu to be a LinearLayout; any other
      // type throws a ClassCastException here.
      return new PopupWechatMenuBinding((LinearLayout) rootView, menuArrow, menuList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
