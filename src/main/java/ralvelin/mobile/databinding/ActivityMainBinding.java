/*
 * Binds the activity_main layout to typed fields. inflate builds the view tree from that layout
 * and hands its root to bind, which looks up eight child views by id and builds the binding only
 * after every one is found. Callers then reach the toolbar, title, menu button, startup image, web
 * view and the three frame containers through the public fields, and the root LinearLayout through
 * getRoot. If a view is missing, bind throws a NullPointerException naming the first absent id in
 * lookup order.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ralvelin.mobile.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the bound tree, returned by getRoot. bind casts whatever view it is given to
     * LinearLayout, so the layout's root must be of that type.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout chatContainer;

    @NonNull
    public final FrameLayout contentContainer;

    @NonNull
    public final TextView menuBtn;

    @NonNull
    public final ImageView startupImage;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView toolbarTitle;

    @NonNull
    public final FrameLayout webContainer;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(
            @NonNull LinearLayout rootView,
            @NonNull FrameLayout chatContainer,
            @NonNull FrameLayout contentContainer,
            @NonNull TextView menuBtn,
            @NonNull ImageView startupImage,
            @NonNull Toolbar toolbar,
            @NonNull TextView toolbarTitle,
            @NonNull FrameLayout webContainer,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.chatContainer = chatContainer;
        this.contentContainer = contentContainer;
        this.menuBtn = menuBtn;
        this.startupImage = startupImage;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
        this.webContainer = webContainer;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach set to false lets the inflater use the parent for layout
        // params while this method decides whether to add the view. If attachToParent is true,
        // parent must be non-null, or addView fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
// Labeled block. Each lookup sets id before searching, so a break leaves id holding the view that
// was not found, and the code after the block reports it.
missingId: {
            id = R.id.chat_container;
            FrameLayout chatContainer = ViewBindings.findChildViewById(rootView, id);
            if (chatContainer == null) {
                break missingId;
            }

            id = R.id.content_container;
            FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.menu_btn;
            TextView menuBtn = ViewBindings.findChildViewById(rootView, id);
            if (menuBtn == null) {
                break missingId;
            }

            id = R.id.startup_image;
            ImageView startupImage = ViewBindings.findChildViewById(rootView, id);
            if (startupImage == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
            if (toolbarTitle == null) {
                break missingId;
            }

            id = R.id.web_container;
            FrameLayout webContainer = ViewBindings.findChildViewById(rootView, id);
            if (webContainer == null) {
                break missingId;
            }

            id = R.id.web_view;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded. The order of arguments must match the
            // constructor's parameter list.
            return new ActivityMainBinding((LinearLayout) rootView, chatContainer, contentContainer,
                    menuBtn, startupImage, toolbar, toolbarTitle, webContainer, webView);
        }
        // getResourceName turns the numeric id into its resource name for the message. For
        // example, a layout without web_view reports that entry's name instead of a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
