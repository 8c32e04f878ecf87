package net.renvezo.galaxysettingstools;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_settings_tools = 2131165339;

    private drawable() {}
  }

  public static final class id {
    public static int animation_editor = 2131230800;
    public static int host_card = 2131230948;
    public static int host_setup = 2131230949;
    public static int host_status = 2131230950;
    public static int open_developer_options = 2131231066;
    public static int open_sound = 2131231085;
    public static int settings_tools_root = 2131231143;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class style {
    public static int Theme_GalaxySettingsTools = 2131690157;

    private style() {}
  }

  public static final class string {
    public static int animation_scale_decrease = 2131623964;
    public static int animation_scale_default = 2131623965;
    public static int animation_scale_failed = 2131623966;
    public static int animation_scale_hint = 2131623967;
    public static int animation_scale_increase = 2131623968;
    public static int animation_scale_invalid = 2131623969;
    public static int animation_scale_note = 2131623970;
    public static int animation_scale_save = 2131623971;
    public static int animation_scale_value = 2131623972;
    public static int app_name = 2131623973;
    public static int app_playback_allow = 2131623974;
    public static int app_playback_default = 2131623975;
    public static int app_playback_failed = 2131623976;
    public static int app_playback_foreground = 2131623977;
    public static int app_playback_loading = 2131623978;
    public static int app_playback_mute = 2131623979;
    public static int app_playback_summary = 2131623980;
    public static int app_playback_title = 2131623981;
    public static int app_playback_unknown = 2131623982;
    public static int module_note = 2131624060;
    public static int module_note_settings_only = 2131624061;
    public static int open_developer_options = 2131624136;
    public static int open_sound = 2131624137;
    public static int scope_settings = 2131624143;
    public static int status_ready = 2131624151;
    public static int status_waiting = 2131624152;
    public static int stock_size_partial = 2131624153;

    private string() {}
  }
}
