/*
 * Lets the user pick an app-provided shortcut for a gesture, in two steps. A system activity
 * chooser lists the activities that handle ACTION_CREATE_SHORTCUT, and the chosen one is then
 * launched to build the shortcut. The returned shortcut intent is stored as a URI string under
 * "Shortcut_" plus the gesture in the "FlowOpinion" preferences, and the activity closes.
 */
package com.bradaza.flow20.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bradaza.flow20.R;

import java.util.ArrayList;

public class ShortcutPicker extends android.support.v7.app.AppCompatActivity {

    SharedPreferences prefs;
    String gesture;

        private void saveShortcut(Intent data){
            Intent selectedShortcut = data
                    .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // For example gesture "LEFT" writes "Shortcut_LEFT"; toUri(0) gives a string that
            // Intent.parseUri can turn back into the intent.
            prefs.edit().putString("Shortcut_"+gesture, selectedShortcut.toUri(0)).apply();
        }
       
		private void pickShortcut() {
			Bundle bundle = new Bundle();
			ArrayList<Intent.ShortcutIconResource> shortcutIconResources = new ArrayList<>();
			shortcutIconResources.add(Intent.ShortcutIconResource.fromContext(
					this, R.mipmap.ic_launcher_c));
			bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					shortcutIconResources);
			Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(
					Intent.ACTION_CREATE_SHORTCUT));
			pickIntent.putExtra(Intent.EXTRA_TITLE, "Choose Shortcut");
			pickIntent.putExtras(bundle);
			// Request code 123 marks the first step in onActivityResult; 233 marks the second.
			startActivityForResult(pickIntent, 123);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
            // Cancelling either step closes the activity without saving.
            if(resultCode==RESULT_CANCELED){finish();return;}
			switch (requestCode) {
				case 123:
					if (data != null) {
						// The chooser returns the picked component as an intent, which is launched
						// so that app creates the shortcut.
						startActivityForResult(data, 233);
					}
					break;
				case 233:
					saveShortcut(data);
					finish();
					break;
                default:
                    break;
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			prefs=getSharedPreferences("FlowOpinion", MODE_PRIVATE);
            // Read before picking, since saveShortcut builds its key from it.
            gesture=getIntent().getStringExtra("GESTURE");
			pickShortcut();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}
}
