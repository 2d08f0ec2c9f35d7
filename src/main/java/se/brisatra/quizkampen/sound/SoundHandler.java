/*
 * Loads short game sound effects into one shared SoundPool and plays them by the class's own
 * integer ids. The first getInstance call builds the pool and starts loading the standard sounds
 * in the background, and initLifelineSounds loads the lifeline set on demand. Each loader thread
 * writes resource-to-pool-id pairs into a shared map, which playSound reads under the same lock. A
 * sound plays only when the ringer is in normal mode and the app's sound setting is on.
 */
package se.brisatra.quizkampen.sound;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class SoundHandler {

    /**
     * These ids are keys into feoSoundIdToSoundPoolIdMap, not SoundPool ids; the pool assigns its
     * own ids at load time.
     */
    public static final int SOUND_CATBOOM = 0;
    public static final int SOUND_BUTTON = 1;
    public static final int SOUND_CELL_CLICK = 2;
    public static final int SOUND_CARDFLIP = 3;
    public static final int SOUND_CORRECT1 = 4;
    public static final int SOUND_CORRECT2 = 5;
    public static final int SOUND_CORRECT3 = 6;
    public static final int SOUND_SIGH = 7;
    public static final int SOUND_WRONG1 = 8;
    public static final int SOUND_WRONG2 = 9;
    public static final int SOUND_BUTTONS_COME1 = 10;
    public static final int SOUND_LIFELINE_50_50 = 11;
    public static final int SOUND_LIFELINE_GUARD_TAP_1 = 12;
    public static final int SOUND_LIFELINE_GUARD_TAP_2 = 13;
    public static final int SOUND_LIFELINE_GUARD = 14;
    public static final int SOUND_LIFELINE_PERCENT_RISE = 15;
    public static final int SOUND_LIFELINE_PERCENT_STOP1 = 16;
    public static final int SOUND_LIFELINE_PERCENT_STOP2 = 17;
    public static final int SOUND_LIFELINE_PERCENT_STOP3 = 18;
    public static final int SOUND_LIFELINE_PERCENT_STOP4 = 19;
    public static final int SOUND_LIFELINE_COUNTING_COINS = 20;
    public static final int SOUND_LIFELINE_TAB_SWITCH = 21;
    public static final int SOUND_FREE_LIFELINE_TAB_5050 = 22;
    public static final int SOUND_FREE_LIFELINE_TAB_STATS = 23;
    public static final int SOUND_FREE_LIFELINE_TAB_GUARD = 24;
    public static final int SOUND_TUT_GET_COINS = 25;

    public static final int PERCENT_RISE_TIME = 2000;
    public static final int FIFTY_FIFTY_TIME = 2100;
    public static final int COUNTING_COINS_TIME = 600;
    public static final int GET_COINS_TIME = 4100;

    /**
     * The first context passed to getInstance is kept here and used for every later load, whatever
     * context later calls pass.
     */
    private static SoundHandler instance = null;
    private Context context;
    private SoundPool soundPool;

    private boolean lifelineSoundsInited;
    /**
     * Maps the SOUND_* ids to the ids SoundPool.load returned. Loader threads write to it and play
     * calls read it, so every access synchronizes on the map itself.
     */
    private SparseIntArray feoSoundIdToSoundPoolIdMap = new SparseIntArray();

    protected SoundHandler(Context aContext) {
        this.context = aContext;
        initSound(aContext);
    }

    /**
     * Lazily creates the single instance; once it exists, the context argument is ignored.
     */
    public static SoundHandler getInstance(Context context) {
        if (instance == null) {
            instance = new SoundHandler(context);
        }

        return instance;
    }

    @SuppressWarnings("deprecation")
    private void initSound(Context aContext) {
        // API 21 is where SoundPool.Builder and AudioAttributes exist; older devices use the
        // deprecated constructor.
        if (Build.VERSION.SDK_INT >= 21) {
            soundPool = createNewSoundPool();
        } else {
            soundPool = createOldSoundPool();
        }

        // Standard sounds start loading as soon as the instance is built, so early playSound calls
        // may run before their entry is in the map.
        initStandardSounds();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadSounds(SoundIdTuple ... soundIdTuples) {
        LoadSoundAsync loadingSoundsAsync = new LoadSoundAsync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Each call gets its own one-thread executor, so standard and lifeline batches can
            // load at the same time. shutdown lets the submitted task finish and then ends the
            // thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            loadingSoundsAsync.executeOnExecutor(executor, soundIdTuples);
            executor.shutdown();
        } else {
            loadingSoundsAsync.execute(soundIdTuples);
        }
    }

    private void playSounds(Context aContext, int feoSoundId) {
        // position is passed as SoundPool.play's priority argument; repeats 0 plays once and rate
        // 1.0 is normal speed.
        int position = 1;
        int repeats = 0;
        float rate = 1.0f;

        Integer soundPoolId;
        synchronized (feoSoundIdToSoundPoolIdMap) {
            soundPoolId = feoSoundIdToSoundPoolIdMap.get(feoSoundId);
        }

        if (soundPoolId != null) {
            AudioManager audioMgr = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
            float streamVol = (float) audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamMaxVol = (float) audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales playback to the music stream's current level, e.g. volume 6 of a maximum 15
            // gives 0.4 for both channels.
            float volume = streamVol / streamMaxVol;

            // The app setting is checked at play time, so toggling it takes effect on the next
            // sound without reloading anything.
            if (QkSettingsHelper.isUsingSound(aContext)) {
                soundPool.play(soundPoolId, volume, volume, position, repeats, rate);
            }
        }

    }

    @TargetApi(21)
    protected SoundPool createNewSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // At most 5 sounds play at once; SoundPool handles any sixth stream by its priority rules.
        return new SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attributes).build();
    }

    @SuppressWarnings("deprecation")
    protected SoundPool createOldSoundPool() {
        return new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * The flag is set before loading starts, so repeated calls queue the lifeline batch only once
     * per instance.
     */
    public void initLifelineSounds() {
        if (!lifelineSoundsInited) {
            lifelineSoundsInited = true;

            loadSounds(new SoundIdTuple(R.raw.lifeline_50_50, SOUND_LIFELINE_50_50),
                    new SoundIdTuple(R.raw.lifeline_guard, SOUND_LIFELINE_GUARD),
                    new SoundIdTuple(R.raw.lifeline_guard_tap1, SOUND_LIFELINE_GUARD_TAP_1),
                    new SoundIdTuple(R.raw.lifeline_guard_tap2, SOUND_LIFELINE_GUARD_TAP_2),
                    new SoundIdTuple(R.raw.lifeline_percent_rise, SOUND_LIFELINE_PERCENT_RISE),
                    new SoundIdTuple(R.raw.lifeline_percent_stop1, SOUND_LIFELINE_PERCENT_STOP1),
                    new SoundIdTuple(R.raw.lifeline_percent_stop2, SOUND_LIFELINE_PERCENT_STOP2),
                    new SoundIdTuple(R.raw.lifeline_percent_stop3, SOUND_LIFELINE_PERCENT_STOP3),
                    new SoundIdTuple(R.raw.lifeline_percent_stop4, SOUND_LIFELINE_PERCENT_STOP4),
                    new SoundIdTuple(R.raw.counting_coins, SOUND_LIFELINE_COUNTING_COINS),
                    new SoundIdTuple(R.raw.free_lifeline_tab1,SOUND_FREE_LIFELINE_TAB_5050),
                    new SoundIdTuple(R.raw.free_lifeline_tab2,SOUND_FREE_LIFELINE_TAB_STATS),
                    new SoundIdTuple(R.raw.free_lifeline_tab3,SOUND_FREE_LIFELINE_TAB_GUARD),
                    new SoundIdTuple(R.raw.lifeline_tab_switch, SOUND_LIFELINE_TAB_SWITCH),
                    new SoundIdTuple(R.raw.lifeline_tab_switch, SOUND_TUT_GET_COINS) // reuses the tab switch sound
            );
        }
    }

    public void initStandardSounds() {
        loadSounds(new SoundIdTuple(R.raw.cell_click, SOUND_CELL_CLICK),
                new SoundIdTuple(R.raw.button, SOUND_BUTTON),
                new SoundIdTuple(R.raw.cat_boom, SOUND_CATBOOM),
                new SoundIdTuple(R.raw.cardflip, SOUND_CARDFLIP),
                new SoundIdTuple(R.raw.correct_1, SOUND_CORRECT1),
                new SoundIdTuple(R.raw.correct_2, SOUND_CORRECT2),
                new SoundIdTuple(R.raw.correct_3, SOUND_CORRECT3),
                new SoundIdTuple(R.raw.sigh, SOUND_SIGH),
                new SoundIdTuple(R.raw.wrong_1, SOUND_WRONG1),
                new SoundIdTuple(R.raw.wrong_2, SOUND_WRONG2),
                new SoundIdTuple(R.raw.buttons_come1, SOUND_BUTTONS_COME1)
        );
    }

    /**
     * Silent, vibrate and any unknown ringer mode all skip playback; only RINGER_MODE_NORMAL
     * reaches playSounds.
     */
    public void playSound(Context aContext, int feoSoundId) {
        // Sounds only play when the ringer is in normal mode.
        AudioManager audioManager = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                playSounds(aContext, feoSoundId);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one batch of SoundIdTuple loads off the calling thread; the progress and result types
     * are not used.
     */
    private class LoadSoundAsync extends AsyncTask<SoundIdTuple, Integer, Long> {

        @Override
        protected Long doInBackground(SoundIdTuple ... soundIdTuples) {
            for (SoundIdTuple soundIdTuple : soundIdTuples) {
                int resId = soundIdTuple.resId;
                int feoSoundId = soundIdTuple.feoId;

                // The last argument is the load priority passed to SoundPool. The map entry is
                // written right after load returns its id.
                int soundPoolId = soundPool.load(context, resId, 1);
                synchronized (feoSoundIdToSoundPoolIdMap) {
                    // A later load with the same SOUND_* id replaces the earlier mapping.
                    feoSoundIdToSoundPoolIdMap.put(feoSoundId, soundPoolId);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long result) { }

    }

    /**
     * Pairs a raw resource id with the SOUND_* id it should be played by.
     */
    private class SoundIdTuple {

        public int resId;
        public int feoId;

        public SoundIdTuple(int resId, int feoId) {
            this.resId = resId;
            this.feoId = feoId;
        }
    }
}
