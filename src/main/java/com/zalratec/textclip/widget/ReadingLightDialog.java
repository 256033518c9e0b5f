/*
 * Builds and immediately shows a settings dialog for screen brightness, keep-screen-on, a dim and
 * blue-light night filter, page and text colors, and a grid of saved page/text color pairs. The
 * constructor loads every value from SettingsStore into fields, and initViews fills the widgets
 * from those fields. bindListeners then wires each widget to update the fields, pass effects to
 * DisplayUtils, or report to the LightDialogListener. The fields are the shared state, and the
 * picker listeners in this package write pageColor and textColor directly. On dismiss the fields
 * are reported once more and written back to SettingsStore, while color cells are saved on each
 * edit instead.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.ColorUtils;

import app.database.DisplayUtils;
import app.database.FileUtils;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.IntPair;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AlertDialog.Builder: the constructor configures itself as a builder, then creates and
 * shows the AlertDialog, so callers only construct it.
 */
public class ReadingLightDialog extends AlertDialog.Builder {
    /**
     * Set by any dim, blue-light or dim-level change and never reset; it gates the
     * onDimSettingsSaved call on dismiss.
     */
    private boolean settingsChanged = false;
    /**
     * Read once at construction; chooses the reference color for border contrast checks.
     */
    private boolean nightMode;
    private boolean lightEnabled;
    private boolean keepScreenOn;
    /**
     * Stored as a signed offset: the light seek bar shows it at progress lightLevel + 50.
     */
    private int lightLevel;
    private boolean dimEnabled;
    private boolean blueLightEnabled;
    /**
     * Updated only when a drag on the dim seek bar ends; live progress goes straight to the
     * listener.
     */
    private int dimLevel;
    /**
     * Package-private because the picker listeners write these directly before repainting and
     * notifying.
     */
    int textColor;
    int pageColor;
    CheckBox lightCheck;
    CheckBox keepScreenCheck;
    SeekBar lightSeek;
    TextView lightValue;
    LinearLayout dimLayout;
    CheckBox dimCheck;
    CheckBox blueLightCheck;
    LinearLayout blueLightLayout;
    SeekBar dimSeek;
    TextView dimValue;
    TextView pageColorView;
    TextView textColorView;
    ImageButton addColorButton;
    ImageButton overflowButton;
    GridView colorGrid;
    // Color cell list
    private LinkedList<IntPair> colorCells = new LinkedList<>();

    /**
     * Callbacks fired as settings change and when the dialog closes; brightness and keep-screen-on
     * are also passed to DisplayUtils here, while dim and colors reach the host only through these
     * calls.
     */
    public interface LightDialogListener {
        void onLightSettingsSaved(boolean lightAuto, boolean lightKeep, int lightValue);
        void onDimSettingsChanged(boolean dimEnable, boolean blueLightEnable, int dimValue);
        void onDimSettingsSaved(boolean dimEnable, boolean blueLightEnable, int dimValue);
        void onColorChanged(int pageColor, int textColor);
    }

