/*
 * Checks an app key against the activation server on a background thread and reports success, a
 * message and the registered IMEI on the main thread. The normalized key and APP_ID are sent as a
 * form-encoded POST, and the JSON reply decides the outcome.
 */
package in.syvator.assettracker;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class LicenseApi {
    public static final String LICENSE_API_URL = "https://activation.example/appkey/api/validate.php";
    public static final String APP_ID = "YOUR_APP_ID";

    /**
     * The imei is the cleaned value from the reply; it is empty when the request fails before
     * parsing.
     */
    public interface Callback { void result(boolean success, String message, String imei); }

    public static void validateAsync(String appKey, Callback callback) {
        new Thread(() -> {
            boolean success = false;
            String message;
            String imei = "";
            try {
                String body = "app_key=" + URLEncoder.encode(AppKeyManager.normalizeKey(appKey), "UTF-8") +
                        "&app_id=" + URLEncoder.encode(APP_ID, "UTF-8");
                HttpURLConnection con = (HttpURLConnection) new URL(LICENSE_API_URL).openConnection();
                con.setConnectTimeout(12000); con.setReadTimeout(15000); con.setRequestMethod("POST");
                con.setDoOutput(true); con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8); con.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = con.getOutputStream()) { os.write(data); }
                int status = con.getResponseCode();
                // Error replies are still read so their JSON message can be shown.
                InputStream in = status >= 200 && status < 300 ? con.getInputStream() : con.getErrorStream();
                StringBuilder sb = new StringBuilder();
                if (in != null) { BufferedReader br = new BufferedReader(new InputStreamReader(in)); String line; while ((line = br.readLine()) != null) sb.append(line); }
                JSONObject j = new JSONObject(sb.toString());
                // Success needs both a 2xx status and a true success field; a missing field counts
                // as false.
                success = status >= 200 && status < 300 && j.optBoolean("success", false);
                message = j.optString("message", success ? "Activation successful" : "Activation rejected");
                imei = AppKeyManager.cleanImei(j.optString("imei", ""));
                // A reply that claims success without a well-formed IMEI is turned into a failure
                // with its own message.
                if (success && !AppKeyManager.validImeiFormat(imei)) {
                    success = false;
                    message = "Activation response is missing the registered device IMEI.";
                }
            } catch (Exception ignored) {
                message = "Unable to contact activation server. Check Wi-Fi/4G and try again.";
            }
            boolean finalSuccess = success; String finalMessage = message; String finalImei = imei;
            // The callback is invoked without a check, so callers must pass one.
            new Handler(Looper.getMainLooper()).post(() -> callback.result(finalSuccess, finalMessage, finalImei));
        }).start();
    }
}
