/*
 * Checks that the cast sheet swaps its Bluetooth silhouette for a stored photo of the connected
 * headphones. It fakes an A2DP output device with a set name and opens the cast sheet. It then
 * waits until the figure shows an uncoloured bitmap. Finally, it checks that the image shown has
 * the same dimensions as the file DeviceFigureRepository cached for that parsed device name.
 */
package com.pelvinix.music_pitcher;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import managers.devicefigure.DeviceFigureRepository;
import managers.devicefigure.DeviceName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device-photo job from the start: with Bluetooth headphones connected, the cast sheet shows a photo
 * of them, looked up with the image search stand-in (www.bing.com/images/async) and cut out and stored by
 * DeviceFigureRepository, instead of the headphones silhouette.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.JobSchedulerWithWork.class, NoGoogleAccount.class})
public class DevicePhotoTest {

    @Test
    public void castSheetShowsAPhotoOfTheConnectedHeadphones() throws Exception {
        Host.putSong("morning_light.wav", "Morning Light", "Anna Vale", "Sunrise", 5);
        Main main = AppDriver.startMain();
        View root = main.getWindow().getDecorView();

        // What the device reports once the user's headphones are connected: a Bluetooth A2DP output.
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // The builder sets no name, so the port's private name field is set by reflection; the
        // repository later looks up that same name.
        ReflectionHelpers.setField(AudioPort.class, ReflectionHelpers.getField(headphones, "mPort"), "mName", "WH-1000XM4");
        // Makes the faked headphones the only output device the AudioManager reports.
        shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Collections.singletonList(headphones));

        main.findViewById(R.id.np_cast).performClick();
        AppDriver.settle(root);
        View figure = root.findViewById(R.id.cast_bt_figure);
        assertNotNull("the cast sheet's Bluetooth figure", figure);
        ImageView image = figure.findViewById(R.id.device_figure_image);
        // Passes only once the figure is visible, its image has no colour filter and it holds a
        // bitmap, which is what separates the photo from the silhouette.
        AppDriver.waitUntil(root, 20000, "the headphones photo", () -> figure.isShown()
                && image.getColorFilter() == null && image.getDrawable() instanceof BitmapDrawable);

        // Parses the same name the port was given, so it finds the file stored for that device.
        File stored = DeviceFigureRepository.cachedImage(main, DeviceName.parse("WH-1000XM4"));
        assertNotNull("the photo is stored", stored);
        // inJustDecodeBounds reads only the stored file's width and height. Comparing them with
        // the shown bitmap ties what is displayed to the stored file.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getAbsolutePath(), bounds);
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        assertEquals(bounds.outWidth, shown.getBitmap().getWidth());
        assertEquals(bounds.outHeight, shown.getBitmap().getHeight());
        assertNull(image.getColorFilter());
    }
}