    /**
     * Showing happens inside the constructor: settings are loaded, views are built from them, then
     * the dialog is created and shown. fileType chooses which sections are shown or faded.
     */
    public ReadingLightDialog(final Activity activity, int fileType, final LightDialogListener listener) {
        super(activity);
        final SettingsStore settings = new SettingsStore(activity);
        nightMode = settings.isMenuTheme();
        lightEnabled = settings.isSystemLightAuto();
        keepScreenOn = settings.isSystemLightKeep();
        lightLevel = settings.getSystemLightValue();
        dimEnabled = settings.isSystemNightDim();
        blueLightEnabled = settings.isSystemNightBluelight();
        dimLevel = settings.getSystemNightValue();
        pageColor = settings.getTextPageColor();
        textColor = settings.getTextCharColor();

        // inflate view
        initViews(activity, fileType, listener);
        // initViews must run before create() because it calls setView on this builder, and the
        // builder only hands its view to dialogs created after that.
        setCancelable(true);
        final AlertDialog dialog = create();
        // Clears the default dimming behind the window, so the page behind the dialog stays
        // undimmed while it is open.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        // Runs on every dismissal, including back and outside touch. It always reports the
        // brightness values and reports dim values only if a dim control changed. It then persists
        // every field, including colors set by the pickers.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("debug DialogLight", "---------onDismiss----------");
                listener.onLightSettingsSaved(lightEnabled, keepScreenOn, lightLevel);

                if (settingsChanged) {
                    listener.onDimSettingsSaved(dimEnabled, blueLightEnabled, dimLevel);
                }

                // store settings
                settings.setSystemLightAuto(lightEnabled);
                settings.setSystemLightKeep(keepScreenOn);
                settings.setSystemLightValue(lightLevel);
                settings.setSystemNightDim(dimEnabled);
                settings.setSystemNightBluelight(blueLightEnabled);
                settings.setSystemNightValue(dimLevel);
                settings.setTextPageColor(pageColor);
                settings.setTextCharColor(textColor);
            }

        });
        dialog.show();
    }

    /**
     * Inflates the layout, looks up each widget, adjusts sections by fileType, copies the loaded
     * field values into the widgets, loads saved color cells and binds listeners last. Binding
     * last keeps the initial setChecked and setProgress calls here from firing any listener.
     */
    private void initViews(Activity activity, int fileType, final LightDialogListener listener) {
        View view = View.inflate(activity, R.layout.item_dialog_light, null);
        this.setView(view);

        lightCheck = (CheckBox) view.findViewById(R.id.pop_light_chk);
        keepScreenCheck = (CheckBox) view.findViewById(R.id.pop_light_keep);
        lightSeek = (SeekBar) view.findViewById(R.id.pop_light_seek);
        lightValue = (TextView) view.findViewById(R.id.pop_light_value);

        // 2 Night Dim
        dimLayout = (LinearLayout) view.findViewById(R.id.pop_night_dim1_layout);
        dimCheck = (CheckBox) view.findViewById(R.id.pop_night_dim_chk);
        blueLightCheck = (CheckBox) view.findViewById(R.id.pop_night_bluelight_chk);
        blueLightLayout = (LinearLayout) view.findViewById(R.id.pop_night_dim2_layout);

        dimSeek = (SeekBar) view.findViewById(R.id.pop_night_dim_seek);
        dimValue = (TextView) view.findViewById(R.id.pop_night_dim_value);

        // 3 Color
        pageColorView = (TextView) view.findViewById(R.id.pop_light_color_page);
        textColorView = (TextView) view.findViewById(R.id.pop_light_color_text);
        // disable text color for file type 20
        if (fileType == 20) {
            // fade text color layout
            LinearLayout textColorLayout = (LinearLayout) view.findViewById(R.id.pop_light_color_text_layout);
            textColorLayout.setAlpha(0.3f);
            // text color label line through
            TextView textColorLabel = (TextView) view.findViewById(R.id.pop_light_color_text_label);
            textColorLabel.setPaintFlags(textColorLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textColorLabel.setAlpha(0.3f);
        }
        // hide night mode unless file type is 10, or 20 on newer Android
        if (fileType != 10 && (fileType != 20 || Build.VERSION.SDK_INT <= 20)) {
            dimLayout.setVisibility(View.GONE);
            blueLightLayout.setVisibility(View.GONE);
        }
        // color cell
        addColorButton = (ImageButton) view.findViewById(R.id.pop_light_color_add_btn);
        overflowButton = (ImageButton) view.findViewById(R.id.pop_light_color_overlow_btn);
        colorGrid = (GridView) view.findViewById(R.id.pop_light_color_grid);

        // reading light
        keepScreenCheck.setChecked(keepScreenOn);
        lightCheck.setChecked(lightEnabled);
        // progress is offset by 50
        lightSeek.setProgress(50 + this.lightLevel);
        lightValue.setText(String.valueOf(this.lightLevel) + "%");

        // dim night
        dimCheck.setChecked(dimEnabled);
        blueLightCheck.setChecked(blueLightEnabled);
        dimSeek.setProgress(this.dimLevel);
        dimValue.setText(String.valueOf(this.dimLevel) + "%");
        // invisible disabled item
        if (!dimEnabled) {
            blueLightCheck.setVisibility(View.GONE);
            dimSeek.setVisibility(View.GONE);
            dimValue.setVisibility(View.GONE);
        }
        // page & text color
        tintColorView(activity, pageColorView, pageColor);
        tintColorView(activity, textColorView, textColor);
        // color cell list
        loadColorCells(activity, colorCells);
        showIfNotEmpty(overflowButton);
        final ColorCellAdapter adapter = new ColorCellAdapter(activity, colorCells);
        colorGrid.setAdapter(adapter);

        bindListeners(activity, listener, adapter);
    }

    /**
     * Every listener captures the same activity, listener and adapter; state changes go through
     * this instance's fields, which the dismiss handler later persists.
     */
    private void bindListeners(final Activity activity, final LightDialogListener listener, final ColorCellAdapter adapter) {

        // 1.1 Reading Light Checkbox
        lightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Brightness and the dim layer are applied with the stored lightLevel, not the
                // seek bar's live position.
                lightEnabled = isChecked;
                // apply light command
                DisplayUtils.applyBrightness(activity, lightEnabled, lightLevel);
                DisplayUtils.applyDimLayer(activity, lightEnabled, lightLevel);
            }
        });

        // 1.2 Keep Screen On
        keepScreenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                keepScreenOn = isChecked;
                DisplayUtils.setKeepScreenOn(activity, keepScreenOn);
            }
        });

        // 1.3 Reading Light SeekBar
        lightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live preview runs only while the checkbox is unchecked and progress is above 0;
                // the level passed drops the offset, e.g. progress 80 applies 30.
                if (!lightEnabled && progress > 0) { // light checkbox unchecked
                    // apply light command
                    DisplayUtils.applyBrightness(activity, lightEnabled, progress - 50);
                    DisplayUtils.applyDimLayer(activity, lightEnabled, progress - 50);
                }
                lightValue.setText(String.valueOf(progress - 50) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The field takes the new level only when a touch ends, removing the 50 offset:
                // progress 30 stores -20.
                lightLevel = seekBar.getProgress() - 50;
                lightValue.setText(String.valueOf(lightLevel) + "%");
            }
        });


        // 2.1 Night mode - dim
        dimCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dimEnabled = isChecked;
                // The listener hears the change at once with the current dimLevel; saving waits
                // for dismiss, which settingsChanged now enables.
                listener.onDimSettingsChanged(dimEnabled, blueLightEnabled, dimLevel);
                if (isChecked) {
                    blueLightCheck.setVisibility(View.VISIBLE);
                    dimSeek.setVisibility(View.VISIBLE);
                    dimValue.setVisibility(View.VISIBLE);
                } else { // hidden for dim disabled
                    blueLightCheck.setVisibility(View.GONE);
                    dimSeek.setVisibility(View.GONE);
                    dimValue.setVisibility(View.GONE);
                }
                settingsChanged = true;
            }
        });

        // 2.2 Night mode - blue light
        blueLightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                blueLightEnabled = isChecked;
                listener.onDimSettingsChanged(dimEnabled, blueLightEnabled, dimLevel);
                settingsChanged = true;
            }
        });

        // 2.3 Night mode - seek bar
        dimSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live progress goes to the listener during the drag, while dimLevel keeps its old
                // value until the touch ends.
                listener.onDimSettingsChanged(dimEnabled, blueLightEnabled, progress);
                dimValue.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dimLevel = seekBar.getProgress();
                dimValue.setText(String.valueOf(dimLevel) + "%");
                settingsChanged = true;
            }
        });

        // 3.1 Color - page
        pageColorView.setOnClickListener(new PageColorClickListener(this, activity, listener));

        // 3.2 Color - text
        textColorView.setOnClickListener(new TextColorClickListener(this, activity, listener));

        // 4.1 Color Cell - add to grid
        addColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current page/text pair at the front without checking for duplicates;
                // with sixteen cells already, the seventeenth push drops the oldest from the end,
                // keeping sixteen.
                IntPair pair = new IntPair(pageColor, textColor);
                // add to list
                colorCells.addFirst(pair);
                if (colorCells.size() > 16) {
                    colorCells.removeLast();
                }
                adapter.notifyDataSetChanged();
                // Persisted immediately, unlike the other settings, which wait for dismiss.
                saveColorCells(activity, colorCells);
                showIfNotEmpty(overflowButton);
            }
        });

        // 4.2 - Color Cell - cell click
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes colorCells directly because getView draws cells in list
                // order.
                IntPair pair = colorCells.get(position);
                pageColor = pair.getFirst();
                textColor = pair.getSecond();
                // ui update
                tintColorView(activity, pageColorView, pair.getFirst());
                tintColorView(activity, textColorView, pair.getSecond());
                // trigger
                listener.onColorChanged(pair.getFirst(), pair.getSecond());
            }
        });

        // 4.3 Color Cell - cell long click
        colorGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                createCellMenu(activity, adapter, view, position).show();
                return true;
            }
        });

        // 4.4 Color Cell - overlow menu
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOverflowMenu(activity, adapter, v).show();
            }
        });

    }

    /**
     * Builds the overflow popup. The first item empties the grid and saves the empty list; the
     * second clears the stored list and reloads whatever SettingsStore returns afterwards, without
     * saving.
     */
    private PopupMenu createOverflowMenu(final Activity activity, final ColorCellAdapter adapter, View v) {
        final PopupMenu menu = new PopupMenu(activity, v);
        final Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.menu_color_overflow, menuItems);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_color_cell_menu1:
                        colorCells.clear();
                        saveColorCells(activity, colorCells);
                        adapter.notifyDataSetChanged();
                        showIfNotEmpty(overflowButton);
                        break;
                    case R.id.menu_color_cell_menu2:
                        SettingsStore settings = new SettingsStore(activity);
                        settings.clearPageTextColorList();
                        colorCells.clear();
                        loadColorCells(activity, colorCells);
                        adapter.notifyDataSetChanged();
                        showIfNotEmpty(overflowButton);
                        break;
                }
                // Every click is reported as handled, including ids not matched above.
                return true;
            }
        });
        return menu;
    }

    /**
     * The cell's position is captured when the menu opens; any item in this menu removes that cell
     * and saves the list.
     */
    private PopupMenu createCellMenu(final Activity activity, final ColorCellAdapter adapter, View v, final int position) {
        final PopupMenu menu = new PopupMenu(activity, v);
        final Menu menuItems = menu.getMenu();
        menu.getMenuInflater().inflate(R.menu.menu_color_cell, menuItems);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                colorCells.remove(position);
                saveColorCells(activity, colorCells);
                adapter.notifyDataSetChanged();
                showIfNotEmpty(overflowButton);
                return true;
            }
        });
        return menu;

    }

    /**
     * Utils ============
     */
    final void tintColorView(Activity activity, View view, int tintColor) {
        // Also called by the picker listeners. The border is drawn by painting the swatch's
        // parent, so the swatch must sit inside a parent View.
        view.setBackgroundColor(tintColor);
        // dynamic boundary color for same-themed background
        updateColorBorder(activity, (View) view.getParent(), tintColor);
    }

    /**
     * The reference color is white in night mode and #333333 otherwise. If ColorUtils.calculateContrast of the
     * reference and the tint is below 1.5, the parent gets the theme border color; otherwise it
     * becomes transparent.
     */
    private void updateColorBorder(Activity activity, View parent, int tintColor) {
        // change border color if low contrast with parent background
        int borderColor = FileUtils.getThemeAttrData(activity, R.attr.cell_box_line_color);
        // Example in day mode: tint #222222 has a contrast of about 1.26 against #333333, so the
        // parent gets borderColor, while black gives about 1.66, so it turns transparent. In night
        // mode a white tint gives contrast 1, the minimum.
        int curColor;
        if (nightMode) {
            curColor = Color.WHITE;
            if (ColorUtils.calculateContrast(curColor, tintColor) < 1.5) {
                parent.setBackgroundColor(borderColor);
            } else {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            curColor = Color.parseColor("#333333");
            if (ColorUtils.calculateContrast(curColor, tintColor) < 1.5) {
                parent.setBackgroundColor(borderColor);
            } else {
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Color cells
     **/
    class ColorCellAdapter extends BaseAdapter {
        /**
         * Shares the dialog's colorCells list, so edits made through the dialog show after
         * notifyDataSetChanged.
         */
        final Activity activity;
        final List<IntPair> colors;

        public ColorCellAdapter(Activity activity, List<IntPair> colors) {
            this.activity = activity;
            this.colors = colors;
        }

        @Override
        public int getCount() {
            return colors.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the item click handler reads the pair from colorCells
            // by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // getContext() is the enclosing builder's context, reached through the outer
                // ReadingLightDialog.
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // get custom view
                view = inflater.inflate(R.layout.item_light_row_color_cell, null);
            }

            // get color data
            final IntPair pair = colors.get(position);
            // drawing with border
            if (pair != null) {
                // get pageColor & textColor
                TextView pageView = (TextView) view.findViewById(R.id.light_item_color_page);
                TextView textView = (TextView) view.findViewById(R.id.light_item_color_text);
                ((View) pageView.getParent()).setBackgroundColor(Color.TRANSPARENT);
                ((View) textView.getParent()).setBackgroundColor(Color.TRANSPARENT);
                tintCell(activity, pageView, pair.getFirst());
                tintCell(activity, textView, pair.getSecond());
            }
            return view;
        }
    }

    private void showIfNotEmpty(View view) {
        // The overflow button is shown only when there is at least one cell to clear.
        if (colorCells.size() > 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    // JSON to Color Cells
    private void loadColorCells(Activity activity, List<IntPair> colors) {
        // Parses the stored JSON array of pageColor/textColor objects and appends pairs in stored
        // order. A JSONException stops parsing and keeps any pairs already appended, so an
        // unparsable string yields no cells.
        final SettingsStore settings = new SettingsStore(activity);
        String vals = settings.getPageTextColorList();
        try {
            final JSONArray vals_json = new JSONArray(vals);
            for (int i = 0; i < vals_json.length(); i++) {
                JSONObject val_json = vals_json.getJSONObject(i);
                int pageColor = val_json.getInt("pageColor");
                int textColor = val_json.getInt("textColor");
                colors.add(new IntPair(pageColor, textColor));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a three-entry list in the same JSON shape that loadColorCells reads and
     * saveColorCells writes.
     */
    public static String defaultColorsJson() {
        try {
            JSONArray vals_json = new JSONArray();
            JSONObject val_json1 = new JSONObject();
            JSONObject val_json2 = new JSONObject();
            JSONObject val_json3 = new JSONObject();
            val_json1.put("pageColor", -13619152);
            val_json1.put("textColor", -3092272);
            val_json2.put("pageColor", Color.WHITE);
            val_json2.put("textColor", Color.BLACK);
            val_json3.put("pageColor", -1842471);
            val_json3.put("textColor", Color.BLACK);
            vals_json.put(val_json1);
            vals_json.put(val_json2);
            vals_json.put(val_json3);
            return vals_json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Color Cells to JSON
    private void saveColorCells(Activity activity, List<IntPair> colors) {
        // ColorCells to JSON
        try {
            // Writes pairs in list order, newest first, so reloading restores the same order.
            JSONArray vals_json = new JSONArray();
            for (int i = 0; i < colors.size(); i++) {
                final IntPair pair = colors.get(i);
                JSONObject val_json = new JSONObject();
                val_json.put("pageColor", pair.getFirst());
                val_json.put("textColor", pair.getSecond());
                vals_json.put(val_json);
            }
            final String vals = vals_json.toString();
            final SettingsStore settings = new SettingsStore(activity);
            settings.setPageTextColorList(vals);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid-cell counterpart of tintColorView using updateCellBorder, which sets a border on low
     * contrast but otherwise leaves the parent as it is.
     */
    private void tintCell(Activity activity, View view, int tintColor) {
        view.setBackgroundColor(tintColor);
        // dynamic boundary color for same-themed background
        updateCellBorder(activity, (View) view.getParent(), tintColor);
    }

    private void updateCellBorder(Activity activity, View parent, int tintColor) {
        // change border color if low contrast with parent background
        int borderColor = FileUtils.getThemeAttrData(activity, R.attr.cell_box_line_color);
        int curColor;
        if (nightMode) {
            curColor = Color.WHITE;
            if (ColorUtils.calculateContrast(curColor, tintColor) < 1.5) {
                parent.setBackgroundColor(borderColor);
            }
        } else {
            curColor = Color.parseColor("#333333");
            if (ColorUtils.calculateContrast(curColor, tintColor) < 1.5) {
                parent.setBackgroundColor(borderColor);
            }
        }
    }

}
