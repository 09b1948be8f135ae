/*
 * A small value holder with a static probe. probe sends one HTTP GET to a fixed port and path on
 * the given host and reads the device name and model from the JSON reply. A non-200 status, a
 * missing device object or any exception gives null. The connection is always disconnected.
 */
package managers.cast.dlna;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A Samsung TV that answered at an address: its name and model, as its Smart TV API (port 8001,
 * /api/v2/) tells them. The manual-address probe asks for it when no media renderer answered
 * there, so the sheet can say that the TV was reached but does not offer DLNA playback.
 */
public class SamsungTvInfo {

    private static final String TAG = SamsungTvInfo.class.getName();

    public final String name;
    public final String modelName;

    public SamsungTvInfo(String name, String modelName) {
        this.name = name;
        this.modelName = modelName;
    }

    /** The Samsung TV at host, or null when none answers. */
    public static SamsungTvInfo probe(String host) {
        HttpURLConnection conn = null;
        try {
            // An IPv6 literal contains colons and must be bracketed in a URL, so fe80::1 becomes
            // [fe80::1].
            String literal = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
            conn = (HttpURLConnection) new URL("http://" + literal + ":8001/api/v2/").openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // getResponseCode sends the request. A timeout or refusal throws, and the catch turns
            // it into null.
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) body.write(buf, 0, n);
            }
            JSONObject root = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            JSONObject device = root.optJSONObject("device");
            if (device == null) return null;
            // The device's own name is used first, and the top-level name is the fallback. Blank
            // values are turned into null below.
            String name = device.optString("name", root.optString("name", ""));
            String model = device.optString("modelName", "");
            Log.d(TAG, "Samsung TV at " + host + ": " + name + " " + model);
            return new SamsungTvInfo(name.isEmpty() ? null : name, model.isEmpty() ? null : model);
        } catch (Exception e) {
            Log.d(TAG, "no Samsung TV at " + host + ": " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
