/*
 * Runs the flash-then-thunder measurement end to end without hardware. FoudreActivity is opened
 * with a "mesuretype" extra, and the PhotosoundActivity it starts for a result is built from the
 * captured intent. The camera view's surface callbacks are fired by hand, and preview frames are
 * fed as NV21 arrays of one brightness. The microphone is a Robolectric audio source that returns
 * the loudness field. Most tests follow open, createSurface, darkScene, then a Button01 click and
 * a bright frame as the flash. Results then flow back to FoudreActivity through receiveResult,
 * where the stored history, counters and image path are checked.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotosoundActivityTest {
    private Application app;
    private SharedPreferences settings;
    /**
     * Set by createSurface and used by frame(), so frame() must not run before createSurface.
     */
    private CameraLightView camera;
    /**
     * Sample value the fake microphone returns; volatile so a write from the test thread is seen
     * by whichever thread reads the recording.
     */
    private volatile short loudness;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        // All three runtime permissions are granted up front; refusedPermissionClosesTheScreen
        // denies the microphone one again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every AudioRecord read fills the requested span with the current loudness and reports
        // the whole size as read, so the sound level is set just by assigning that field.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, loudness);
                return size;
            }
        });
    }

    /** Opens FoudreActivity with a measurement type and the PhotosoundActivity it starts. */
    private Activity[] open(int measureType) {
        // FoudreActivity starts PhotosoundActivity for a result during setup; if nothing was
        // started, getNextStartedActivityForResult gives null and the next line fails.
        Activity foudre = Robolectric.buildActivity(FoudreActivity.class,
                new Intent(app, FoudreActivity.class).putExtra("mesuretype", measureType)).setup().get();
        Intent intent = shadowOf(foudre).getNextStartedActivityForResult().intent;
        // Index 0 is FoudreActivity, which later receives the result; index 1 is the measuring
        // screen.
        return new Activity[] {foudre, Robolectric.buildActivity(PhotosoundActivity.class, intent).setup().get()};
    }

    /** The camera view that setupViews adds, with its surface created as the platform would. */
    private void createSurface(Activity photosound) {
        ViewGroup surface = photosound.findViewById(R.id.layoutsurface);
        // The camera view is expected at child 1 of layoutsurface.
        camera = (CameraLightView) surface.getChildAt(1);
        // Robolectric never creates the surface by itself, so each registered callback is handed
        // surfaceCreated with the fake holder; the width check and frames below come after this
        // call.
        for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(shadowOf(camera).getFakeSurfaceHolder());
    }

    /** An NV21 frame of the preview size with every luminance byte at the given level. */
    private void frame(int luminance) {
        int pixels = camera.getwidth() * camera.getheight();
        // NV21 holds a full-size luminance plane followed by interleaved chroma at half that size,
        // so the array is pixels * 3 / 2; a 640 by 480 preview, for example, gives 307200
        // luminance bytes and 460800 in all.
        byte[] data = new byte[pixels * 3 / 2];
        Arrays.fill(data, 0, pixels, (byte) luminance);
        // Chroma at 128 is neutral, so only brightness varies between frames.
        Arrays.fill(data, pixels, data.length, (byte) 128);
        // Delivered as a preview callback would be, with no Camera object.
        camera.onPreviewFrame(data, null);
    }

    /** Dark frames while the light loop sets its threshold. */
    private void darkScene() {
        // Twelve frames at level 10, each followed by 100 ms of main-looper time, give 1.2 s of
        // steady dark scene before any flash.
        for (int i = 0; i < 12; i++) {
            frame(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private String externalFiles() {
        String[] names = new File(Environment.getExternalStorageDirectory(), "LightningLocator").list();
        // list() returns null when the folder does not exist, which is reported as an empty string
        // rather than "0", so a missing folder and an empty one differ.
        return names == null ? "" : String.valueOf(names.length);
    }

    @Test
    public void flashThenThunderSavesTheStrikeInTheHistory() throws Exception {
        Activity[] screens = open(2);
        Activity photosound = screens[1];
        createSurface(photosound);
        // The preview width is 640, so frame() sizes its arrays for that.
        assertEquals(640, camera.getwidth());
        darkScene();

        // Button01 starts the measurement and the level-200 frame is the flash; the title then
        // switches to sounddetection, and the flash photo is already on disk and counted.
        photosound.findViewById(R.id.Button01).performClick();
        frame(200);
        assertEquals(photosound.getString(R.string.sounddetection),
                ((TextView) photosound.findViewById(R.id.textViewtitleauto)).getText().toString());
        String photo = app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).getString("lastimage", "");
        assertTrue(photo, new File(photo).length() > 0);
        assertEquals(1, settings.getInt("nbphoto", 0));

        // A real 200 ms pause, then 700 ms of looper time with loud samples, lets the thunder be
        // heard; the screen then finishes with the tick count in the "dist" extra, at least 15.
        Thread.sleep(200);
        loudness = 30000;
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertTrue(photosound.isFinishing());
        Intent result = shadowOf(photosound).getResultIntent();
        int ticks = Integer.parseInt(result.getStringExtra("dist"));
        assertTrue("ticks " + ticks, ticks >= 15);

        // The result is handed to FoudreActivity with the intent it started, as the framework
        // would.
        shadowOf(screens[0]).receiveResult(shadowOf(screens[0]).getNextStartedActivity(),
                shadowOf(photosound).getResultCode(), result);
        String values = app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).getString("valeurs", "");
        // Slot 0 of "valeurs", as FoudreActivityTest.slot reads it, must equal ticks times (3.315
        // + 0.00607 * 15), rounded; 20 ticks, for example, give 20 * 3.40605 = 68.121, stored as
        // 68.
        assertEquals(String.valueOf(Math.round(ticks * (3.315 + 0.00607 * 15))), FoudreActivityTest.slot(values, 0));
        assertEquals(photo, app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).getString("lastimage", ""));
        assertEquals(1, settings.getInt("nbmesure", 0));
        assertTrue(screens[0].isFinishing());
    }

    @Test
    public void photoOnlyWritesFiveFramesAndCountsFivePhotos() {
        // Type 3 takes photos only: after the flash, four more frames make five pictures, and the
        // screen finishes without waiting for sound.
        Activity[] screens = open(3);
        Activity photosound = screens[1];
        createSurface(photosound);
        darkScene();
        photosound.findViewById(R.id.Button01).performClick();
        frame(200);
        for (int i = 0; i < 4; i++)
            frame(100);

        assertTrue(photosound.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photosound).getResultCode());
        assertEquals("5", externalFiles());
        for (String name : new File(Environment.getExternalStorageDirectory(), "LightningLocator").list())
            assertFalse(name, name.contains(":")); // FAT storage refuses colons
        assertEquals(5, settings.getInt("nbphoto", 0));
        assertEquals(photosound.getString(R.string.photosprises), ShadowToast.getTextOfLatestToast());

        // FoudreActivity finishes on RESULT_OK with no data and never writes "valeurs", as no
        // distance was measured.
        shadowOf(screens[0]).receiveResult(shadowOf(screens[0]).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(screens[0].isFinishing());
        assertFalse(app.getSharedPreferences("mypreffiles", Context.MODE_PRIVATE).contains("valeurs"));
    }

    @Test
    public void cancellingDuringSoundDetectionReturnsToIdle() throws Exception {
        Activity photosound = open(2)[1];
        createSurface(photosound);
        darkScene();
        photosound.findViewById(R.id.Button01).performClick();
        frame(200);
        assertEquals(photosound.getString(R.string.sounddetection),
                ((TextView) photosound.findViewById(R.id.textViewtitleauto)).getText().toString());

        // A second Button01 click during sound detection cancels: the title returns to titleauto,
        // the button bar is shown again, and 2 s of loud samples then must not finish the screen.
        photosound.findViewById(R.id.Button01).performClick();
        assertEquals(photosound.getString(R.string.titleauto),
                ((TextView) photosound.findViewById(R.id.textViewtitleauto)).getText().toString());
        assertEquals(View.VISIBLE, photosound.findViewById(R.id.layoutboutons).getVisibility());
        loudness = 30000;
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertFalse(photosound.isFinishing());

        // A new measurement counts only the ticks from its own flash to its own thunder.
        loudness = 0;
        // The 1.5 s pause lies outside the new measurement; the bound of fewer than 120 ticks
        // below checks that neither it nor the cancelled run is added.
        Thread.sleep(1500);
        photosound.findViewById(R.id.Button01).performClick();
        frame(200);
        Thread.sleep(200);
        loudness = 30000;
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertTrue(photosound.isFinishing());
        int ticks = Integer.parseInt(shadowOf(photosound).getResultIntent().getStringExtra("dist"));
        assertTrue("ticks " + ticks, ticks >= 15 && ticks < 120);
    }

    @Test
    public void coefficientAndThresholdGoToTheCalibrationThatIsOpen() {
        Activity photosound = open(2)[1];
        createSurface(photosound);
        EditText coef = photosound.findViewById(R.id.editTextcoef);
        SoundView level = photosound.findViewById(R.id.soundView1);

        // The coefficient field is shared by both calibrations. It shows the open calibration's
        // own value, 1.0 at first, and the Done action stores the typed number into the
        // calibration that is open.
        photosound.findViewById(R.id.button1).performClick(); // light calibration
        assertEquals(View.VISIBLE, coef.getVisibility());
        assertEquals("1.0", coef.getText().toString());
        coef.setText("2.5");
        coef.onEditorAction(EditorInfo.IME_ACTION_DONE);
        coef.setText(""); // not a number: the coefficient stays
        coef.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A touch at 4/11 of the level view's height is expected to store a light threshold of 7;
        // the touch at 6/11 later stores a sound threshold of 5.
        level.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                10, level.getHeight() * 4 / 11f, 0));

        photosound.findViewById(R.id.button2).performClick(); // on to sound calibration
        // Showing 1.0 rather than 2.5 confirms the field was reloaded for sound calibration.
        assertEquals("1.0", coef.getText().toString());
        coef.setText("3");
        coef.onEditorAction(EditorInfo.IME_ACTION_DONE);
        level.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                10, level.getHeight() * 6 / 11f, 0));

        // Thresholds are compared within 0.01 because they come from a touch position;
        // coefficients must match exactly.
        assertEquals(2.5f, settings.getFloat("lightcoef", 0), 0f);
        assertEquals(7f, settings.getFloat("lightseuil", 0), 0.01f);
        assertEquals(3f, settings.getFloat("soundcoef", 0), 0f);
        assertEquals(5f, settings.getFloat("soundseuil", 0), 0.01f);
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity photosound = open(2)[1];
        // The activity asks for its permissions at start; index 1 of the request is the
        // microphone, the one denied in this test.
        String[] requested = shadowOf(photosound).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, requested[1]);
        // The camera is granted, the microphone is not.
        photosound.onRequestPermissionsResult(31880, requested, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Answering with one denial under request code 31880 closes the screen and shows the
        // "Permission required" toast.
        assertTrue(photosound.isFinishing());
        assertEquals("Permission required", ShadowToast.getTextOfLatestToast());
    }
}
