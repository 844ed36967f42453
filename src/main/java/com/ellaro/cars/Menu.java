/*
 * Start screen with three image buttons: one launches the game activity, one opens Settings and
 * one closes the menu. Looping menu music follows the music preference, which is checked again on
 * each pause and resume so changes made in Settings apply on return.
 */
package com.ellaro.cars;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

// This is the Menu Class of the Car Game

public class Menu extends Activity implements OnClickListener {
    ImageButton newGameButton, settingButton, exitButton;
    MediaPlayer menuMusic;

    // Handling the click event of the button no matter which one is click
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iNewGame:
            // The menu stays below the game, so control returns here when the game finishes.
            startActivity(new Intent(this, CarActivity.class));
            break;
        case R.id.iSetting:
            startActivity(new Intent(this, Settings.class));
            break;
        case R.id.iExit:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        // Created whatever the preference says, so onResume can start it later and onDestroy can
        // release it.
        menuMusic = MediaPlayer.create(this, R.raw.startsong);
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        if (sp.getBoolean("music", true)) {
            menuMusic.setLooping(true);
            menuMusic.start();
        }

        // Initializing the buttons
        newGameButton = findViewById(R.id.iNewGame);
        settingButton = findViewById(R.id.iSetting);
        exitButton = findViewById(R.id.iExit);

        // Setting the click listener
        newGameButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        // Pauses only if the preference is on now; if music is turned on in Settings, onResume
        // starts it on return.
        if (sp.getBoolean("music", true)) {
            menuMusic.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        if (sp.getBoolean("music", true)) {
            // Also loops music that was turned on in Settings after onCreate.
            menuMusic.setLooping(true);
            menuMusic.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        menuMusic.release();
    }
}
