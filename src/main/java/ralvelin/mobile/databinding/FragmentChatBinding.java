/*
 * Binds the fragment_chat layout to sixteen typed fields covering the chat screen. These are the
 * message list and its container, the empty-state text, the session bar with its label and
 * new-session control, the trace toggle, the input bar with text field, send, hold-to-talk and
 * mode toggle, and the recording overlay with its mic icon, hint and countdown. inflate creates
 * the tree and passes the root to bind. bind checks each id in a fixed order and builds the
 * binding only if all are present; otherwise it throws naming the first one missing.
 */
package ralvelin.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ralvelin.mobile.R;

public final class FragmentChatBinding implements ViewBinding {

    /**
     * The ConstraintLayout root, returned by getRoot. It is fixed by the cast in bind, so the
     * layout's root view must be a ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnHoldTalk;

    /**
     * Typed as TextView, like swShowTrace below, so code using it gets only TextView methods. The
     * layout view may be any TextView subclass.
     */
    @NonNull
    public final TextView btnNewSession;

    @NonNull
    public final Button btnSend;

    @NonNull
    public final ImageButton btnToggleMode;

    @NonNull
    public final EditText etInput;

    @NonNull
    public final LinearLayout inputBar;

    @NonNull
    public final ImageView ivRecordingMic;

    @NonNull
    public final FrameLayout messageContainer;

    @NonNull
    public final FrameLayout recordingOverlay;

    /**
     * The message list. This binding only holds the reference; adapter and layout manager must be
     * set up by whoever uses it.
     */
    @NonNull
    public final RecyclerView rvMessages;

    @NonNull
    public final LinearLayout sessionBar;

    @NonNull
    public final TextView swShowTrace;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvRecordingCountdown;

    @NonNull
    public final TextView tvRecordingHint;

    @NonNull
    public final TextView tvSession;

    private FragmentChatBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button btnHoldTalk,
            @NonNull TextView btnNewSession,
            @NonNull Button btnSend,
            @NonNull ImageButton btnToggleMode,
            @NonNull EditText etInput,
            @NonNull LinearLayout inputBar,
            @NonNull ImageView ivRecordingMic,
            @NonNull FrameLayout messageContainer,
            @NonNull FrameLayout recordingOverlay,
            @NonNull RecyclerView rvMessages,
            @NonNull LinearLayout sessionBar,
            @NonNull TextView swShowTrace,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvRecordingCountdown,
            @NonNull TextView tvRecordingHint,
            @NonNull TextView tvSession) {
        this.rootView = rootView;
        this.btnHoldTalk = btnHoldTalk;
        this.btnNewSession = btnNewSession;
        this.btnSend = btnSend;
        this.btnToggleMode = btnToggleMode;
        this.etInput = etInput;
        this.inputBar = inputBar;
        this.ivRecordingMic = ivRecordingMic;
        this.messageContainer = messageContainer;
        this.recordingOverlay = recordingOverlay;
        this.rvMessages = rvMessages;
        this.sessionBar = sessionBar;
        this.swShowTrace = swShowTrace;
        this.tvEmpty = tvEmpty;
        this.tvRecordingCountdown = tvRecordingCountdown;
        this.tvRecordingHint = tvRecordingHint;
        this.tvSession = tvSession;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach. The caller then places getRoot wherever it needs
        // it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given to the inflater only for layout params; attaching happens separately
        // below. An attachToParent of true with a null parent would fail at addView.
        View root = inflater.inflate(R.layout.fragment_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentChatBinding bind(@NonNull View rootView) {
        int id;
// Each step assigns id and then searches, so breaking out leaves id naming the view just looked
// for. Because the lookup result is assigned to a declared type, a view of the wrong class under a
// matching id throws ClassCastException there instead of reaching the null check.
missingId: {
            // Lookups run in this order, so if several ids are missing, only the first one here is
            // reported. For example, a layout lacking both etInput and tvSession reports etInput.
            id = R.id.btnHoldTalk;
            Button btnHoldTalk = ViewBindings.findChildViewById(rootView, id);
            if (btnHoldTalk == null) {
                break missingId;
            }

            id = R.id.btnNewSession;
            TextView btnNewSession = ViewBindings.findChildViewById(rootView, id);
            if (btnNewSession == null) {
                break missingId;
            }

            id = R.id.btnSend;
            Button btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }

            id = R.id.btnToggleMode;
            ImageButton btnToggleMode = ViewBindings.findChildViewById(rootView, id);
            if (btnToggleMode == null) {
                break missingId;
            }

            id = R.id.etInput;
            EditText etInput = ViewBindings.findChildViewById(rootView, id);
            if (etInput == null) {
                break missingId;
            }

            id = R.id.inputBar;
            LinearLayout inputBar = ViewBindings.findChildViewById(rootView, id);
            if (inputBar == null) {
                break missingId;
            }

            id = R.id.ivRecordingMic;
            ImageView ivRecordingMic = ViewBindings.findChildViewById(rootView, id);
            if (ivRecordingMic == null) {
                break missingId;
            }

            id = R.id.messageContainer;
            FrameLayout messageContainer = ViewBindings.findChildViewById(rootView, id);
            if (messageContainer == null) {
                break missingId;
            }

            id = R.id.recordingOverlay;
            FrameLayout recordingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (recordingOverlay == null) {
                break missingId;
            }

            id = R.id.rvMessages;
            RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
            if (rvMessages == null) {
                break missingId;
            }

            id = R.id.sessionBar;
            LinearLayout sessionBar = ViewBindings.findChildViewById(rootView, id);
            if (sessionBar == null) {
                break missingId;
            }

            id = R.id.swShowTrace;
            TextView swShowTrace = ViewBindings.findChildViewById(rootView, id);
            if (swShowTrace == null) {
                break missingId;
            }

            id = R.id.tvEmpty;
            TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
            if (tvEmpty == null) {
                break missingId;
            }

            id = R.id.tvRecordingCountdown;
            TextView tvRecordingCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvRecordingCountdown == null) {
                break missingId;
            }

            id = R.id.tvRecordingHint;
            TextView tvRecordingHint = ViewBindings.findChildViewById(rootView, id);
            if (tvRecordingHint == null) {
                break missingId;
            }

            id = R.id.tvSession;
            TextView tvSession = ViewBindings.findChildViewById(rootView, id);
            if (tvSession == null) {
                break missingId;
            }

            // Reached only when all sixteen lookups returned views. The arguments follow the
            // constructor's parameter order, which is alphabetical by field name, so a new field
            // must be inserted in the same position in both places.
            return new FragmentChatBinding((ConstraintLayout) rootView, btnHoldTalk, btnNewSession,
                    btnSend, btnToggleMode, etInput, inputBar, ivRecordingMic, messageContainer,
                    recordingOverlay, rvMessages, sessionBar, swShowTrace, tvEmpty,
                    tvRecordingCountdown, tvRecordingHint, tvSession);
        }
        // Converts the id left by the break into its resource name, so the exception message names
        // the missing view instead of a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
