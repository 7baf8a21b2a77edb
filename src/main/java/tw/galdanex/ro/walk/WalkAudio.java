/*
 * Plays one looping background track and short sound effects for an Activity, each gated by its
 * own switch and volume stored in the "walk_audio" preferences. resume, pause and close follow the
 * screen's lifecycle, and tab picks which track is wanted. updateMusic decides whether to take
 * audio focus and start the track, and the focus listener pauses or restarts it as focus is lost
 * or regained. Effects are loaded into a SoundPool up front and play only once their load has
 * reported success. Egg, goal and report effects briefly lower the music through duckUntil and a
 * delayed volume() call on the main-looper handler.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

final class WalkAudio {
    private final Activity activity;
    private final SharedPreferences settings;
    private final AudioManager manager;
    private final AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
    /**
     * At most four effect streams sound at once; extra plays take a stream by priority.
     */
    private final SoundPool effects = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
    /**
     * Maps a raw resource id to the SoundPool sample id returned by load().
     */
    private final HashMap<Integer, Integer> samples = new HashMap<>();
    /**
     * Holds only the sample ids whose load callback reported status 0, so a failed or pending
     * sample is never played.
     */
    private final HashSet<Integer> loaded = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioFocusRequest focus;
    private MediaPlayer music;
    private int tab;
    /**
     * Resource id of the wanted track; 0 means no track, and stopMusic always resets it.
     */
    private int track;
    private boolean foreground;
    private boolean exerciseQuiet;
    private boolean focused;
    /**
     * Uptime in ms until which music plays at reduced volume and goal effects are dropped.
     */
    private long duckUntil;

    WalkAudio(Activity activity) {
        this.activity = activity;
        settings = activity.getSharedPreferences("walk_audio", Context.MODE_PRIVATE);
        manager = activity.getSystemService(AudioManager.class);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    // A gain calls startMusic, which still checks foreground and track; any loss
                    // only pauses the player and keeps track, so a later gain can resume it.
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        focused = true;
                        startMusic();
                    } else {
                        focused = false;
                        if (music != null && music.isPlaying()) {
                            music.pause();
                        }
                        effects.autoPause();
                    }
                }, handler)
                .build();
        // Registered before the load() calls below, so every completion reaches this listener.
        effects.setOnLoadCompleteListener((pool, id, status) -> {
            if (status == 0) {
                loaded.add(id);
            }
        });
        int[] ids = new int[]{
                R.raw.strike, R.raw.bash, R.raw.bow, R.raw.magic, R.raw.poring,
                R.raw.picky, R.raw.leaf_cat, R.raw.poring_hit, R.raw.rabbit_hit, R.raw.pickup,
                R.raw.egg, R.raw.goal, R.raw.blessing, R.raw.steal, R.raw.equip,
                R.raw.feed, R.raw.clean, R.raw.play, R.raw.rest, R.raw.report
        };
        for (int id : ids) {
            // load() returns a sample id at once, but the sample is playable only after the
            // callback adds it to loaded.
            samples.put(id, effects.load(activity, id, 1));
        }
    }

    void exerciseQuiet(boolean quiet) {
        // Switching quiet on pauses the effect streams that are playing; switching it off only
        // lets later play() calls through, and the paused streams are not resumed here.
        if (quiet && !exerciseQuiet) {
            effects.autoPause();
        }
        exerciseQuiet = quiet;
    }

    void resume() {
        foreground = true;
        updateMusic();
    }

    void pause() {
        foreground = false;
        // Drops pending delayed pet sounds and ducking restores before the player is released.
        handler.removeCallbacksAndMessages(null);
        effects.autoPause();
        stopMusic();
    }

    void close() {
        pause();
        handler.removeCallbacksAndMessages(null);
        effects.release();
    }

    void tab(int value) {
        tab = value;
        updateMusic();
    }

    private void updateMusic() {
        if (foreground && settings.getBoolean("music", false)) {
            // Tab 3 wants the room track and every other tab the trail track; if that track is
            // already wanted, nothing changes.
            int wish = tab == 3 ? R.raw.room_music : R.raw.trail_music;
            if (wish == track) {
                return;
            }
            // Captured before stopMusic clears focused and music, so a track switch while we hold
            // focus is not mistaken for another app playing.
            boolean owned = focused && music != null;
            stopMusic();
            // If we did not already own playback and other music is active, we back off instead of
            // taking focus.
            if (!owned && manager.isMusicActive()) {
                return;
            }
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return;
            }
            focused = true;
            track = wish;
            startMusic();
            return;
        }
        stopMusic();
    }

    private void startMusic() {
        if (!foreground || !focused || track == 0) {
            return;
        }
        if (music == null) {
            // create() returns null on failure; stopMusic then clears track and gives focus back.
            music = MediaPlayer.create(activity, track, attributes, AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (music == null) {
                stopMusic();
                return;
            }
            music.setLooping(true);
        }
        // Volume is reapplied on every start so a resume during a duck stays quiet.
        volume();
        music.start();
    }

    private void stopMusic() {
        if (music != null) {
            music.release();
            music = null;
        }
        // Focus is abandoned only when it was held or a track had been chosen.
        if (focused || track != 0) {
            manager.abandonAudioFocusRequest(focus);
        }
        track = 0;
        focused = false;
    }

    private void volume() {
        if (music == null) {
            return;
        }
        // With the default 35 the volume is 0.35; during a duck it becomes 0.35 × 0.36 ≈ 0.126.
        float value = settings.getInt("musicVolume", 35) / 100f;
        if (SystemClock.uptimeMillis() < duckUntil) {
            value *= .36f;
        }
        music.setVolume(value, value);
    }

    void play(int sound) {
        // A chosen track without focus means another app holds audio, so effects stay silent as
        // well.
        if (exerciseQuiet || !foreground || (track != 0 && !focused) || !settings.getBoolean("effects", true)) {
            return;
        }
        Integer id = samples.get(sound);
        if (id == null || !loaded.contains(id)) {
            return;
        }
        float value = settings.getInt("effectsVolume", 28) / 100f;
        boolean flagship = sound == R.raw.egg || sound == R.raw.goal || sound == R.raw.report;
        // A goal inside a duck window is skipped, so two goals 500 ms apart give one sound.
        if (sound == R.raw.goal && SystemClock.uptimeMillis() < duckUntil) {
            return;
        }
        if (flagship) {
            // Music ducks for 1100 ms; the restore runs 20 ms later so uptime is past duckUntil
            // when volume() reads it.
            duckUntil = SystemClock.uptimeMillis() + 1100;
            volume();
            handler.postDelayed(this::volume, 1120L);
        }
        // The egg gets priority 2 so it keeps a stream over priority-1 effects when all four are
        // busy.
        effects.play(id, value, value, sound == R.raw.egg ? 2 : 1, 0, 1f);
    }

    void pet(int action, int monster) {
        // Care actions map to their own sound; any other action uses the monster id, and unmatched
        // ids fall back to pickup.
        int sound = action == PetModel.FEED ? R.raw.feed
                : action == PetModel.CLEAN ? R.raw.clean
                : action == PetModel.PLAY ? R.raw.play
                : action == PetModel.REST ? R.raw.rest
                : monster == 1002 ? R.raw.poring
                : monster == 1049 ? R.raw.picky
                : monster == 1586 ? R.raw.leaf_cat
                : R.raw.pickup;
        // Play waits 300 ms and the rest 140 ms; play() rechecks every gate when it fires, and
        // pause() cancels it.
        handler.postDelayed(() -> play(sound), action == PetModel.PLAY ? 300L : 140L);
    }

    void showSettings() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels for the current screen density.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, pad);
        // These defaults must match those read in updateMusic, volume and play: music off at 35,
        // effects on at 28.
        addControl(layout, "背景音樂", "music", false, 35);
        addControl(layout, "遊戲音效", "effects", true, 28);
        new AlertDialog.Builder(activity).setTitle("音樂與音效").setView(layout).setPositiveButton("完成", null).show();
    }

    private void addControl(LinearLayout layout, String name, String key, boolean defaultOn, int defaultVolume) {
        Switch toggle = new Switch(activity);
        toggle.setText(name);
        toggle.setChecked(settings.getBoolean(key, defaultOn));
        layout.addView(toggle);
        toggle.setOnCheckedChangeListener((view, value) -> {
            settings.edit().putBoolean(key, value).apply();
            // The music switch starts or stops the track at once; turning effects on plays a
            // pickup as a preview.
            if (key.equals("music")) {
                updateMusic();
            } else if (value) {
                play(R.raw.pickup);
            }
        });
        TextView label = new TextView(activity);
        label.setText(name + "音量");
        layout.addView(label);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(100);
        // key + "Volume" gives "musicVolume" or "effectsVolume", the keys volume() and play()
        // read.
        bar.setProgress(settings.getInt(key + "Volume", defaultVolume));
        layout.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar view, int value, boolean user) {
                // Only user drags are saved; volume() applies the music level at once, while the
                // effect level is read at the next play().
                if (user) {
                    settings.edit().putInt(key + "Volume", value).apply();
                    volume();
                }
            }

            public void onStartTrackingTouch(SeekBar view) {
            }

            public void onStopTrackingTouch(SeekBar view) {
                // The effects preview sounds once when the drag ends, not on every change.
                if (key.equals("effects")) {
                    play(R.raw.pickup);
                }
            }
        });
    }
}
