package in.syvator.assettracker;

import static in.syvator.assettracker.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test public void emptyKeyIsRefusedAndAKeyEndsInTheServersRefusal() {
        ActivationActivity screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertTrue(screenText(screen).contains("Unavailable"));
        click(screen, "ACTIVATE");
        assertTrue(screenText(screen).contains("Enter the App Key"));
        field(screen, "Enter App Key").setText("  ABCD 1234 ");
        button(screen, "ACTIVATE").performClick();
        assertFalse(button(screen, "ACTIVATE").isEnabled());
        waitUntil(() -> button(screen, "ACTIVATE").isEnabled());
        assertTrue(screenText(screen).contains("Unable to contact activation server"));
        assertFalse(screen.isFinishing());
        assertFalse(AppKeyManager.isActivated(screen));
    }

    @Test public void onlyAStoredKeyWithAWellFormedImeiActivates() {
        Context c = RuntimeEnvironment.getApplication();
        assertFalse(AppKeyManager.isActivated(c));
        AppKeyManager.saveActivation(c, "KEY", "35693803564380");
        assertFalse(AppKeyManager.isActivated(c));
        AppKeyManager.saveActivation(c, " K E Y ", "35-693803-564380-9");
        assertTrue(AppKeyManager.isActivated(c));
        assertEquals(IMEI, AppKeyManager.storedImei(c));
    }
}
