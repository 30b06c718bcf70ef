/*
 * Shows 257 drawable patterns in a grid and stores the index the user settles on under
 * Flow_Eye_Pattern in the FlowOpinion preferences. The activity and its inner adapter share
 * selectedPosition and selectedIcon: onCreate loads the saved index (10 if none), getView tints
 * the icon at that index with the accent colour and keeps a reference to it, and a tap fades the
 * old icon out of the accent tint and the new one into it before rebuilding the grid. The ok
 * button writes the index and finishes, unless ep_choose was pressed after the last tap.
 */
package com.bradaza.flow20.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.ColorMode;

import java.util.ArrayList;

public class EyePicker extends AppCompatActivity {
    /**
     * Grid adapter that builds all 257 icons up front and tints each cell from the activity's
     * selection state and ColorMode.modes.
     */
    public class EyeAdapter extends BaseAdapter{
        private Context context;
        private ArrayList<VectorDrawableCompat> images;
        private LayoutInflater inflater;
        private int iconSize;

        public EyeAdapter(Context c) {
            context = c;
            // 56 dp converted to pixels for the current display, e.g. 112 px at a density of 2.0;
            // used as both width and height of each cell.
            iconSize = (int) TypedValue.
                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
            inflater = LayoutInflater.from(context);
            loadImages();
        }

        public void loadImages() {
            images = new ArrayList<>();
            // Indexes 0 to 256 are looked up by the resource names center_0 to center_256, so each
            // grid position matches the number in its name.
            for (int j =0; j < 257; j++) {
                images.add(VectorDrawableCompat.create(context.getResources(),
                        context.getResources().getIdentifier("center_" + j, "drawable", "com.bradaza.flow20"), context.getTheme()));
            }
        }

        public int getCount() {
            return images.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // Only a new cell is inflated and sized; a recycled view keeps the size it was given.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_item, null);
                view.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.iconEye);
            imageView.setImageDrawable(images.get(i));

            //A recycled view that no longer shows the selected position is not the selected icon
            if (selectedIcon != null && i != selectedPosition) {
                if (selectedIcon.equals(imageView)) {
                    selectedIcon = null;
                }
            }

            // The selected cell gets the accent tint whatever its ColorMode entry, and becomes the
            // icon that the next tap fades away from.
            if (selectedPosition == i) {
                imageView.setColorFilter(context.getResources().getColor(R.color.colorAccent));
                selectedIcon = imageView;
            }
            else {
                // Unselected cells take their tint from ColorMode.modes at the same index: 0 gives
                // a black filter, 1 removes the filter.
                if (ColorMode.modes[i] == 0) {
                    imageView.setColorFilter(Color.BLACK);
                }
                else if (ColorMode.modes[i] == 1) {
                    imageView.clearColorFilter();
                }
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return view;
        }
    }

    private GridView gridView;
    private EyeAdapter adapter;
    private ImageView selectedIcon;
    private SharedPreferences prefs;
    /**
     * Set by ep_choose and reset by every grid tap; while true, ep_ok finishes without saving.
     */
    private boolean chosen;
    private int selectedPosition;

    //选择点击事件
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ep_choose:
                chosen = true;
                break;
            case R.id.ep_cancel:
                finish();
                break;
                //将选中的图案位置写入Flow_Eye_Pattern中
            case R.id.ep_ok:
                if (!chosen) {
                    prefs.edit().putInt("Flow_Eye_Pattern", selectedPosition).apply();
                }
                finish();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_picker);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new EyeAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A fresh tap cancels an earlier ep_choose, so ep_ok will save this position.
                chosen = false;
                selectedPosition = i;

                if (ColorMode.modes[i] == 0) {
                    // The previous icon is faded back only when it is a different view; tapping
                    // the selected cell again animates just that cell.
                    if (selectedIcon != null && !selectedIcon.equals(view.findViewById(R.id.iconEye))) {
                        // The ColorFilter property makes the animator call setColorFilter on the
                        // ImageView with colours blended by ArgbEvaluator over 300 ms, here from
                        // the accent back to black.
                        ObjectAnimator backgroundColorAnimator
                                = ObjectAnimator.ofObject(selectedIcon,
                                "ColorFilter",
                                new ArgbEvaluator(), getResources().getColor(R.color.colorAccent), Color.BLACK);
                        backgroundColorAnimator.setDuration(300).start();
                    }
                    ObjectAnimator backgroundColorAnimator
                            = ObjectAnimator.ofObject((ImageView) view.findViewById(R.id.iconEye),
                            "ColorFilter",
                            new ArgbEvaluator(), Color.BLACK, getResources().getColor(R.color.colorAccent));
                    backgroundColorAnimator.setDuration(300).start();
                    // The rebuild waits the same 300 ms as the animations, then getView sets the
                    // final tints from selectedPosition.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 300);
                }
                else if (ColorMode.modes[i] == 1) {
                    // Same sequence for mode 1 cells, whose resting state has no tint, so the
                    // fades use transparent instead of black.
                    if (selectedIcon != null && !selectedIcon.equals(view.findViewById(R.id.iconEye))) {
                        ObjectAnimator backgroundColorAnimator
                                = ObjectAnimator.ofObject(selectedIcon,
                                "ColorFilter",
                                new ArgbEvaluator(), getResources().getColor(R.color.colorAccent), Color.TRANSPARENT);
                        backgroundColorAnimator.setDuration(300).start();
                    }
                    ObjectAnimator backgroundColorAnimator
                            = ObjectAnimator.ofObject((ImageView) view.findViewById(R.id.iconEye),
                            "ColorFilter",
                            new ArgbEvaluator(), Color.TRANSPARENT, getResources().getColor(R.color.colorAccent));
                    backgroundColorAnimator.setDuration(300).start();
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 300);
                }
            }
        });
        prefs = getSharedPreferences("FlowOpinion", MODE_PRIVATE);
        // Read after the adapter is set; the grid builds its cells during layout, after onCreate
        // returns, so getView already sees this value.
        selectedPosition = prefs.getInt("Flow_Eye_Pattern", 10);
    }
}
