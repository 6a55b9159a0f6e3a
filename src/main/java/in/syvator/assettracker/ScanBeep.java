package in.syvator.assettracker;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

public final class ScanBeep {
    private static ToneGenerator tone;
    private static long lastBeep = 0;
    private ScanBeep() {}

    // Plays a short beep for a tag read; beeps closer than 110 ms apart are skipped.
    public static synchronized void tag() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastBeep < 110) return;
        lastBeep = now;
        try {
            // Created on the first beep and then reused. 100 is the top of ToneGenerator's volume
            // range.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tone.startTone(ToneGenerator.TONE_DTMF_9, 95);
        } catch (Exception ignored) {
            // Recreate the generator and retry with a different tone.
            try {
                if (tone != null) { tone.release(); tone = null; }
                tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 100);
            } catch (Exception ignored2) {}
        }
    }

    /**
     * Called from the activity's onDestroy. A later tag() call creates a new generator.
     */
    public static synchronized void release() {
        try { if (tone != null) tone.release(); } catch (Exception ignored) {}
        tone = null;
    }
}
