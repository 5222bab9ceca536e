/*
 * Binds the dialog_download layout. inflate builds the view tree, and bind finds its progress bar
 * and progress text by id. It returns a binding whose fields give typed access to those two views
 * and whose getRoot returns the LinearLayout root. If either view is absent, bind throws a
 * NullPointerException naming it, checking the progress bar first.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ralvelin.mobile.R;

public final class DialogDownloadBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar downloadProgress;

    @NonNull
    public final TextView downloadProgressText;

    private DialogDownloadBinding(
            @NonNull LinearLayout rootView,
            @NonNull ProgressBar downloadProgress,
            @NonNull TextView downloadProgressText) {
        this.rootView = rootView;
        this.downloadProgress = downloadProgress;
        this.downloadProgressText = downloadProgressText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is not attached and gets no container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDownloadBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_download, parent, false);
        // When attachToParent is true, parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDownloadBinding bind(@NonNull View rootView) {
        int id;
// id is set before each lookup, so a break out of this block leaves the missing view's id for the
// error message.
missingId: {
            id = R.id.download_progress;
            ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgress == null) {
                break missingId;
            }

            id = R.id.download_progress_text;
            TextView downloadProgressText = ViewBindings.findChildViewById(rootView, id);
            if (downloadProgressText == null) {
                break missingId;
            }

            // Both lookups succeeded here. The cast requires the view passed to bind to be a
            // LinearLayout, or it throws ClassCastException.
            return new DialogDownloadBinding((LinearLayout) rootView, downloadProgress,
                    downloadProgressText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
