/*
 * Tests the Menu activity behind the launcher entry and the Settings screen it opens. Menu,
 * Settings and CarActivity share the default SharedPreferences returned by prefs(), which
 * CarActivityTest also uses. Settings writes the music and speed values there, Menu follows music
 * for its looping player, and CarActivity reads speed. Button clicks are checked through the
 * intent of the activity started next, not by running that activity.
 */
package com.ellaro.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The launcher's Menu, its music, its three buttons and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void registerMedia() {
        // As in CarActivityTest, this lets the menu's player be prepared and started under
        // ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The README's start command: the launcher entry opens the menu. */
    @Test
    public void launcherStartsMenuWithItsThreeButtons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, and its class must be Menu.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(Menu.class, launcher);
        // setup() runs create, start, resume and visible, so isShown() below can be true.
        Menu menu = Robolectric.buildActivity(Menu.class, launch).setup().get();
        for (int id : new int[] {R.id.iNewGame, R.id.iSetting, R.id.iExit}) {
            ImageButton button = menu.findViewById(id);
            assertTrue(button.isShown());
            assertNotNull(button.getDrawable());
        }
        System.out.println("Started " + launcher.getName() + " from the launcher entry: "
                + "New Game, Settings and Exit shown");
    }

    @Test
    public void menuMusicLoopsAndFollowsPauseAndResume() {
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = controller.get();
        // Music is on by default: the player loops, plays after setup, and follows the activity's
        // pause and resume.
        assertTrue(menu.menuMusic.isLooping());
        assertEquals(State.STARTED, shadowOf(menu.menuMusic).getState());
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(menu.menuMusic).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(menu.menuMusic).getState());
    }

    @Test
    public void menuMusicStaysSilentWhenOff() {
        // Written before the menu starts, so not even a pause followed by a resume starts the
        // player.
        prefs().edit().putBoolean("music", false).commit();
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        controller.pause().resume();
        assertFalse(controller.get().menuMusic.isPlaying());
    }

    @Test
    public void newGameOpensTheGameOverTheMenu() {
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        // New Game starts CarActivity and leaves the menu running beneath it.
        menu.findViewById(R.id.iNewGame).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(CarActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void exitClosesTheMenu() {
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = controller.get();
        menu.findViewById(R.id.iExit).performClick();
        assertTrue(menu.isFinishing());
        // Exit only finishes the menu; destroying the activity then releases the player, which
        // puts it in the END state.
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(menu.menuMusic).getState());
    }

    @Test
    public void settingsSavesChangesThatTheMenuAndGameRead() {
        ActivityController<Menu> menuController = Robolectric.buildActivity(Menu.class).setup();
        Menu menu = menuController.get();
        menu.findViewById(R.id.iSetting).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        // Paused as a device would pause it when Settings comes to the front, so the resume below
        // shows whether the new music setting is honoured.
        menuController.pause();

        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        CheckBoxPreference music = (CheckBoxPreference) settings.findPreference("music");
        EditTextPreference speed = (EditTextPreference) settings.findPreference("speed");
        assertTrue(music.isChecked());

        ListView list = settings.getListView();
        // Each preference's order is used as its list position. Clicking the checkbox turns music
        // off, and clicking speed opens its text dialog, which is the latest dialog shown.
        list.performItemClick(null, music.getOrder(), 0);
        list.performItemClick(null, speed.getOrder(), 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        speed.getEditText().setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click; after that, both values are
        // read back through prefs().
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs().getBoolean("music", true));
        assertEquals("2", prefs().getString("speed", "0"));
        menuController.resume();
        assertEquals(State.PAUSED, shadowOf(menu.menuMusic).getState());
        // A game created now reads speed "2" and runs at 5, matching CarActivityTest.
        assertEquals(5, Robolectric.buildActivity(CarActivity.class).create().get().speed);
    }
}
