/*
 * Builds the application's main help list: a buttons section pairing each toolbar drawable with
 * its explanatory string, followed by a gestures section pairing gesture drawables with their
 * actions. The constructor titles the dialog with the help_item text, then ": v", the application
 * version and a period, and calls initItems once the base dialog exists. Entries come in groups: a
 * parent button is added with the two-argument addItem and no color array, and its sub-actions
 * follow with mMenuColors. Two folder and file manager entries depend on the radial toolbar
 * preference, which is read while the list is built.
 */
package ua.taltetec.movesexplorer.dialogs;

import android.content.Context;

import java.util.Map;

import ua.taltetec.movesexplorer.AppHelper;
import ua.taltetec.movesexplorer.PreferencesActivity;
import ua.taltetec.movesexplorer.R;
import ua.taltetec.openfiledialog.BasicHelpDialog;

public class MainHelpDialog extends BasicHelpDialog {
    /**
     * Single-element color array holding the gesture color from preferences, read once per dialog.
     * As a field initializer it runs after super(...) returns but before initItems is called at
     * the end of the constructor, so it is filled by the time the gesture entries use it.
     */
    protected final int[] mGesturesColors = new int[]{PreferencesActivity.getData().getGestureColor()};

    public MainHelpDialog(Context context, Map<String, Integer> colors) {
        super(context,
                context.getResources().getString(R.string.help_item) + ": v" + AppHelper.getApplicationVersion(context) + ".",
                colors,
                AppHelper.CreateDrawablesListener);
        // The list is built once here, so a later change to the radial toolbar preference does not
        // alter an existing dialog unless initItems runs again.
        initItems();
    }

