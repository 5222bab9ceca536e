package ralvelin.mobile;

public final class R
{

    private R()
    {
    }

    public static final class color
    {

        public static int app_bar_bg = 2131034141;
        public static int bg_card = 2131034146;
        public static int bg_header = 2131034147;
        public static int bg_primary = 2131034148;
        public static int brand_accent = 2131034149;
        public static int brand_primary = 2131034150;
        public static int brand_primary_dark = 2131034151;
        public static int confirm_execute = 2131034166;
        public static int confirm_key = 2131034167;
        public static int confirm_modify = 2131034168;
        public static int confirm_title = 2131034169;
        public static int confirm_value = 2131034170;
        public static int exec_fail = 2131034215;
        public static int exec_ok = 2131034216;
        public static int launcher_background = 2131034221;
        public static int record_start = 2131034883;
        public static int record_stop = 2131034884;
        public static int session_bar_text = 2131034891;
        public static int status_bar_bg = 2131034892;
        public static int text_hint = 2131034899;
        public static int text_primary = 2131034900;
        public static int text_secondary = 2131034901;
        public static int title_text = 2131034902;
        public static int toolbar_icon = 2131034903;

        private color()
        {
        }
    }

    public static final class drawable
    {

        public static int bg_bubble_ai = 2131165305;
        public static int bg_bubble_user = 2131165306;
        public static int bg_confirm_card = 2131165307;
        public static int bg_exec_fail = 2131165308;
        public static int bg_exec_ok = 2131165309;
        public static int bg_input_field = 2131165310;
        public static int bg_recording_overlay = 2131165311;
        public static int bg_step_card = 2131165312;
        public static int bg_summary_card = 2131165313;
        public static int bg_trace_box = 2131165314;
        public static int bg_wechat_menu = 2131165315;
        public static int ic_keyboard = 2131165338;
        public static int ic_menu_arrow = 2131165343;
        public static int ic_menu_scan = 2131165344;
        public static int ic_mic = 2131165345;
        public static int ic_mic_white = 2131165346;
        public static int ic_send = 2131165352;
        public static int ic_stop = 2131165353;
        public static int startup = 2131165426;

        private drawable()
        {
        }
    }

    public static final class id
    {

        public static int btnConfirmCancel = 2131230818;
        public static int btnConfirmExecute = 2131230819;
        public static int btnHoldTalk = 2131230820;
        public static int btnNewSession = 2131230821;
        public static int btnSend = 2131230822;
        public static int btnToggleMode = 2131230823;
        public static int bubbleAi = 2131230824;
        public static int bubbleUser = 2131230825;
        public static int chat_container = 2131230839;
        public static int containerAi = 2131230854;
        public static int containerUser = 2131230855;
        public static int content_container = 2131230858;
        public static int download_progress = 2131230889;
        public static int download_progress_text = 2131230890;
        public static int etInput = 2131230913;
        public static int inputBar = 2131230959;
        public static int ivRecordingMic = 2131230965;
        public static int llConfirmArgs = 2131230978;
        public static int llConfirmBtns = 2131230979;
        public static int llConfirms = 2131230980;
        public static int llExecutions = 2131230981;
        public static int llPlanSteps = 2131230982;
        public static int menu_arrow = 2131231009;
        public static int menu_btn = 2131231010;
        public static int menu_icon = 2131231011;
        public static int menu_list = 2131231012;
        public static int menu_title = 2131231013;
        public static int messageContainer = 2131231015;
        public static int recordingOverlay = 2131231107;
        public static int rvMessages = 2131231117;
        public static int sessionBar = 2131231141;
        public static int startup_image = 2131231173;
        public static int swShowTrace = 2131231181;
        public static int tab_ai_text = 2131231183;
        public static int toolbar = 2131231218;
        public static int toolbar_title = 2131231219;
        public static int tvAiText = 2131231231;
        public static int tvAiTime = 2131231232;
        public static int tvAiTrace = 2131231233;
        public static int tvAiTraceDetail = 2131231234;
        public static int tvAiTranscript = 2131231235;
        public static int tvAiVoice = 2131231236;
        public static int tvAiVoiceDur = 2131231237;
        public static int tvAiVoicePlayState = 2131231238;
        public static int tvConfirmDone = 2131231239;
        public static int tvConfirmTitle = 2131231240;
        public static int tvEmpty = 2131231241;
        public static int tvExecMsg = 2131231242;
        public static int tvExecTitle = 2131231243;
        public static int tvModifyParams = 2131231244;
        public static int tvRecordingCountdown = 2131231245;
        public static int tvRecordingHint = 2131231246;
        public static int tvSession = 2131231247;
        public static int tvStepInstruction = 2131231248;
        public static int tvStepReply = 2131231249;
        public static int tvStepTitle = 2131231250;
        public static int tvSummary = 2131231251;
        public static int tvUserText = 2131231252;
        public static int tvUserTime = 2131231253;
        public static int tvUserTranscript = 2131231254;
        public static int tvUserVoice = 2131231255;
        public static int tvUserVoiceDur = 2131231256;
        public static int tvUserVoicePlayState = 2131231257;
        public static int voiceRowAi = 2131231272;
        public static int voiceRowUser = 2131231273;
        public static int web_container = 2131231274;
        public static int web_view = 2131231275;

