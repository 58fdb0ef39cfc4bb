package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testbeacon);

        ImageView beaconImage = (ImageView) findViewById(R.id.beacon1);

        // Fades the image in from 30% to full opacity over 500 ms, repeating while the screen is open.
        AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(500);
        // After the run, the image goes back to its own opacity.
        anim.setFillAfter(false);
        
        beaconImage.startAnimation(anim);
    }
}
