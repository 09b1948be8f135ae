package view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.pelvinix.music_pitcher.R;

import java.io.File;

import managers.devicefigure.DeviceFigureRepository;
import managers.devicefigure.DeviceName;

import objects.Constants;
import objects.WiredOutput;

/**
 * Figure of the current audio output device: a cached or downloaded photo
 * when available, otherwise a category silhouette tinted to the theme colour.
 */
public class DeviceFigureView extends LinearLayout {
    private ImageView image, glow;
    private TextView name, caption;
    private String boundName;
    private String boundLabel;

    public DeviceFigureView(Context context) {
        // This view starts hidden and becomes visible only once a bind call has a name to show.
        this(context, null);
    }

    public DeviceFigureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.view_device_figure, this);
        image = findViewById(R.id.device_figure_image);
        glow = findViewById(R.id.device_figure_glow);
        name = findViewById(R.id.device_figure_name);
        caption = findViewById(R.id.device_figure_caption);
        setVisibility(GONE);
    }

    /**
     * Shows the figure for the connected Bluetooth device, or hides the view
     * when none is connected. bind() no-ops once the name has not changed.
     */
    public void bindConnected() {
        try {
            // When nothing is connected, or lookup throws, the view is cleared and hidden.
            if (!CastSheetDiagnostics.isBluetoothConnected(getContext())) {
                bind(null, null);
                return;
            }
            String sysName = CastSheetDiagnostics.resolveBtDeviceName(getContext());
            // The sanitised name is displayed, while the raw system name is used for the picture
            // lookup.
            bind(CastSheetDiagnostics.sanitizeBtDeviceName(
                    sysName, Build.MODEL, Build.MANUFACTURER), sysName);
        } catch (Exception e) {
            bind(null, null);
        }
    }

    // Shows the figure only for the output that is actually playing now.
    public void bindPlayingNow() {
        try {
            if (CastSheetDiagnostics.bluetoothPlaysNow(getContext())) {
                String sysName = CastSheetDiagnostics.resolveBtDeviceName(getContext());
                bind(CastSheetDiagnostics.sanitizeBtDeviceName(
                        sysName, Build.MODEL, Build.MANUFACTURER), sysName);
                return;
            }
            // Wired outputs get a figure too.
            WiredOutput.Result wired = CastSheetDiagnostics.readWired(getContext());
            // Wired output is checked only after Bluetooth, so Bluetooth wins when both could
            // apply.
            if (wired != null && WiredOutput.wiredPlays(
                    true, CastSheetDiagnostics.mediaRoute(getContext()))) {
                bindWired(wired, CastSheetView.wiredLabel(getContext(), wired));
                return;
            }
            bind(null, null);
        } catch (Exception e) {
            bind(null, null);
        }
    }

    /**
     * @param deviceName name to display, or null for none
     * @param searchName name to look up a picture for
     */
    public void bind(String deviceName, String searchName) {
        // A blank display name or a null search name clears the binding and hides the view.
        if (deviceName == null || deviceName.trim().isEmpty() || searchName == null) {
            boundName = null;
            boundLabel = null;
            setVisibility(GONE);
            return;
        }
        // Rebinding the same visible name is skipped, which avoids reloading and flicker on
        // repeated calls.
        if (deviceName.equals(boundName) && getVisibility() == VISIBLE) {
            return;
        }
        boundName = deviceName;
        boundLabel = deviceName;
        setVisibility(VISIBLE);
        name.setText(deviceName);
        // When the name is shown as text, the image needs no description of its own.
        image.setContentDescription(name.getVisibility() == VISIBLE ? null : deviceName);

        int tint = figureTint();
        glow.setColorFilter(tint);

        DeviceName parsed = DeviceName.parse(searchName);
        File cached = DeviceFigureRepository.cachedImage(getContext(), parsed);
        // A cache file that fails to decode falls through to the silhouette and a fresh load.
        if (cached != null && showImage(cached, false)) {
            return;
        }
        // The silhouette is shown at once, so the view is never empty while the download is
        // pending.
        showCategory(parsed.category, tint);

        DeviceFigureRepository.load(getContext(), searchName, (searched, file) -> {
            // A late answer for a device we have since left must not clobber
            // the figure for the one playing now.
            if (!deviceName.equals(boundName) || file == null || !isAttachedToWindow()) {
                return;
            }
            showImage(file, true);
        });
    }

    private boolean showImage(File file, boolean fadeIn) {
        try {
            // A corrupt file gives null and out-of-memory is caught; both return false so the
            // caller falls back.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                return false;
            }
            // Photos are shown untinted.
            image.clearColorFilter();
            image.setImageBitmap(bitmap);
            image.setAlpha(1f);
            glow.setAlpha(0.55f);
            if (fadeIn) {
                // The alpha is set to 1 above, then reset to 0 only when fading, so the cached
                // path shows at full opacity at once.
                image.setAlpha(0f);
                image.animate().alpha(1f).setDuration(350).start();
            }
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    private int figureTint() {
        // A primary colour of 0 means it is unset, so the bundled attribute colour is used.
        int accent = Constants.primaryColor == 0
                ? ContextCompat.getColor(getContext(), R.color.att_color)
                : 0xFF000000 | Constants.primaryColor;
        // The accent is mixed 45% toward white to give a lighter tint for the silhouettes and
        // glow.
        return ColorUtils.blendARGB(accent, 0xFFFFFFFF, 0.45f);
    }

    /**
     * Shows a figure for a wired output: a photo looked up by the output's
     * searchName when it has one, with the kind's silhouette as the fallback.
     */
    public void bindWired(WiredOutput.Result output, String label) {
        if (output == null || label == null || label.trim().isEmpty()) {
            bind(null, null);
            return;
        }
        // The key includes the "wired|" prefix and kind, so it never matches a Bluetooth device
        // name in boundName, and switching kind with the same label rebinds.
        String key = "wired|" + output.kind + "|" + label;
        if (key.equals(boundName) && getVisibility() == VISIBLE) {
            return;
        }
        boundName = key;
        // boundLabel keeps the plain label for accessibility, since boundName holds the composite
        // key.
        boundLabel = label;
        setVisibility(VISIBLE);
        name.setText(label);
        image.setContentDescription(name.getVisibility() == VISIBLE ? null : label);

        int tint = figureTint();
        glow.setColorFilter(tint);

        int fallback = wiredFigure(output.kind);
        if (output.searchName == null) {
            // No model name to look up; show the kind's silhouette only.
            showDrawable(fallback, tint);
            return;
        }
        DeviceName parsed = DeviceName.parse(output.searchName);
        File cached = DeviceFigureRepository.cachedImage(getContext(), parsed);
        if (cached != null && showImage(cached, false)) {
            return;
        }
        showDrawable(fallback, tint);

        DeviceFigureRepository.load(getContext(), output.searchName, (searched, file) -> {
            // A late answer for the route we have since left must not clobber
            // the figure for the one playing now.
            if (!key.equals(boundName) || file == null || !isAttachedToWindow()) {
                return;
            }
            showImage(file, true);
        });
    }

    /** Which bundled silhouette to wear before (or without) a brand photo. */
    static int wiredFigure(WiredOutput.Kind kind) {
        switch (kind) {
            case HEADSET:
                return R.drawable.ms_headset_mic_fill;
            case USB_ADAPTER:
            case USB_DEVICE:
                return R.drawable.ms_usb;
            case LINE_OUT:
            case DOCK:
                return R.drawable.ic_figure_speaker;
            default:
                return R.drawable.ic_figure_headphones;
        }
    }

    private void showCategory(DeviceName.Category category, int tint) {
        int res;
        switch (category) {
            case EARBUDS: res = R.drawable.ic_figure_earbuds; break;
            case HEADPHONES: res = R.drawable.ic_figure_headphones; break;
            case SPEAKER: res = R.drawable.ic_figure_speaker; break;
            case CAR: res = R.drawable.ic_figure_car; break;
            default: res = R.drawable.ic_bluetooth; break;
        }
        showDrawable(res, tint);
    }

    private void showDrawable(int res, int tint) {
        image.setImageResource(res);
        // Silhouettes are tinted and slightly see-through, unlike photos, which clear the filter.
        image.setColorFilter(tint);
        image.setAlpha(0.9f);
        glow.setAlpha(1f);
    }

    public void setLabelsVisible(boolean visible) {
        caption.setVisibility(visible ? VISIBLE : GONE);
        name.setVisibility(visible ? VISIBLE : GONE);
        // When labels are hidden, the image carries the name for screen readers instead.
        image.setContentDescription(visible ? null : boundLabel);
    }
}