        private id()
        {
        }
    }

    public static final class layout
    {

        public static int activity_main = 2131427356;
        public static int dialog_download = 2131427373;
        public static int fragment_chat = 2131427374;
        public static int item_chat_message = 2131427377;
        public static int item_wechat_menu = 2131427378;
        public static int popup_wechat_menu = 2131427436;
        public static int view_confirm_card = 2131427441;
        public static int view_exec_card = 2131427442;
        public static int view_plan_step = 2131427443;
        public static int view_tab_ai = 2131427444;

        private layout()
        {
        }
    }

    public static final class mipmap
    {

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int launcher_foreground = 2131558402;

        private mipmap()
        {
        }
    }

    public static final class string
    {

        public static int ai_tab_disabled_hint = 2131755035;
        public static int ai_tab_enabled = 2131755036;
        public static int app_name = 2131755038;
        public static int chat_ai_thinking = 2131755057;
        public static int chat_cancel_failed = 2131755058;
        public static int chat_confirm_failed = 2131755059;
        public static int chat_confirm_resolved_cancel = 2131755060;
        public static int chat_confirm_resolved_ok = 2131755061;
        public static int chat_confirm_title_prefix = 2131755062;
        public static int chat_credentials_cancel = 2131755063;
        public static int chat_credentials_dialog_title = 2131755064;
        public static int chat_credentials_hint_id = 2131755065;
        public static int chat_credentials_hint_key = 2131755066;
        public static int chat_credentials_save = 2131755067;
        public static int chat_credentials_saved = 2131755068;
        public static int chat_empty_hint = 2131755069;
        public static int chat_hold_recording = 2131755070;
        public static int chat_hold_to_talk = 2131755071;
        public static int chat_input_hint = 2131755072;
        public static int chat_new_session = 2131755073;
        public static int chat_new_session_done = 2131755074;
        public static int chat_no_permission = 2131755075;
        public static int chat_release_cancel = 2131755076;
        public static int chat_send = 2131755077;
        public static int chat_session_none = 2131755078;
        public static int chat_show_trace = 2131755079;
        public static int chat_show_trace_off = 2131755080;
        public static int chat_show_trace_on = 2131755081;
        public static int chat_stream_stopped = 2131755082;
        public static int chat_streaming_no_voice = 2131755083;
        public static int chat_tool_trace_label = 2131755084;
        public static int chat_transcribing = 2131755085;
        public static int chat_transcript_failed = 2131755086;
        public static int chat_voice_cancelled = 2131755087;
        public static int chat_voice_too_short = 2131755088;
        public static int confirm_cancel = 2131755090;
        public static int confirm_execute = 2131755091;
        public static int confirm_modify = 2131755092;
        public static int download_complete = 2131755094;
        public static int download_title = 2131755095;
        public static int login_confirm = 2131755113;
        public static int menu_scan = 2131755152;
        public static int no = 2131755215;
        public static int no_camera_permission = 2131755216;
        public static int no_location_permission = 2131755217;
        public static int scan_prompt = 2131755223;
        public static int tab_ai = 2131755231;
        public static int tab_ui = 2131755232;
        public static int title_main = 2131755233;
        public static int update_available = 2131755234;
        public static int update_later = 2131755235;
        public static int update_now = 2131755236;
        public static int yes = 2131755237;

        private string()
        {
        }
    }

    public static final class style
    {

        public static int Theme_Employee = 2131821095;

        private style()
        {
        }
    }

    public static final class xml
    {

        public static int file_paths = 2131951616;

        private xml()
        {
        }
    }

}
