/*
 * Sends the page's sound commands into the web view's client through TestServer.command, idles the
 * main looper so the work they post runs, and checks the Robolectric media players the app
 * creates. setUp writes two files into the download directory, gives every player one second of
 * sound, records each new player's shadow in creation order, starts the activity with window focus
 * and resets the sound policy. Because players is cleared after that reset, last() and the size
 * counts in each test see only the players that test's own commands made. The tests follow player
 * states across commands and across activity pause, resume and destroy.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The page's sound commands through the web view's policy, and sound with the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Filled by the create listener in creation order; the counts below expect each sound that
     * actually starts to add one entry and each muted play to add none.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<ShellAppClientActivity> controller;
    private RalnevanWebView webView;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        TestServer.start(); // before DownloadUtil, whose list URLs take the endpoint when loaded
        downloads = DownloadUtil.getDownloadDirectory(RuntimeEnvironment.getApplication());
        downloads.mkdirs();
        for (String name : new String[] {"se_ok.mp3", "voice_01.m4a"}) {
            try (FileOutputStream out = new FileOutputStream(new File(downloads, name))) {
                // Sixteen zero bytes are enough, because the players' timing comes from the media
                // info provider set below and not from the files.
                out.write(new byte[16]);
            }
        }
        // Downloaded voices are played from a file descriptor, so every source gets 1 s of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = TestServer.startApp(null).windowFocusChanged(true);
        webView = TestServer.webView(controller.get());
        send("RESET?flag=1"); // back to default flags and volumes; the policy keeps the same SACSound
        // Drops any players the RESET made, so they do not count in the tests.
        players.clear();
    }

    /**
     * Idling runs whatever the command posted to the main looper, so its effect can be asserted
     * right after.
     */
    private void send(String command) {
        TestServer.command(webView, command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if no player has been created yet.
     */
    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }

    @Test
    public void musicCommandsAndLifecycle() throws Exception {
        send("MUSIC_PLAY?musicId=bgm_main&duration=0&loop=true");
        ShadowMediaPlayer music = last();
        // Music is expected from a raw resource URI built from this resource id, while sound
        // effects come from the downloaded files.
        int raw = RuntimeEnvironment.getApplication().getResources().getIdentifier("bgm_main", "raw", "jp.co.zenvanex.gbf");
        assertEquals(DataSource.toDataSource("android.resource://jp.co.zenvanex.gbf/" + raw), music.getDataSource());
        assertEquals(STARTED, music.getState());
        send("MUSIC_PAUSE?duration=0");
        assertEquals(PAUSED, music.getState());
        controller.pause();
        send("MUSIC_RESUME?duration=0");
        // The resume sent while the activity was paused is not applied, and coming back does not
        // restart music the page had paused.
        controller.resume().windowFocusChanged(true);
        assertEquals(PAUSED, music.getState());
        send("MUSIC_RESUME?duration=0");
        assertEquals(STARTED, music.getState());
        // Music the page left playing is paused with the activity and starts again on resume with
        // window focus.
        controller.pause();
        assertEquals(PAUSED, music.getState());
        controller.resume().windowFocusChanged(true);
        assertEquals(STARTED, music.getState());
        send("MUSIC_STOP?duration=0.5");
        // The stop with a 0.5 duration does not end the player at once; after a second of looper
        // time it has ended.
        assertEquals(STARTED, music.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(END, music.getState());

        // RESET, exit and onDestroy each end the music.
        send("MUSIC_PLAY?musicId=bgm_main&duration=0&loop=true");
        send("RESET?flag=1");
        assertEquals(END, last().getState());
        send("MUSIC_PLAY?musicId=bgm_main&duration=0&loop=true");
        controller.get().applicationFinish();
        assertEquals(END, last().getState());
        send("MUSIC_PLAY?musicId=bgm_main&duration=0&loop=true");
        // The lifecycle is walked in Android's order, so the destroy is reached the way a device
        // would reach it.
        controller.pause().stop().destroy();
        assertEquals(END, last().getState());
    }

    @Test
    public void soundEffectsWithMuteAndVolume() {
        send("SET_SOUND_SE_VOLUME?volume=0.5");
        send("SOUNDEFFECT_PLAY?soundId=se_ok.mp3");
        ShadowMediaPlayer se = last();
        assertEquals(DataSource.toDataSource(new File(downloads, "se_ok.mp3").getPath()), se.getDataSource());
        assertEquals(STARTED, se.getState());
        // The effects volume set before the play is applied to the player.
        assertEquals(0.5f, se.getLeftVolume(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each player's sound lasts one second, so two seconds of looper time is enough for the
        // effect to end.
        assertEquals(END, se.getState());

        // Only "1" and "0" change a flag; muting all or sound effects starts no effect.
        send("SET_SOUND_SE_MUTE?flag=1");
        // The value "true" leaves the effects muted, so neither play below adds a player: the
        // count stays at the first effect's one until both mutes are off.
        send("SET_SOUND_SE_MUTE?flag=true");
        send("SOUNDEFFECT_PLAY?soundId=se_ok");
        send("SET_SOUND_SE_MUTE?flag=0");
        send("SET_SOUND_MUTE?flag=1");
        send("SOUNDEFFECT_PLAY?soundId=se_ok");
        assertEquals(1, players.size());
        send("SET_SOUND_MUTE?flag=0");
        send("SOUNDEFFECT_PLAY?soundId=se_ok");
        assertEquals(2, players.size());

        // Music keeps playing silenced while muted, at its volume once unmuted.
        send("MUSIC_PLAY?musicId=bgm_main&duration=0&loop=false");
        send("SET_SOUND_MUSIC_VOLUME?volume=0.4");
        send("SET_SOUND_MUSIC_MUTE?flag=1");
        // Muting sets the music volume to zero without pausing or stopping the player.
        assertEquals(0f, last().getLeftVolume(), 0f);
        assertEquals(STARTED, last().getState());
        send("SET_SOUND_MUSIC_MUTE?flag=0");
        assertEquals(0.4f, last().getLeftVolume(), 0f);

        // A header button press asks the page for its button sound.
        ImageButton button = TestServer.find(controller.get().getWindow().getDecorView(), ImageButton.class);
        // A lone ACTION_UP at (1, 1) is enough to count as the header button press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("javascript:window.Game.shellAppSound.playButtonSE();", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void voiceCommandsAndCompletionEvent() {
        send("VOICE_LOAD?voiceId=voice_01");
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=false");
        ShadowMediaPlayer voice = last();
        assertEquals(STARTED, voice.getState());
        send("VOICE_PAUSE");
        assertEquals(PAUSED, voice.getState());
        send("VOICE_RESUME");
        assertEquals(STARTED, voice.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // When the voice finishes, the app reports it to the page by loading a URL that carries
        // this event name.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'shellappAndroidSoundComplete'"));
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=false");
        send("VOICE_STOP");
        assertEquals(END, last().getState());

        // Muted voices start only when told to ignore the flag.
        send("SET_SOUND_VOICE_MUTE?flag=1");
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=false");
        // The earlier two voice plays are the only entries, so a muted play without the ignore
        // flag made no player.
        assertEquals(2, players.size());
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=true");
        assertEquals(STARTED, last().getState());

        // A voice the page starts while the activity is paused waits paused.
        controller.pause();
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=true");
        // The player exists but is not really playing while the activity is paused; the resume
        // command after the activity resumes starts it.
        assertFalse(last().isReallyPlaying());
        controller.resume();
        send("VOICE_RESUME");
        assertEquals(STARTED, last().getState());
    }

    @Test
    public void voiceStoppedOrPausedAndResumedWhilePreparing() {
        // With a 100 ms preparation delay, the commands below reach the player before it is
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 100)); // prepared after 0.1 s
        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=false");
        send("VOICE_STOP");
        // A stop during preparation still ends the player.
        assertEquals(END, last().getState());

        send("VOICE_PLAY?voiceId=voice_01&isIgnoreMuteFlag=false");
        last().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
        send("VOICE_PAUSE");
        send("VOICE_RESUME");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After 200 ms, past the preparation delay, a pause followed by a resume sent during
        // preparation leaves the voice started.
        assertEquals(STARTED, last().getState());
    }
}
