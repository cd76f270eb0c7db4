/*
 * Connects Unity to a gesture detector. Frames arrive either as a GL texture or as a native pixel
 * address, and each is copied into one shared ARGB bitmap. A background handler thread keeps
 * running the detector on that bitmap and stores up to three results, which Unity then reads by
 * slot index. The detector is built on a thread started by the constructor, which messages Unity
 * when it is ready, so calls that depend on the detector must wait for that message. The render
 * thread and the processing thread share bmp, locked on this, and two volatile flags. Other
 * methods save frames as JPEG, manage the video folder, rename recordings for the media scanner,
 * open the gallery and show toasts.
 */
package com.valnerix.unityandroidbridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.dralafen.fingoservice.Classifier;
import com.dralafen.fingoservice.dralaFenGestureDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColorGesture {
    /* Fields */
    static public final String          TAG = "ColorGesture";
    /**
     * Request code passed to startActivityForResult by OpenSystemGallery.
     */
    static private final int            m_PhotoRequestGallery = 102;
    /**
     * Filled in by the creation thread from the detector; static, so it is shared by every
     * instance.
     */
    static private dralaFenGestureDetector.ScreenOrientation
            DESIRED_SCREENORIENTATION;
    /**
     * The detector's preferred input size; its width and height feed
     * algoImageWidth/algoImageHeight and the detector's initialize call.
     */
    static private com.dralafen.fingoservice.env.Size
            DESIRED_PREVIEW_SIZE;
    /**
     * These stay 0 until the creation thread sets them, so GetDesiredResolution returns {0, 0}
     * before Unity receives the creation-finished message.
     */
    private int                         algoImageWidth = 0;
    private int                         algoImageHeight = 0;
    /**
     * Staging buffer for UpdateImage(long, ...), with 4 bytes per pixel at the detector's size,
     * e.g. 640x480 gives 1,228,800 bytes.
     */
    private byte[]                      imageData;
    private dralaFenGestureDetector        m_GestureDetector;
    /**
     * The one frame shared with the processing thread. It is created at the size given to the
     * first UpdateImage call and reused, so later frames must have that same size.
     */
    private Bitmap                      bmp;
    private Activity                    m_Activity;
    /**
     * Always three slots; a null slot means no gesture there. Unity reads them by index 0 to 2.
     */
    private ArrayList<DetectedGesture>  m_DetectedGestureList;
    private Matrix                      m_Matrix;
    private GalleryInsertion            galleryInsertion;
    private VideoRecord                 m_VideoRecord;
    private HandlerThread               mHandlerThread;
    // The flags are shared between the render thread and the handler thread
    private volatile boolean            isImageInProcess = false;
    /**
     * Set by UpdateImage after a frame is fully copied, and cleared by ProcessImage when it takes
     * that frame.
     */
    private volatile boolean            isImageUpdated = false;
    private boolean                     m_UseFrontCamera = true;
    /**
     * Guards the one-time start of the processing thread; it is read and written only by whichever
     * thread calls UpdateImage.
     */
    private boolean                     imageProcessBegan = false;
    /**
     * A one-shot request: SaveBitmap sets it, and the next UpdateImage saves one JPEG and clears
     * it.
     */
    static private boolean              isSaveBmp = false;
    /**
     * Ends with a separator so that file names can be appended directly, as
     * GetVideoSavedDirectory's callers do.
     */
    private String                      m_VideoSavedDirectoryPath;

    static {
        // Loads the library that implements copyByteArray when the class is first loaded; if it
        // can't be found, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("colorgesture-jni");
    }

    /**
     * Returns before the detector exists: m_GestureDetector and imageData stay null, and the
     * resolution stays 0, until the background thread sends _ColorGestureJavaCreationFinished.
     */
    public ColorGesture(Activity activity) {
        // The gesture detector is created and initialized off the calling thread
        Thread thread =  new Thread() {
            public void run() {
                long t0 = SystemClock.uptimeMillis();
                m_GestureDetector = dralaFenGestureDetector.create(activity);
                long t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'create' time: " + (t1-t0) + " ms.");

                t0 = SystemClock.uptimeMillis();
                // Must come first, because every later step here depends on this size.
                DESIRED_PREVIEW_SIZE = m_GestureDetector.desiredScreenSize();
                algoImageWidth = DESIRED_PREVIEW_SIZE.width;
                algoImageHeight = DESIRED_PREVIEW_SIZE.height;
                t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'desiredScreenSize' time: " + (t1-t0) + " ms.");

                t0 = SystemClock.uptimeMillis();
                DESIRED_SCREENORIENTATION = m_GestureDetector.desiredOrientation();
                t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'desiredOrientation' time: " + (t1-t0) + " ms.");

                t0 = SystemClock.uptimeMillis();
                // Allocated only after the width and height are known, at RGBA's 4 bytes per
                // pixel.
                imageData = new byte[algoImageWidth * algoImageHeight * 4];
                t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'new a byte array' time: " + (t1-t0) + " ms.");

                t0 = SystemClock.uptimeMillis();
                m_GestureDetector.initialize(DESIRED_PREVIEW_SIZE, 90);
                t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'initialize' time: " + (t1-t0) + " ms.");

                t0 = SystemClock.uptimeMillis();
                m_GestureDetector.setDetectAllGestures();
                t1 = SystemClock.uptimeMillis();
                Log.i("Unity", "Java ColorGesture 'setDetectAllGestures' time: " + (t1-t0) + " ms.");

                // Sent only after every step above, so the Unity side should wait for it before
                // calling UpdateImage(long, ...), SetUseFrontCamera or ProcessImage.
                UnityPlayer.UnitySendMessage("dralaFenColorGesture", "_ColorGestureJavaCreationFinished", "");
            }
        };
        // Started before the rest of the setup, so that loading the detector overlaps the work
        // below on the calling thread.
        thread.start();

        long t0 = SystemClock.uptimeMillis();
        m_Activity = activity;
        galleryInsertion = new GalleryInsertion();
        long t1 = SystemClock.uptimeMillis();
        Log.i("Unity","Java ColorGesture 'GalleryInsertion' time: " + (t1 - t0) + " ms.");

        t0 = SystemClock.uptimeMillis();
        m_VideoRecord = new VideoRecord(m_Activity);
        t1 = SystemClock.uptimeMillis();
        Log.i("Unity", "Java ColorGesture 'VideoRecord' time: " + (t1-t0) + " ms.");

        t0 = SystemClock.uptimeMillis();
        // Must run before any frame arrives, since ProcessImage and the getters index into this
        // list.
        _InitHandList();
        t1 = SystemClock.uptimeMillis();
        Log.i("Unity", "Java ColorGesture '_InitHandList' time: " + (t1-t0) + " ms.");

        t0 = SystemClock.uptimeMillis();
        // Resolves to <external storage>/DCIM/ValneRix/.
        m_VideoSavedDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                "DCIM" + File.separator + "ValneRix" + File.separator;
        t1 = SystemClock.uptimeMillis();
        Log.i("Unity", "Java ColorGesture 'set video saved path: " + (t1-t0) + " ms.");
    }

    private void _InitHandList() {
        // Pre-filled with three nulls so that set(index) in ProcessImage and the getters stay
        // within bounds; the list size never changes after this.
        m_DetectedGestureList = new ArrayList<DetectedGesture>();
        m_DetectedGestureList.add(null);
        m_DetectedGestureList.add(null);
        m_DetectedGestureList.add(null);
    }

    /* Native methods*/
    private native void copyByteArray(byte[] image, long address,
                                      int size);

    /* Public methods */
    public int[] GetDesiredResolution() {
        // Gives {0, 0} until the creation thread has read the detector's size.
        return new int[] { algoImageWidth, algoImageHeight };
    }

    /**
     * Runs over and over on the processing thread. Each new frame is mapped into the three slots:
     * 1 result fills slot 0 and clears 1 and 2; 2 fill slots 0 and 1 and clear 2; 3 or more fill
     * all three and drop the rest; 0 clears all. Slot objects are reused and changed in place, so
     * an object returned earlier by GetDetectedGesture changes after the next frame.
     */
    public void ProcessImage() {
        // With no new frame this returns at once, and the loop in UpdateImage calls it again
        // straight away.
        if (isImageUpdated) {
            isImageInProcess = true;
            // Cleared before detection starts, so a frame that arrives during detection sets it
            // again and is picked up on the next pass.
            isImageUpdated = false;

            if (bmp != null) {
                List<Classifier.Recognition> recognitions;
                // bmp is not rewritten by UpdateImage while the detector reads it
                synchronized (this) {
                    recognitions = m_GestureDetector.processImage(bmp);
                }
                // Example: a single recognition centered at (120, 80) with a 40x50 box makes slot
                // 0 hold Position {120, 80} and Size 2000.
                if (recognitions.size() == 1) {
                    int index = 0;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(0).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(0).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(0).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(0).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] = recognitions.get(0).getLocation().centerY();
                    // Size is the area of the bounding box, not its width or height.
                    m_DetectedGestureList.get(index).Size = recognitions.get(0).getLocation().width() *
                            recognitions.get(0).getLocation().height();

                    // Clears slots left over from an earlier frame that had more gestures.
                    m_DetectedGestureList.set(1, null);
                    m_DetectedGestureList.set(2, null);

                } else if (recognitions.size() == 2) {
                    int index = 0;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(index).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(index).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(index).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(index).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] = recognitions.get(index).getLocation().centerY();
                    m_DetectedGestureList.get(index).Size = recognitions.get(index).getLocation().width() *
                            recognitions.get(index).getLocation().height();

                    index = 1;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(index).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(index).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(index).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(index).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] = recognitions.get(index).getLocation().centerY();
                    m_DetectedGestureList.get(index).Size = recognitions.get(index).getLocation().width() *
                            recognitions.get(index).getLocation().height();

                    m_DetectedGestureList.set(2, null);
                } else if (recognitions.size() > 2) {
                    int index = 0;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(index).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(index).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(index).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(index).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] = recognitions.get(index).getLocation().centerY();
                    m_DetectedGestureList.get(index).Size = recognitions.get(index).getLocation().width() *
                            recognitions.get(index).getLocation().height();

                    index = 1;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(index).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(index).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(index).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(index).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] =recognitions.get(index).getLocation().centerY();
                    m_DetectedGestureList.get(index).Size =recognitions.get(index).getLocation().width() *
                           recognitions.get(index).getLocation().height();

                    index = 2;
                    if (m_DetectedGestureList.get(index) == null)
                        m_DetectedGestureList.set(index, new DetectedGesture());
                    m_DetectedGestureList.get(index).Id = recognitions.get(index).getId();
                    m_DetectedGestureList.get(index).Confidence = recognitions.get(index).getConfidence();
                    m_DetectedGestureList.get(index).Name = recognitions.get(index).getTitle();
                    m_DetectedGestureList.get(index).Position[0] = recognitions.get(index).getLocation().centerX();
                    m_DetectedGestureList.get(index).Position[1] = recognitions.get(index).getLocation().centerY();
                    m_DetectedGestureList.get(index).Size = recognitions.get(index).getLocation().width() *
                            recognitions.get(index).getLocation().height();
                } else {
                    // reset when nothing is recognized
                    for (int i=0; i<m_DetectedGestureList.size(); i++) {
                        m_DetectedGestureList.set(i, null);
                    }
                }
            } else {
                Log.i("unity", "bmp == null");
                // reset when there is no image
                for (int i=0; i<m_DetectedGestureList.size(); i++) {
                    m_DetectedGestureList.set(i, null);
                }
            }
            // Slot reads by Unity take no lock; this flag is how a caller can tell, through
            // IfImageInProcess, that the slots are being rewritten.
            isImageInProcess = false;
        }
    }

    /**
     * Only sets a request; the save itself happens on the thread that next calls UpdateImage.
     */
    public void SaveBitmap() {
        isSaveBmp = true;
    }

    /**
     * yourfolder is appended straight to the storage root, so it needs a leading and a trailing
     * separator, as in "/Captures/". Write failures are logged and not thrown, and
     * try-with-resources closes the stream on both paths.
     */
    private void SaveBmpToJpg(Bitmap bmp, String yourfolder, String yourfilename){
        String yourSDCardPath = Environment.getExternalStorageDirectory().toString();
        File folderdir = new File(yourSDCardPath + yourfolder);
        folderdir.mkdirs();
        if(!folderdir.exists()){
            folderdir.mkdirs();
        }

        File file = new File(yourSDCardPath + yourfolder, yourfilename);
        try (OutputStream myFileOutputStream = new FileOutputStream(file)) {
            // JPEG at quality 100, the top of compress's 0 to 100 range.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, myFileOutputStream);
            myFileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("unity", "Save Failed");
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("unity", "Save Failed");
        }
    }

    public boolean IfImageInProcess() {
        return isImageInProcess;
    }

    public boolean GetGestureFlag(int index) {
        // index must be 0 to 2; ArrayList.get throws IndexOutOfBoundsException outside that range.
        return m_DetectedGestureList.get(index) != null;
    }

    public DetectedGesture GetDetectedGesture(int index) {
        // Returns the live slot object or null; the processing thread may overwrite its fields at
        // any time.
        return m_DetectedGestureList.get(index);
    }

    public void SetUseFrontCamera(boolean b) {
        m_UseFrontCamera = b;
        // Calls into the detector, so it needs the creation-finished message first.
        m_GestureDetector.SetUseFrontCamera(m_UseFrontCamera);
    }

    public void refreshGallery(String path){
        this.galleryInsertion.insertVideoToMediaStore(m_Activity, path);
    }

    /**
     * Must run on a thread where Unity's GL context is current. It copies the texture's pixels
     * into bmp. The buffer is sized from bmp, so width and height must match those of the first
     * call.
     */
    public void UpdateImage(int texturePtr, int width, int height) {
        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // One byte per channel, e.g. 640x480 ARGB_8888 gives 1,228,800 bytes, matching what the
        // GL_RGBA/GL_UNSIGNED_BYTE read writes.
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getByteCount());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePtr);
        // glReadPixels reads the bound framebuffer, so the texture is attached to one of its own
        // for the read, and the framebuffer that was bound before is bound again after it.
        int[] frameBuffer = new int[2];
        // Saves the current binding into slot 1 before glGenFramebuffers writes the new name into
        // slot 0.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frameBuffer, 1);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texturePtr, 0);
        // Rows come back starting at GL's lower-left origin, and copyPixelsFromBuffer takes them
        // in that order.
        GLES20.glReadPixels( 0, 0 , width, height , GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[1]);
        // Deletes only slot 0, the temporary framebuffer; the binding restored from slot 1 is left
        // alone.
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        // Locks out ProcessImage, so the detector never reads a half-written bitmap.
        synchronized (this) {
            bmp.copyPixelsFromBuffer(buffer);
        }

        // The JPEG is written synchronously on this render thread.
        if (isSaveBmp && bmp != null) {
            String yourFilename = "testimage" + new Date().getTime() + ".jpg";
            SaveBmpToJpg(bmp, "/Captures/", yourFilename);
            isSaveBmp = false;
        }

        // Set only after the copy, so the processing thread always sees a complete frame.
        isImageUpdated = true;
        // Only the first call starts the processing thread; later calls just flag new frames.
        if (!imageProcessBegan) {
            imageProcessBegan = true;
            mHandlerThread = new HandlerThread("imageProcessThread");
            mHandlerThread.start();
            // HandlerThread.getLooper blocks until the new thread has created its Looper.
            Looper looper = mHandlerThread.getLooper();
            Handler handler = new Handler(looper);

            // Keeps polling for updated frames on the handler thread, until ShutdownHandlerThread
            // interrupts it
            handler.post(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        ProcessImage();
                    }
                }
            });
        }
    }

    /**
     * filepath is appended to the storage root, so it should start with a separator. width and
     * height must match the decoded image, because the upload buffer holds exactly the bitmap's
     * bytes. A GL context must be current on the calling thread. Returns 0 when the file is missing
     * or can't be decoded.
     */
    public int loadImageReturnTexturePtr(String filepath, int width, int height)
    {
        // filepath is concatenated with no separator added.
        String finalfilepath = Environment.getExternalStorageDirectory().getAbsolutePath() + filepath;
        Log.d("Unity","loading image1: " + finalfilepath);

        Bitmap Mybitmap = null;

        File f = new File(finalfilepath);
        if(f.exists())
        {
            Mybitmap = BitmapFactory.decodeFile(finalfilepath);
            Log.d("Unity","Bitmap is: " + Mybitmap);
        }
        if(Mybitmap == null)
        {
            // No such file, or not an image: 0 is GL's name for no texture
            return 0;
        }
        Log.d("Unity","1==>");
        ByteBuffer buffer = ByteBuffer.allocate(Mybitmap.getByteCount());
        Log.d("Unity","2==>");
        // Decoded bitmaps default to ARGB_8888, which stores 4 bytes per pixel in the R, G, B, A
        // order that the GL_RGBA upload below reads.
        Mybitmap.copyPixelsToBuffer(buffer);
        Log.d("Unity","3==>");
        int[] textureId = new int[1];
        // The caller owns the returned texture name; this class never deletes it.
        GLES20.glGenTextures(1, textureId, 0);
        int texturePtr = textureId[0];
        Log.d("Unity","4==>");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        Log.d("Unity","5==>");
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturePtr);
        Log.d("Unity","6==>");
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,width, height , 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Log.d("Unity","7==>");
        // Linear filtering without mipmaps and clamp-to-edge wrapping keep the texture complete at
        // level 0 in GLES 2.0, even for sizes that are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        Log.d("Unity","8==>");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Log.d("Unity","9==>");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        Log.d("Unity","10==>");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Log.d("Unity","11==>");
        // Unbinds, so that later GL calls on unit 0 don't change this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        Log.d("Unity","texture id returned: " + texturePtr);
        return texturePtr;
    }

    /**
     * Copies width*height*4 bytes from a native address into imageData, which was sized at the
     * detector's resolution. So width*height must not exceed algoImageWidth*algoImageHeight, and
     * the creation-finished message must have arrived first.
     */
    public void UpdateImage(long addr, int width, int height) {
        copyByteArray(imageData, addr, width * height * 4);

        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // wrap shares imageData without copying it, and copyPixelsFromBuffer reads only as many
        // bytes as bmp holds.
        ByteBuffer buffer = ByteBuffer.wrap(imageData);

        synchronized (this) {
            bmp.copyPixelsFromBuffer(buffer);
        }

        if (isSaveBmp && bmp != null) {
            String yourFilename = "testimage" + new Date().getTime() + ".jpg";
            SaveBmpToJpg(bmp, "/Captures/", yourFilename);
            isSaveBmp = false;
        }

        isImageUpdated = true;
        if (!imageProcessBegan) {
            imageProcessBegan = true;
            mHandlerThread = new HandlerThread("imageProcessThread");
            mHandlerThread.start();
            Looper looper = mHandlerThread.getLooper();
            Handler handler = new Handler(looper);

            // Keeps polling for updated frames on the handler thread, until ShutdownHandlerThread
            // interrupts it
            handler.post(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        ProcessImage();
                    }
                }
            });
        }
    }

    /**
     * Needs an earlier UpdateImage, since that is what creates mHandlerThread. imageProcessBegan
     * stays true afterward, so later UpdateImage calls do not start a new processing thread.
     */
    public void ShutdownHandlerThread(){
        Log.i("unity","ShutdownHandlerThread");
        // Ends the polling loop, so that the looper reaches the quit
        mHandlerThread.interrupt();
        // Quits the looper once the interrupted loop returns; work posted after this is not run.
        mHandlerThread.quit();
    }

    /**
     * Returns null when external storage is not mounted. If the folder can't be created, it shows
     * a toast and still returns the path.
     */
    public String GetVideoSavedDirectory() {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            File file = new File(m_VideoSavedDirectoryPath);

            if(!file.isDirectory()) {
                // if not exist, create a new directory
                boolean mk = (new File(m_VideoSavedDirectoryPath)).mkdirs();
                if(!mk){
                    MakeAndroidToast("Failed creating folder 'sdcard/DCIM/ValneRix/' to save video.", false);
                }
            }
            return m_VideoSavedDirectoryPath;
        }
        return null;
    }

    public void SetRecordingFlag(boolean isRecording) {
        // Only stores the flag on VideoRecord.
        m_VideoRecord.isRecording = isRecording;
    }


    /**
     * Takes the last segment of filePath, finds that name in the video directory, renames it to a
     * fresh ValneRix_ timestamp name, and registers the new name with the media scanner. The old
     * path is then deleted and rescanned off the calling thread.
     */
    public void RefreshGalleryRename(String filePath) {

        // Example: "/sdcard/x/clip.mp4" gives "clip.mp4"; a path with no '/' is used whole.
        String[] nameArray = filePath.split("/");  // using delimetre as /
        String fileName =nameArray[nameArray.length-1];
        final String oldPath = GetVideoSavedDirectory() + fileName;
        // The new name comes from the time of this call, e.g. ValneRix_20240101_120000.mp4.
        final String newPath=GetVideoSavedDirectory() + m_VideoRecord.getSaveFileName();
        Log.d("ShareREC_OnStopRec","ShareREC_OnStopRec rename 0");

        final File source =new File(oldPath);
        final File destination =new File(newPath);
        // The rename runs synchronously, before the new path is handed to the media scanner.
        source.renameTo(destination);

        // Add to gallery
        m_VideoRecord.insertVideoToMediaStore(newPath);
        m_VideoRecord.insertVideoToMediaStore(newPath);

        // The delete and the scan of the old path run on AsyncTask's background executor, not on
        // the calling thread.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                String filepath = source.getAbsolutePath();
                source.delete();
                MediaScannerConnection.scanFile(
                        m_Activity.getApplicationContext(),
                        new String[] { filepath },
                        null, null);
                return null;
            }
        }.execute();
        // System.gc is only a request to the runtime.
        System.gc();
    }

    public void OpenSystemGallery() {
        Intent intent = new Intent(Intent.ACTION_VIEW,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The result is delivered to the Activity's onActivityResult under m_PhotoRequestGallery.
        m_Activity.startActivityForResult(intent, m_PhotoRequestGallery);
    }

    /**
     * Toast.makeText needs a thread with a Looper, such as the UI thread.
     */
    public void MakeAndroidToast(String s, boolean isShort) {
        Toast toast = Toast.makeText(m_Activity, s, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }
}
