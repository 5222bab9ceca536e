/*
 * Gives typed access to the views of the item_chat_message layout. A caller gets an instance in
 * one of two ways: inflate builds the layout and hands its root to bind, or bind is called
 * directly on a view tree that already exists. bind looks up twenty-four child views by ID in a
 * fixed order and passes them all to the private constructor, so an instance exists only when
 * every one of them was found. The root must be a LinearLayout, because bind casts it to that
 * type.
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

public final class ItemChatMessageBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so the root keeps its LinearLayout type rather than
   * plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bubbleAi;

  @NonNull
  public final LinearLayout bubbleUser;

  @NonNull
  public final LinearLayout containerAi;

  @NonNull
  public final LinearLayout containerUser;

  /**
   * The fields are sorted by name, and the constructor parameters and bind's lookups follow that
   * same order. Adding a view means inserting it at the matching place in all three.
   */
  @NonNull
  public final LinearLayout llConfirms;

  @NonNull
  public final LinearLayout llExecutions;

  @NonNull
  public final LinearLayout llPlanSteps;

  @NonNull
  public final TextView tvAiText;

  @NonNull
  public final TextView tvAiTime;

  @NonNull
  public final TextView tvAiTrace;

  @NonNull
  public final TextView tvAiTraceDetail;

  @NonNull
  public final TextView tvAiTranscript;

  @NonNull
  public final TextView tvAiVoice;

  @NonNull
  public final TextView tvAiVoiceDur;

  @NonNull
  public final TextView tvAiVoicePlayState;

  @NonNull
  public final TextView tvSummary;

  @NonNull
  public final TextView tvUserText;

  @NonNull
  public final TextView tvUserTime;

  @NonNull
  public final TextView tvUserTranscript;

  @NonNull
  public final TextView tvUserVoice;

  @NonNull
  public final TextView tvUserVoiceDur;

  @NonNull
  public final TextView tvUserVoicePlayState;

  @NonNull
  public final LinearLayout voiceRowAi;

  @NonNull
  public final LinearLayout voiceRowUser;

  /**
   * The constructor is private, so the only path to an instance runs through bind, which has
   * already checked every argument. Many parameters share the TextView type, so swapping two of
   * them would still compile but would wire a field to the wrong view.
   */
  private ItemChatMessageBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bubbleAi,
      @NonNull LinearLayout bubbleUser, @NonNull LinearLayout containerAi,
      @NonNull LinearLayout containerUser, @NonNull LinearLayout llConfirms,
      @NonNull LinearLayout llExecutions, @NonNull LinearLayout llPlanSteps,
      @NonNull TextView tvAiText, @NonNull TextView tvAiTime, @NonNull TextView tvAiTrace,
      @NonNull TextView tvAiTraceDetail, @NonNull TextView tvAiTranscript,
      @NonNull TextView tvAiVoice, @NonNull TextView tvAiVoiceDur,
      @NonNull TextView tvAiVoicePlayState, @NonNull TextView tvSummary,
      @NonNull TextView tvUserText, @NonNull TextView tvUserTime,
      @NonNull TextView tvUserTranscript, @NonNull TextView tvUserVoice,
      @NonNull TextView tvUserVoiceDur, @NonNull TextView tvUserVoicePlayState,
      @NonNull LinearLayout voiceRowAi, @NonNull LinearLayout voiceRowUser) {
    this.rootView = rootView;
    this.bubbleAi = bubbleAi;
    this.bubbleUser = bubbleUser;
    this.containerAi = containerAi;
    this.containerUser = containerUser;
    this.llConfirms = llConfirms;
    this.llExecutions = llExecutions;
    this.llPlanSteps = llPlanSteps;
    this.tvAiText = tvAiText;
    this.tvAiTime = tvAiTime;
    this.tvAiTrace = tvAiTrace;
    this.tvAiTraceDetail = tvAiTraceDetail;
    this.tvAiTranscript = tvAiTranscript;
    this.tvAiVoice = tvAiVoice;
    this.tvAiVoiceDur = tvAiVoiceDur;
    this.tvAiVoicePlayState = tvAiVoicePlayState;
    this.tvSummary = tvSummary;
    this.tvUserText = tvUserText;
    this.tvUserTime = tvUserTime;
    this.tvUserTranscript = tvUserTranscript;
    this.tvUserVoice = tvUserVoice;
    this.tvUserVoiceDur = tvUserVoiceDur;
    this.tvUserVoicePlayState = tvUserVoicePlayState;
    this.voiceRowAi = voiceRowAi;
    this.voiceRowUser = voiceRowUser;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, the type bind cast the root to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has no container to build layout parameters from, so the
   * layout_ attributes on the layout's root element are not applied. Use the three-argument form
   * with a parent to keep them.
   */
  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to inflate only so the root gets layout parameters that suit it.
   * attachToRoot is always false and attaching is done by addView afterwards, so the view handed
   * to bind is the new item and never the parent.
   */
  @NonNull
  public static ItemChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_chat_message, parent, false);
    // A true attachToParent needs a non-null parent; with a null parent, the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach. If a child is missing, the root has already been added to parent
    // when the exception escapes.
    return bind(root);
  }

  /**
   * bind works on any view tree of this shape, however it was inflated. Each lookup is a search
   * under rootView, so one call runs up to twenty-four searches; keeping the returned instance
   * avoids repeating them.
   */
  @NonNull
  public static ItemChatMessageBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its ID so the error can name it.
    int id;
    missingId: {
      // id is overwritten before every lookup, so at a break it holds the ID that just failed. For
      // example, if tvAiTime is absent, the first eight lookups succeed, id is R.id.tvAiTime when
      // the block exits, and the message names that view.
      id = R.id.bubbleAi;
      // findChildViewById is generic in its return type, so this assignment casts implicitly. A
      // view that has this ID but a different class fails here with a ClassCastException rather
      // than returning null.
      LinearLayout bubbleAi = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAi == null) {
        break missingId;
      }

      id = R.id.bubbleUser;
      LinearLayout bubbleUser = ViewBindings.findChildViewById(rootView, id);
      if (bubbleUser == null) {
        break missingId;
      }

      id = R.id.containerAi;
      LinearLayout containerAi = ViewBindings.findChildViewById(rootView, id);
      if (containerAi == null) {
        break missingId;
      }

      id = R.id.containerUser;
      LinearLayout containerUser = ViewBindings.findChildViewById(rootView, id);
      if (containerUser == null) {
        break missingId;
      }

      id = R.id.llConfirms;
      LinearLayout llConfirms = ViewBindings.findChildViewById(rootView, id);
      if (llConfirms == null) {
        break missingId;
      }

      id = R.id.llExecutions;
      LinearLayout llExecutions = ViewBindings.findChildViewById(rootView, id);
      if (llExecutions == null) {
        break missingId;
      }

      id = R.id.llPlanSteps;
      LinearLayout llPlanSteps = ViewBindings.findChildViewById(rootView, id);
      if (llPlanSteps == null) {
        break missingId;
      }

      id = R.id.tvAiText;
      TextView tvAiText = ViewBindings.findChildViewById(rootView, id);
      if (tvAiText == null) {
        break missingId;
      }

      id = R.id.tvAiTime;
      TextView tvAiTime = ViewBindings.findChildViewById(rootView, id);
      if (tvAiTime == null) {
        break missingId;
      }

      id = R.id.tvAiTrace;
      TextView tvAiTrace = ViewBindings.findChildViewById(rootView, id);
      if (tvAiTrace == null) {
        break missingId;
      }

      id = R.id.tvAiTraceDetail;
      TextView tvAiTraceDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvAiTraceDetail == null) {
        break missingId;
      }

      id = R.id.tvAiTranscript;
      TextView tvAiTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tvAiTranscript == null) {
        break missingId;
      }

      id = R.id.tvAiVoice;
      TextView tvAiVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvAiVoice == null) {
        break missingId;
      }

      id = R.id.tvAiVoiceDur;
      TextView tvAiVoiceDur = ViewBindings.findChildViewById(rootView, id);
      if (tvAiVoiceDur == null) {
        break missingId;
      }

      id = R.id.tvAiVoicePlayState;
      TextView tvAiVoicePlayState = ViewBindings.findChildViewById(rootView, id);
      if (tvAiVoicePlayState == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      id = R.id.tvUserText;
      TextView tvUserText = ViewBindings.findChildViewById(rootView, id);
      if (tvUserText == null) {
        break missingId;
      }

      id = R.id.tvUserTime;
      TextView tvUserTime = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTime == null) {
        break missingId;
      }

      id = R.id.tvUserTranscript;
      TextView tvUserTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tvUserTranscript == null) {
        break missingId;
      }

      id = R.id.tvUserVoice;
      TextView tvUserVoice = ViewBindings.findChildViewById(rootView, id);
      if (tvUserVoice == null) {
        break missingId;
      }

      id = R.id.tvUserVoiceDur;
      TextView tvUserVoiceDur = ViewBindings.findChildViewById(rootView, id);
      if (tvUserVoiceDur == null) {
        break missingId;
      }

      id = R.id.tvUserVoicePlayState;
      TextView tvUserVoicePlayState = ViewBindings.findChildViewById(rootView, id);
      if (tvUserVoicePlayState == null) {
        break missingId;
      }

      id = R.id.voiceRowAi;
      LinearLayout voiceRowAi = ViewBindings.findChildViewById(rootView, id);
      if (voiceRowAi == null) {
        break missingId;
      }

      id = R.id.voiceRowUser;
      LinearLayout voiceRowUser = ViewBindings.findChildViewById(rootView, id);
      if (voiceRowUser == null) {
        break missingId;
      }

      // The root is cast only after all children are found, so a root of another type fails with a
      // ClassCastException rather than the missing-view message.
      return new ItemChatMessageBinding((LinearLayout) rootView, bubbleAi, bubbleUser, containerAi,
          containerUser, llConfirms, llExecutions, llPlanSteps, tvAiText, tvAiTime, tvAiTrace,
          tvAiTraceDetail, tvAiTranscript, tvAiVoice, tvAiVoiceDur, tvAiVoicePlayState, tvSummary,
          tvUserText, tvUserTime, tvUserTranscript, tvUserVoice, tvUserVoiceDur,
          tvUserVoicePlayState, voiceRowAi, voiceRowUser);
    }
    // getResourceName returns the package:type/entry form, ending in id/tvAiTime in the example
    // above. The exception is unchecked, so it also passes out through inflate to its caller.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
