/*
 * A settings row that shows eight gesture buttons and opens FunctionActivity for whichever one is
 * tapped, passing the gesture's name in the GESTURE extra. The constructor sets the layout, and
 * onBindView finds the buttons in each bound view, tints the four direction buttons and the click
 * button black, and attaches the one shared listener to all eight.
 */
package com.bradaza.flow20.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.bradaza.flow20.R;

public class FlowPreference extends Preference {

    /**
     * Maps the tapped button's ID to UP, DOWN, LEFT, RIGHT, CLICK, DOUBLE, TRIPLE or LONG; an ID
     * not listed starts FunctionActivity with no GESTURE extra.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), FunctionActivity.class);
            switch (view.getId()) {
                case R.id.item_flow_up:
                    intent.putExtra("GESTURE", "UP");
                    break;
                case R.id.item_flow_down:
                    intent.putExtra("GESTURE", "DOWN");
                    break;
                case R.id.item_flow_left:
                    intent.putExtra("GESTURE", "LEFT");
                    break;
                case R.id.item_flow_right:
                    intent.putExtra("GESTURE", "RIGHT");
                    break;
                case R.id.item_flow_click:
                    intent.putExtra("GESTURE", "CLICK");
                    break;
                case R.id.item_flow_double:
                    intent.putExtra("GESTURE", "DOUBLE");
                    break;
                case R.id.item_flow_triple:
                    intent.putExtra("GESTURE", "TRIPLE");
                    break;
                case R.id.item_flow_long:
                    intent.putExtra("GESTURE", "LONG");
                    break;
                    default:
            }

            getContext().startActivity(intent);
        }
    };

    /**
     * Two-argument form used when the preference is inflated from XML; passes a default style
     * attribute of 0.
     */
    public FlowPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.flow_preference_action);
    }

    @Override
    protected void onBindView(View view) {
        // Runs whenever the row's view is bound, so the tint and listeners are applied again to
        // each new or reused view.
        super.onBindView(view);

        ImageButton up = (ImageButton) view.findViewById(R.id.item_flow_up);
        ImageButton down = (ImageButton) view.findViewById(R.id.item_flow_down);
        ImageButton left = (ImageButton) view.findViewById(R.id.item_flow_left);
        ImageButton right = (ImageButton) view.findViewById(R.id.item_flow_right);
        ImageButton click = (ImageButton) view.findViewById(R.id.item_flow_click);
        ImageButton twoFinger = (ImageButton) view.findViewById(R.id.item_flow_double);
        ImageButton threeFinger = (ImageButton) view.findViewById(R.id.item_flow_triple);
        ImageButton longClick = (ImageButton) view.findViewById(R.id.item_flow_long);

        // Only these five get a black filter; the two-finger, three-finger and long-press buttons
        // are left untinted here.
        up.setColorFilter(Color.BLACK);
        left.setColorFilter(Color.BLACK);
        down.setColorFilter(Color.BLACK);
        right.setColorFilter(Color.BLACK);
        click.setColorFilter(Color.BLACK);

        up.setOnClickListener(clickListener);
        left.setOnClickListener(clickListener);
        down.setOnClickListener(clickListener);
        right.setOnClickListener(clickListener);
        click.setOnClickListener(clickListener);
        twoFinger.setOnClickListener(clickListener);
        threeFinger.setOnClickListener(clickListener);
        longClick.setOnClickListener(clickListener);
    }
}
