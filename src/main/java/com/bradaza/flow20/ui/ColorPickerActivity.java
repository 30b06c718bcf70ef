/*
 * Lets the user pick a colour or a picture for one of two targets chosen by the TYPE extra: 0
 * writes the background settings and 1 the pattern settings, both in the FlowOpinion preferences
 * file that AppPicker and EyePicker also open. onCreate links the saturation, value and opacity
 * bars to the ColorPicker and shows the stored colour as the old centre colour. onClick handles
 * the twelve preset swatches and the OK, cancel and choose-picture buttons. OK stores the picked
 * colour and clears the picture flag; a picture returned through onActivityResult is copied into
 * the app's files directory and sets that flag instead.
 */
package com.bradaza.flow20.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.PictureUtils;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

/**
 * Activity for colour choosing.
 *
 * @attr colorPicker Main part for colour choosing.
 * @attr type Mode of this activity, 0 is for background, 1 for pattern.
 * @attr prefs SharedPreferences for savings of things.
 */
public class ColorPickerActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the TYPE extra, defaulting to 0; any value other than 0 or 1 makes OK
     * and a returned picture save nothing, though both still finish the activity.
     */
    private int type;
    private ColorPicker colorPicker;
    private SharedPreferences prefs;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data Intent skips everything, so the activity stays open and nothing is saved.
        if (data != null) {
            // 235 is the request code passed by the cp_choose branch of onClick.
            if (235 == requestCode) {
                Uri selectedImg = data.getData();
                switch (type) {
                    case 0:
                        // The flag is set to true here and to false in the OK branch, so it tells
                        // which of the two, picture or colour, was saved last.
                        prefs.edit().putBoolean(
                                "Flow_Personal_Pic", true).apply();
                        // The chosen image is loaded through PictureUtils and written under the
                        // fixed name Background.picture in the directory from getFilesDir().
                        PictureUtils.saveImage(
                                PictureUtils.loadImage(this, selectedImg),
                                this.getFilesDir().getPath() + "/Background.picture");
                        break;
                    case 1:
                        prefs.edit().putBoolean(
                                "Flow_Personal_Pattern_Pic", true).apply();
                        PictureUtils.saveImage(
                                PictureUtils.loadImage(this, selectedImg),
                                this.getFilesDir().getPath() + "/Pattern.picture");
                        break;
                    default:
                        break;
                }
                // Reached for every type, including ones that saved nothing.
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Listener for buttons in this activity.
     *
     * @param v Target view.
     */
    public void onClick(View v) {
        // color1 to color12 only move the picker to a preset and keep the activity open; nothing
        // is stored until cp_ok.
        switch (v.getId()) {
            //Set picked colour to an indicated colour.
            case R.id.color1:
                colorPicker.setColor(getResources().getColor(R.color.material_white));
                break;
            case R.id.color2:
                colorPicker.setColor(getResources().getColor(R.color.material_black));
                break;
            case R.id.color3:
                colorPicker.setColor(getResources().getColor(R.color.material_deep_grey));
                break;
            case R.id.color4:
                colorPicker.setColor(getResources().getColor(R.color.material_red));
                break;
            case R.id.color5:
                colorPicker.setColor(getResources().getColor(R.color.material_pink));
                break;
            case R.id.color6:
                colorPicker.setColor(getResources().getColor(R.color.material_purple));
                break;
            case R.id.color7:
                colorPicker.setColor(getResources().getColor(R.color.material_blue));
                break;
            case R.id.color8:
                colorPicker.setColor(getResources().getColor(R.color.material_teal));
                break;
            case R.id.color9:
                colorPicker.setColor(getResources().getColor(R.color.material_green));
                break;
            case R.id.color10:
                colorPicker.setColor(getResources().getColor(R.color.material_yellow));
                break;
            case R.id.color11:
                colorPicker.setColor(getResources().getColor(R.color.material_orange));
                break;
            case R.id.color12:
                colorPicker.setColor(getResources().getColor(R.color.material_brown));
                break;

            //Save or cancel the current state.
            case R.id.cp_ok:
                // Each branch writes to the same key that onCreate reads, so the colour saved here
                // is shown as the old centre colour next time.
                switch (type) {
                    case 0:
                        prefs.edit().putBoolean(
                                "Flow_Personal_Pic", false).apply();
                        prefs.edit().putInt(
                                "Flow_Color_Personal_Color",
                                colorPicker.getColor()).apply();
                        break;
                    case 1:
                        prefs.edit().putBoolean(
                                "Flow_Personal_Pattern_Pic", false).apply();
                        prefs.edit().putInt(
                                "Flow_Pattern_Color",
                                colorPicker.getColor()).apply();
                        break;
                    default:
                        break;
                }
                finish();
                break;
            case R.id.cp_cancel:
                finish();
                break;
            case R.id.cp_choose:
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(i, 235);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, so this call must stay
        // ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_color_picker);

        //Get intent extra for type
        Intent i = getIntent();
        type = i.getIntExtra("TYPE", 0);

        //Init SharedPreferences
        prefs = getSharedPreferences("FlowOpinion", MODE_PRIVATE);

        //Load bars
        colorPicker = (ColorPicker) findViewById(R.id.picker);
        SaturationBar saturationBar = (SaturationBar) findViewById(R.id.sbar);
        ValueBar valueBar = (ValueBar) findViewById(R.id.vbar);
        OpacityBar opacityBar = (OpacityBar) findViewById(R.id.opacitybar);

        //Take control of colour picker bars.
        colorPicker.addValueBar(valueBar);
        // Each bar is attached to the picker so that changes on the bars act on the colour that
        // cp_ok reads with getColor().
        colorPicker.addSaturationBar(saturationBar);
        colorPicker.addOpacityBar(opacityBar);

        //Load old colours
        switch (type) {
            // The fallbacks, purple for background and white for pattern, are what the old centre
            // shows before anything has been saved.
            case 0:
                colorPicker.setOldCenterColor(
                        prefs.getInt("Flow_Color_Personal_Color",
                                getResources().getColor(R.color.material_purple)));
                break;
            case 1:
                colorPicker.setOldCenterColor(
                        prefs.getInt("Flow_Pattern_Color",
                                getResources().getColor(R.color.material_white)));
                break;
            default:
                break;
        }
    }
}
