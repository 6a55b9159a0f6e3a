package in.syvator.assettracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rscja.deviceapi.RFIDWithUHFUART;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jxl.Sheet;
import jxl.Workbook;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the licence state a successful activation stores, the reader's field, and screen helpers. */
final class AppTestSupport {
    static final String IMEI = "356938035643809";
    private AppTestSupport() {}

    static void activate(Context c) { AppKeyManager.saveActivation(c, "APP-KEY-1", IMEI); }

    static void tagsInField(String... epcRssi) { RFIDWithUHFUART.FIELD.clear(); for (int i = 0; i + 1 < epcRssi.length; i += 2) RFIDWithUHFUART.FIELD.put(epcRssi[i], epcRssi[i + 1]); }

    /** Runs the main looper on, 100 ms at a time, until the condition holds, for work that background threads post back. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out; last toast: " + toast(), condition.getAsBoolean());
    }

    static List<View> views(View v) { List<View> out = new ArrayList<>(); out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i))); return out; }
    static String screenText(Activity a) { StringBuilder b = new StringBuilder(); for (View v : views(a.getWindow().getDecorView())) if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('\n'); return b.toString(); }
    static Button button(Activity a, String text) { for (View v : views(a.getWindow().getDecorView())) if (v instanceof Button && ((Button) v).getText().toString().contains(text)) return (Button) v; throw new AssertionError("no button " + text); }
    static void click(Activity a, String text) { button(a, text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static List<EditText> fields(Activity a, String hint) { List<EditText> out = new ArrayList<>(); for (View v : views(a.getWindow().getDecorView())) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) out.add((EditText) v); return out; }
    static EditText field(Activity a, String hint) { List<EditText> f = fields(a, hint); if (f.isEmpty()) throw new AssertionError("no field " + hint); return f.get(0); }
    static List<Spinner> spinners(Activity a) { List<Spinner> out = new ArrayList<>(); for (View v : views(a.getWindow().getDecorView())) if (v instanceof Spinner) out.add((Spinner) v); return out; }
    static void choose(Spinner s, String value) {
        for (int i = 0; i < s.getCount(); i++) if (value.equals(String.valueOf(s.getItemAtPosition(i)))) { s.setSelection(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no item " + value);
    }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** The next report that the activity writes through MediaStore.Downloads lands in the returned stream. */
    static ByteArrayOutputStream captureDownload(Activity a) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id = 1; id <= 20; id++) shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + id), out);
        return out;
    }
    static Sheet sheet(ByteArrayOutputStream xls) throws Exception { return Workbook.getWorkbook(new ByteArrayInputStream(xls.toByteArray())).getSheet(0); }

    /** Clicks the screen's download button, waits for the toast that reports the file, and reads the report back. */
    static Sheet download(Activity a, String button, String toastPrefix) throws Exception {
        ByteArrayOutputStream xls = captureDownload(a);
        ShadowToast.reset();
        click(a, button);
        waitUntil(() -> String.valueOf(toast()).startsWith(toastPrefix));
        return sheet(xls);
    }
}
