/*
 * Holds int identifiers as public static final fields, one per named view id, which other code
 * reads through the class name. Most fields are initialized inline as constant expressions.
 * action_settings and connect_webview are blank finals set in the static initializer, which
 * changes how the compiler treats reads of them. The class has no methods and no instance state.
 */
package co.weldenor.connectsdk;

// View id resource values.
public final class IdResources {
  /**
   * Because this value is a constant expression, the compiler copies it into every class that
   * reads IdResources.action0. Editing it here has no effect on those classes until they are
   * recompiled too, and the same holds for every other inline-initialized field.
   */
  public static final int action0 =     2131624824;
  public static final int action_bar =  2131624042;
  public static final int action_bar_activity_content =     2131623936;
  public static final int action_bar_container =    2131624041;
  public static final int action_bar_root = 2131624037;
  public static final int action_bar_spinner =  2131623937;
  public static final int action_bar_subtitle = 2131624014;
  public static final int action_bar_title =    2131624013;
  public static final int action_context_bar =   2131624043;
  public static final int action_divider =      2131624828;
  public static final int action_menu_divider =     2131623938;
  public static final int action_menu_presenter =   2131623939;
  public static final int action_mode_bar = 2131624039;
  public static final int action_mode_bar_stub =    2131624038;
  public static final int action_mode_close_button =    2131624015;
  /**
   * This is a blank final, not a constant expression. Readers load it from this class at run time,
   * which triggers the static initializer on first access. It cannot serve as a switch case label
   * or an annotation value.
   */
  public static final int action_settings;
  public static final int activity_chooser_view_content =   2131624016;
  public static final int alertTitle =  2131624026;
  public static final int always =  2131623985;
  public static final int beginning =   2131623979;
  public static final int buttonPanel = 2131624032;
  public static final int cancel_action =   2131624825;
  public static final int checkbox =    2131624034;
  public static final int chronometer =   2131624831;
  public static final int collapseActionView =  2131623986;
  /**
   * Like action_settings, this gets its value only from the static block, so a change made there
   * reaches readers without recompiling them.
   */
  public static final int connect_webview;
  public static final int contentPanel =    2131624027;
  public static final int custom =  2131624031;
  public static final int customPanel = 2131624030;
  public static final int decor_content_parent =    2131624040;
  public static final int default_activity_button = 2131624019;
  public static final int dialog =  2131623990;
  public static final int disableHome = 2131623968;
  public static final int dropdown =    2131623991;
  public static final int edit_query =  2131624044;
  public static final int end = 2131623980;
  public static final int end_padder =  2131624835;
  public static final int expand_activities_button =    2131624017;
  public static final int expanded_menu = 2131624033;
  public static final int home =    2131623947;
  public static final int homeAsUp =    2131623969;
  public static final int icon =    2131624021;
  public static final int ifRoom =  2131623987;
  public static final int image =   2131624018;
  public static final int info =    2131624834;
  public static final int line1 =   2131624829;
  public static final int line3 =   2131624833;
  public static final int listMode =    2131623965;
  public static final int list_item =   2131624020;
  public static final int media_actions =   2131624827;
  public static final int middle =  2131623981;
  public static final int multiply =    2131623993;
  public static final int never =   2131623988;
  public static final int none =    2131623970;
  public static final int normal =  2131623966;
  public static final int parentPanel = 2131624023;
  public static final int progress_circular =     2131623952;
  public static final int progress_horizontal =   2131623953;
  public static final int radio =   2131624036;
  public static final int screen =  2131623994;
  public static final int scrollView =  2131624028;
  public static final int search_badge =    2131624046;
  /**
   * Values do not follow name order. search_bar through search_voice_btn occupy the consecutive
   * numbers 2131624045 to 2131624055, with submit_area taking 2131624053 in between. Code must
   * look fields up by name rather than infer one value from its neighbours.
   */
  public static final int search_bar =  2131624045;
  public static final int search_button =   2131624047;
  public static final int search_close_btn =    2131624052;
  public static final int search_edit_frame =   2131624048;
  public static final int search_go_btn =   2131624054;
  public static final int search_mag_icon =     2131624049;
  public static final int search_plate =    2131624050;
  public static final int search_src_text =     2131624051;
  public static final int search_voice_btn =    2131624055;
  public static final int select_dialog_listview =  2131624056;
  public static final int shortcut =    2131624035;
  public static final int showCustom =  2131623971;
  public static final int showHome =    2131623972;
  public static final int showTitle =   2131623973;
  public static final int split_action_bar =  2131623963;
  public static final int src_atop =    2131623995;
  public static final int src_in =  2131623996;
  public static final int src_over =    2131623997;
  public static final int status_bar_latest_event_content =   2131624826;
  public static final int submit_area =     2131624053;
  public static final int tabMode =     2131623967;
  public static final int text =  2131624082;
  public static final int text2 =   2131624832;
  public static final int textSpacerNoButtons =   2131624029;
  public static final int time =  2131624830;
  public static final int title =   2131624022;
  public static final int title_template =  2131624025;
  public static final int topPanel =    2131624024;
  public static final int up =  2131623964;
  public static final int useLogo =     2131623974;
  public static final int withText =    2131623989;
  public static final int wrap_content =    2131623992;

  static {
    // This block runs once, when the class is initialized. Java requires each blank final to be
    // assigned exactly once here, so dropping or duplicating either assignment fails compilation.
    action_settings = 2131625234;
    connect_webview = 2131624080;
  }
}
