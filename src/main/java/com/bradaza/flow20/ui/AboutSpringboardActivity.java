package com.bradaza.flow20.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opens an external page according to the type and finishes.
 *
 * @attr type There may be three types of this activity
 */
public class AboutSpringboardActivity extends AppCompatActivity {
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get intent extra for the type
        Intent i = getIntent();
        // A missing extra is treated as type 1, the shop page.
        type = i.getIntExtra("TYPE", 1);

        Intent springboard;
        // Types other than 1, 2 or 3 open nothing and do not finish, leaving an empty activity on
        // screen.
        if (type == 1) {
            //go to the shop.
            Uri uri = Uri.parse("http://shop.example/item.html?itemID=1000000000");
            springboard = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity throws if no app can handle ACTION_VIEW for the URI.
            startActivity(springboard);
            finish();
        } else if (type == 2) {
            //show the picture
            Uri uri = Uri.parse("http://cdn.example/2016/08/03/qrcode.jpg");
            springboard = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(springboard);
            finish();
        } else if (type == 3) {
            //go to the website
            Uri uri = Uri.parse("http://www.studio.example");
            springboard = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(springboard);
            finish();
        }
    }
}