    protected void initItems() {
        addTitleItem(R.string.ofd_help_buttons_title);

        // In the opening group the gallery entry has no color array, while the file, favourites,
        // recent, package, segments and video actions after it pass mMenuColors.
        addItem(R.drawable.btn_box_small_light, R.string.btn_gallery_text);
        addItem(R.drawable.btn_open_light, R.string.btn_open_text, mMenuColors);
        addItem(R.drawable.btn_open_favourites_light, R.string.btn_favourites_text, mMenuColors);
        addItem(R.drawable.btn_open_recent_files_light, R.string.btn_recent_files_text, mMenuColors);
        addItem(R.drawable.btn_favourite_light, R.string.btn_favourite_text, mMenuColors);
        addItem(R.drawable.btn_open_pkg_light, R.string.btn_open_pkg_text, mMenuColors);
        addItem(R.drawable.btn_open_save_segments_light, R.string.btn_open_save_segments_text, mMenuColors);
        addItem(R.drawable.btn_open_videos_light, R.string.open_videos_text, mMenuColors);
        // Folder and file manager entries are listed only when the radial toolbar preference is
        // on; with it off, the list goes straight from the video entry to the top toolbar entry.
        if (PreferencesActivity.getData().isRadialToolbar()) {
            addItem(R.drawable.ofd_folder_light, R.string.folders_manager_item, mMenuColors);
            addItem(R.drawable.btn_file_light, R.string.files_manager_item, mMenuColors);
        }
        // The top toolbar entry is uncolored and starts the next run of mMenuColors actions, from
        // settings through help.
        addItem(R.drawable.btn_horz_tools_light, R.string.btn_top_tool_text);
        addItem(R.drawable.btn_preferences_light, R.string.btn_settings_text, mMenuColors);
        addItem(R.drawable.btn_save_light, R.string.btn_save_text, mMenuColors);
        addItem(R.drawable.btn_web_light, R.string.launch_browser_help_text, mMenuColors);
        addItem(R.drawable.btn_download_light, R.string.download_file_help_text, mMenuColors);
        addItem(R.drawable.btn_youtube_light, R.string.download_from_youtube_help_text, mMenuColors);
        addItem(R.drawable.btn_shortcut_light, R.string.btn_shortcut_text, mMenuColors);
        addItem(R.drawable.btn_find_file_light, R.string.btn_find_files_text, mMenuColors);
        addItem(R.drawable.btn_info_light, R.string.btn_info_text, mMenuColors);
        addItem(R.drawable.ofd_btn_help_light, R.string.btn_help_text, mMenuColors);

        PreferencesActivity.getData().isRadialToolbar();

        // Playback and display toggles are each listed with their own drawable and no color array.
        // Both states of paired toggles are included, such as statistics on/off and
        // mirror/unmirror.
        addItem(R.drawable.btn_clock_rect_light, R.string.btn_time_text);
        addItem(R.drawable.btn_statistics_on_light, R.string.btn_statistics_on_text);
        addItem(R.drawable.btn_statistics_off_light, R.string.btn_statistics_off_text);
        addItem(R.drawable.btn_slide_frames_light, R.string.btn_slide_frames_text);
        addItem(R.drawable.btn_zoom_pan_light, R.string.btn_zoom_pan_text);
        addItem(R.drawable.btn_repeat_light, R.string.btn_repeat_text);
        addItem(R.drawable.btn_play_forward_light, R.string.btn_play_forward_text);
        addItem(R.drawable.btn_mirror_light, R.string.mirror_text);
        addItem(R.drawable.btn_unmirror_light, R.string.unmirror_text);
        addItem(R.drawable.btn_rotate_cw_light, R.string.btn_rotate_cw_text);
        addItem(R.drawable.btn_rotate_ccw_light, R.string.btn_rotate_ccw_text);

        addItem(R.drawable.btn_palette_light, R.string.color_mode_on_text);
        addItem(R.drawable.btn_gradient_light, R.string.color_mode_off_text);
        addItem(R.drawable.btn_sensors_off_light, R.string.btn_sensors_on_text);
        addItem(R.drawable.btn_sensors_on_light, R.string.btn_sensors_off_text);
        addItem(R.drawable.btn_palm_on_light, R.string.btn_palm_on_text);
        addItem(R.drawable.btn_palm_off_light, R.string.btn_palm_off_text);

        // The zoom, speed, range and location groups each start with an uncolored parent entry
        // followed by its mMenuColors actions. The same lock and unlock drawables are reused for
        // zoom and speed, with different strings.
        addItem(R.drawable.btn_zoom_light, R.string.btn_zoom_text);
        addItem(R.drawable.btn_scale_light, R.string.btn_zoom_area_text, mMenuColors);
        addItem(R.drawable.btn_zoom_decrease_light_1, R.string.btn_decrease_zoom_text, mMenuColors);
        addItem(R.drawable.btn_zoom_increase_light_1, R.string.btn_increase_zoom_text, mMenuColors);
        addItem(R.drawable.btn_zoom_collapse_light, R.string.btn_zoom_collapse_text, mMenuColors);
        addItem(R.drawable.btn_lock_light_1, R.string.btn_lock_zoom_text, mMenuColors);
        addItem(R.drawable.btn_unlock_light_1, R.string.btn_unlock_zoom_text, mMenuColors);

        addItem(R.drawable.btn_speedometer_light, R.string.btn_speedometer_text);
        addItem(R.drawable.btn_decrease_light, R.string.btn_decrease_speed_text, mMenuColors);
        addItem(R.drawable.btn_increase_light, R.string.btn_increase_speed_text, mMenuColors);
        addItem(R.drawable.btn_dismiss_light, R.string.btn_dismiss_speed_text, mMenuColors);
        addItem(R.drawable.btn_lock_light_1, R.string.btn_lock_speed_text, mMenuColors);
        addItem(R.drawable.btn_unlock_light_1, R.string.btn_unlock_speed_text, mMenuColors);

        addItem(R.drawable.btn_range_light, R.string.btn_range_text);
        addItem(R.drawable.btn_range_min_flag_light, R.string.btn_range_min_flag_text, mMenuColors);
        addItem(R.drawable.btn_range_max_flag_light, R.string.btn_range_max_flag_text, mMenuColors);
        addItem(R.drawable.btn_range_from_current_to_max_light, R.string.btn_range_from_current_to_max_text, mMenuColors);
        addItem(R.drawable.btn_range_min_light, R.string.btn_range_min_text, mMenuColors);
        addItem(R.drawable.btn_range_max_light, R.string.btn_range_max_text, mMenuColors);
        addItem(R.drawable.btn_range_max_mark_light, R.string.btn_range_max_mark_text, mMenuColors);
        addItem(R.drawable.btn_range_min_mark_light, R.string.btn_range_min_mark_text, mMenuColors);
        addItem(R.drawable.btn_range_min_max_light, R.string.btn_range_min_max_text, mMenuColors);

        addItem(R.drawable.btn_film_light, R.string.btn_location_text);
        addItem(R.drawable.btn_frame_num_light, R.string.btn_frame_num_text, mMenuColors);
        addItem(R.drawable.btn_frame_time_light, R.string.btn_frame_time_text, mMenuColors);
        addItem(R.drawable.btn_capture_frame_light, R.string.capture_frame_item, mMenuColors);
        addItem(R.drawable.btn_frame_info_light, R.string.btn_frame_info_text, mMenuColors);

        // One vertical toolbar drawable serves both the left and right toolbar entries, which only
        // their strings tell apart.
        addItem(R.drawable.btn_vert_tools_light, R.string.btn_left_tool_text);
        addItem(R.drawable.btn_vert_tools_light, R.string.btn_right_tool_text);

        // Cancel and OK use the inherited no and yes color arrays rather than mMenuColors; the
        // navigation and playback entries after them use none.
        addItem(R.drawable.btn_cancel_light, R.string.ofd_btn_cancel_text, mNoButtonsColors);
        addItem(R.drawable.btn_ok_light, R.string.ofd_btn_ok_text, mYesButtonsColors);
        addItem(R.drawable.btn_left_light, R.string.btn_left_text);
        addItem(R.drawable.btn_right_light, R.string.btn_right_text);
        addItem(R.drawable.btn_play_light, R.string.btn_play_text);
        addItem(R.drawable.btn_pause_light, R.string.btn_pause_text);
        addItem(R.drawable.btn_prev_light, R.string.btn_prev_text);
        addItem(R.drawable.btn_next_light, R.string.btn_next_text);

        // In the gestures section every entry passes mGesturesColors, and the first three reuse
        // the open, favourites and recent-files strings of the matching buttons above.
        addTitleItem(R.string.help_gestures_title);
        addItem(R.drawable.gesture_open, R.string.btn_open_text, mGesturesColors);
        addItem(R.drawable.gesture_favourites, R.string.btn_favourites_text, mGesturesColors);
        addItem(R.drawable.gesture_recents, R.string.btn_recent_files_text, mGesturesColors);
        addItem(R.drawable.gesture_measure, R.string.gesture_measure_text, mGesturesColors);
        addItem(R.drawable.gesture_first, R.string.btn_min_frame_text, mGesturesColors);
        addItem(R.drawable.gesture_last, R.string.btn_max_frame_text, mGesturesColors);
        addItem(R.drawable.gesture_prev, R.string.gesture_prev_text, mGesturesColors);
        addItem(R.drawable.gesture_next, R.string.gesture_next_text, mGesturesColors);
    }
}
