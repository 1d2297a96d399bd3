// Stand-in for the one-click login SDK's login page: login button (c), agreement box (p), and n() to hide its loading view.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class GenLoginAuthActivity extends Activity {
    public View c;
    public View p;
    public View loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        this.c = new Button(this);
        this.p = new CheckBox(this);
        this.loading = new ProgressBar(this);
        this.loading.setVisibility(View.GONE);
        // A press shows the loading view and locks both buttons until the page is told the request is done.
        this.c.setOnClickListener(v -> {
            this.loading.setVisibility(View.VISIBLE);
            this.c.setClickable(false);
            this.p.setClickable(false);
        });
        layout.addView(this.c);
        layout.addView(this.p);
        layout.addView(this.loading);
        setContentView(layout);
    }

    public void n() {
        this.loading.setVisibility(View.GONE);
    }
}
