/*
 * Tests ColorGesture, built on a fresh Robolectric activity with external storage reported as
 * mounted. The tests cover its video directory and renaming, one-shot JPEG captures of frames,
 * gallery scans, toasts, texture loading and three result slots filled from processed frames.
 * Where ColorGesture's creation thread never gets as far as building the detector or the frame
 * buffer, the tests put that object into the private field by reflection. They therefore depend on
 * the field names imageData, m_GestureDetector and mHandlerThread and on the detector's private
 * constructor.
 */
package com.valnerix.unityandroidbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dralafen.fingoservice.AIModel;
import com.dralafen.fingoservice.Classifier;
import com.dralafen.fingoservice.dralaFenClassifier;
import com.dralafen.fingoservice.dralaFenGestureDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class ColorGestureTest {
    private Activity mActivity;
    private ColorGesture mColorGesture;

    /**
     * Each test gets a new activity and ColorGesture, with storage set to mounted, since
     * GetVideoSavedDirectory returns null otherwise.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mColorGesture = new ColorGesture(mActivity);
    }

    /**
     * listFiles returns null when the Captures folder was never created, and this helper reads
     * that as no captures.
     */
    private File[] captures() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Captures").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void videoDirectoryIsCreatedUnderDcimAndNullWhenUnmounted() {
        // The returned path ends in a separator, so a file name can be added straight on, and the
        // call also creates the directory.
        String dir = mColorGesture.GetVideoSavedDirectory();
        File expected = new File(Environment.getExternalStorageDirectory(), "DCIM/ValneRix");
        assertEquals(expected.getAbsolutePath() + File.separator, dir);
        assertTrue(expected.isDirectory());

        // With storage unmounted, the same call returns null instead of a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(mColorGesture.GetVideoSavedDirectory());
    }

    @Test
    public void refreshGalleryRenameGivesTheVideoATimestampNameAndScansIt() throws Exception {
        // The file has the name part of the path passed below; only that name is used to find the
        // file in the video directory.
        File old = new File(mColorGesture.GetVideoSavedDirectory(), "record.mp4");
        new FileOutputStream(old).close();

        mColorGesture.RefreshGalleryRename("/some/where/record.mp4");

        assertFalse(old.exists());
        File[] videos = new File(mColorGesture.GetVideoSavedDirectory()).listFiles();
        assertEquals(1, videos.length);
        // The new name is a fixed prefix, eight digits, an underscore, six digits and .mp4; the
        // name itself is the message shown on failure.
        assertTrue(videos[0].getName(), Pattern.matches("ValneRix_\\d{8}_\\d{6}\\.mp4", videos[0].getName()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(videos[0].getAbsolutePath()));
    }

    @Test
    public void saveBitmapWritesTheNextTextureFrameOnce() {
        // SaveBitmap only arms a capture, and the next UpdateImage writes it; the saved JPEG takes
        // the 8 x 6 size passed with the frame.
        mColorGesture.SaveBitmap();
        mColorGesture.UpdateImage(7, 8, 6);
        File[] saved = captures();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertEquals(8, jpeg.getWidth());
        assertEquals(6, jpeg.getHeight());

        // A second frame without another SaveBitmap writes nothing, so each SaveBitmap yields one
        // file.
        mColorGesture.UpdateImage(7, 8, 6);
        assertEquals(1, captures().length);
        // Ends the handler thread so that it does not outlive the test.
        mColorGesture.ShutdownHandlerThread();
    }

    @Test
    public void nativeFrameIsCopiedThroughTheJniLibrary() throws Exception {
        // The creation thread sizes imageData once the detector is ready; it stops at the SDK's
        // hidden strings here, so the test gives the buffer it would have made.
        Field imageData = ColorGesture.class.getDeclaredField("imageData");
        imageData.setAccessible(true);
        // Four bytes per pixel for a 4 x 3 frame, sized to match the native block below.
        imageData.set(mColorGesture, new byte[4 * 3 * 4]);
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        // Native memory outside the Java heap; its address is the first argument UpdateImage reads
        // the frame from.
        long address = unsafe.allocateMemory(4 * 3 * 4);
        // Opaque white, the same in any channel order; the buffer starts as zeros
        unsafe.setMemory(address, 4 * 3 * 4, (byte) 0xFF);

        mColorGesture.SaveBitmap();
        mColorGesture.UpdateImage(address, 4, 3);
        // The memory is freed as soon as UpdateImage returns, so the test needs the copy to have
        // been made during that call.
        unsafe.freeMemory(address);

        Bitmap jpeg = BitmapFactory.decodeFile(captures()[0].getAbsolutePath());
        int pixel = jpeg.getPixel(1, 1);
        for (int channel : new int[] { Color.red(pixel), Color.green(pixel), Color.blue(pixel) }) {
            // JPEG is lossy, so each channel is checked to be above 0xF0 rather than equal to
            // 0xFF.
            assertTrue(Integer.toHexString(pixel), channel > 0xF0);
        }
    }

    @Test
    public void processImageFillsTheSlotsAndShutdownEndsItsThread() throws Exception {
        // The creation thread stops at the SDK's hidden strings; the detector it would have made is
        // given here, with a classifier that finds one fist in a 40 x 50 box
        dralaFenClassifier classifier = new dralaFenClassifier() {
            public List<Classifier.Recognition> recognizeImage(Bitmap bitmap) {
                return Arrays.asList(new Classifier.Recognition("0", "fist", 0.9f, new RectF(10, 20, 50, 70)));
            }
            public void enableStatLogging(boolean debug) { }
            public String getStatString() { return ""; }
            public void close() { }
        };
        Constructor<dralaFenGestureDetector> detector =
                dralaFenGestureDetector.class.getDeclaredConstructor(AIModel.class, dralaFenClassifier.class);
        // create stops before returning a detector here, so the private constructor is called
        // directly with an empty AIModel.
        detector.setAccessible(true);
        Field gestureDetector = ColorGesture.class.getDeclaredField("m_GestureDetector");
        gestureDetector.setAccessible(true);
        gestureDetector.set(mColorGesture, detector.newInstance(new AIModel(), classifier));

        // Processing runs on another thread, so the loop polls every 10 ms until slot 0 is set and
        // no image is in process, and gives up after five seconds.
        mColorGesture.UpdateImage(7, 8, 6);
        long deadline = System.currentTimeMillis() + 5000;
        while ((!mColorGesture.GetGestureFlag(0) || mColorGesture.IfImageInProcess()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        DetectedGesture gesture = mColorGesture.GetDetectedGesture(0);
        assertEquals("fist", gesture.Name);
        // The position is the box's centre, (10 + 50) / 2 = 30 and (20 + 70) / 2 = 45, and the
        // size is its area, 40 x 50 = 2000.
        assertArrayEquals(new float[] { 30, 45 }, gesture.Position, 0);
        assertEquals(2000, gesture.Size, 0);
        // Only one recognition came back, so the second slot stays empty.
        assertFalse(mColorGesture.GetGestureFlag(1));

        Field handlerThread = ColorGesture.class.getDeclaredField("mHandlerThread");
        handlerThread.setAccessible(true);
        // The thread is fetched before shutdown so the test can still join it afterwards.
        HandlerThread thread = (HandlerThread) handlerThread.get(mColorGesture);
        mColorGesture.ShutdownHandlerThread();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void loadImageReturnTexturePtrUploadsAFileAsATexture() throws Exception {
        Bitmap image = Bitmap.createBitmap(5, 4, Bitmap.Config.ARGB_8888);
        // The PNG sits at the storage root, which the path /image.png below points to.
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "image.png"));
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // A file that is found gives a positive texture id, and a missing file gives 0.
        assertTrue(mColorGesture.loadImageReturnTexturePtr("/image.png", 5, 4) > 0);
        assertEquals(0, mColorGesture.loadImageReturnTexturePtr("/missing.png", 5, 4));
    }

    @Test
    public void refreshGalleryHandsThePathToTheMediaScanner() {
        mColorGesture.refreshGallery("/sdcard/DCIM/ValneRix/clip.mp4");
        // The path reaches the scanner unchanged, and no file at that path is needed for the call
        // to be recorded.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/ValneRix/clip.mp4"));
    }

    @Test
    public void openSystemGalleryAsksForAnImageWithRequestCode102() {
        mColorGesture.OpenSystemGallery();
        // The activity is started for a result, viewing the external images collection under
        // request code 102.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
    }

    @Test
    public void makeAndroidToastShowsTheTextWithTheAskedLength() {
        // true asks for the short toast length and false for the long one.
        mColorGesture.MakeAndroidToast("short one", true);
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        mColorGesture.MakeAndroidToast("long one", false);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void slotsAreEmptyBeforeAnyFrameAndOnlyThreeExist() {
        // A new instance has no frame in process, and every slot has no flag and no gesture.
        assertFalse(mColorGesture.IfImageInProcess());
        for (int i = 0; i < 3; i++) {
            assertFalse(mColorGesture.GetGestureFlag(i));
            assertNull(mColorGesture.GetDetectedGesture(i));
        }
        try {
            // Slot indexes above 2 throw IndexOutOfBoundsException rather than returning false.
            mColorGesture.GetGestureFlag(3);
            fail("slot 3 does not exist");
        } catch (IndexOutOfBoundsException expected) {
            assertNotNull(expected);
        }
    }
}
