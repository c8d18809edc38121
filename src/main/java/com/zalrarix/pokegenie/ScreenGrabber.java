package com.zalrarix.pokegenie;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalrarix.pokegenie.data.CGRect;
import com.zalrarix.pokegenie.host.FolderScreenSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Captures the screen through MediaProjection: a VirtualDisplay mirrors the screen into an
 * ImageReader, and each new frame is copied so the latest one can be read at any time (the
 * display sends no frame while the screen does not change). Frames are handed out as Images and
 * read into ARGB int buffers.
 * When the host frame folder is configured (FolderScreenSource), the frames come from there
 * instead of the device screen.
 */
public class ScreenGrabber {
    private static final String TAG = "ScreenGrabber";

    @SuppressLint("StaticFieldLeak")
    private static ScreenGrabber instance = null;

    private final MediaProjectionManager projectionManager;
    private final DisplayMetrics rawDisplayMetrics;
    private final DisplayMetrics displayMetrics;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private FolderScreenSource folderSource;
    private Handler handler;
    private int consentResultCode;
    private Intent consentData;

    /** True once the first frame has arrived. */
    public boolean imageReady = false;

    private final Object frameLock = new Object();
    private ByteBuffer lastFrame;
    private int lastWidth;
    private int lastHeight;
    private int lastRowStride;
    private int lastPixelStride;
    private long lastTimestamp;

    private ScreenGrabber(MediaProjectionManager mgr, DisplayMetrics raw, DisplayMetrics dm) {
        projectionManager = mgr;
        rawDisplayMetrics = raw;
        displayMetrics = dm;
    }

    public static ScreenGrabber init(MediaProjectionManager mgr, DisplayMetrics raw, DisplayMetrics dm) {
        if (instance != null) {
            instance.exit();
        }
        instance = new ScreenGrabber(mgr, raw, dm);
        return instance;
    }

    /** The grabber set up by the last init, or null. */
    public static ScreenGrabber getInstance() {
        return instance;
    }

    /**
     * Keeps the consent the user gave (resultCode and data of the MediaProjection consent
     * screen). From Android 10 on the projection may only start once the overlay service runs in
     * the foreground, so Pokefly starts it (startCapture); before that it starts here.
     */
    public void setup(int resultCode, Intent data) {
        handler = new Handler(Looper.getMainLooper());
        if (FolderScreenSource.isConfigured()) {
            folderSource = new FolderScreenSource();
            imageReady = folderSource.hasFrame();
            return;
        }
        consentResultCode = resultCode;
        consentData = data;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startCapture();
        }
    }

    /** Starts the projection with the kept consent; a second call does nothing. */
    public void startCapture() {
        if (folderSource != null || projection != null || consentData == null) {
            return;
        }
        int resultCode = consentResultCode;
        Intent data = consentData;
        int width = rawDisplayMetrics.widthPixels;
        int height = rawDisplayMetrics.heightPixels;
        projection = projectionManager.getMediaProjection(resultCode, data);
        if (projection == null) {
            Log.e(TAG, "no media projection");
            return;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                releaseCapture();
            }
        }, handler);
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        storeFrame(image);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "frame", e);
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        }, handler);
        virtualDisplay = projection.createVirtualDisplay("pokegenie_capture", width, height, rawDisplayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    /** Copies the frame, since the reader's images must be closed at once. */
    private void storeFrame(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer src = plane.getBuffer();
        src.rewind();
        synchronized (frameLock) {
            if (lastFrame == null || lastFrame.capacity() < src.remaining()) {
                lastFrame = ByteBuffer.allocateDirect(src.remaining());
            }
            lastFrame.clear();
            lastFrame.put(src);
            lastFrame.flip();
            lastWidth = image.getWidth();
            lastHeight = image.getHeight();
            lastRowStride = plane.getRowStride();
            lastPixelStride = plane.getPixelStride();
            lastTimestamp = image.getTimestamp();
        }
        imageReady = true;
    }

    private void releaseCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
    }

    public void exit() {
        releaseCapture();
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        consentData = null;
        folderSource = null;
        imageReady = false;
        synchronized (frameLock) {
            lastFrame = null;
        }
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The latest frame, or null when there is none. The caller closes it.
     */
    public Image retriveLatestImage() {
        if (folderSource != null) {
            Image image = folderSource.latestFrame();
            imageReady = image != null;
            if (image != null) {
                lastWidth = image.getWidth();
                lastHeight = image.getHeight();
            }
            return image;
        }
        synchronized (frameLock) {
            if (lastFrame == null) {
                return null;
            }
            return new FrameImage(lastFrame.duplicate(), lastWidth, lastHeight, lastRowStride, lastPixelStride, lastTimestamp);
        }
    }

    /** Width of the captured frames. */
    public int getCaptureWidth() {
        if (folderSource != null && lastWidth == 0) {
            Image image = retriveLatestImage();
            if (image != null) {
                image.close();
            }
        }
        if (lastWidth > 0) {
            return lastWidth;
        }
        return rawDisplayMetrics != null ? rawDisplayMetrics.widthPixels : 0;
    }

    /**
     * The ARGB pixels (row by row) of a rect in capture coordinates, or null when the rect does
     * not lie inside the frame. With a null image the latest frame is used.
     */
    public int[] grabScreenSection(CGRect rect, Image image) {
        if (rect == null) {
            return null;
        }
        boolean own = false;
        if (image == null) {
            image = retriveLatestImage();
            own = true;
            if (image == null) {
                return null;
            }
        }
        try {
            return readPixels(image, rect.x, rect.y, rect.width, rect.height);
        } finally {
            if (own) {
                image.close();
            }
        }
    }

    public ArrayList<int[]> grabScreenSections(ArrayList<CGRect> rects, Image image) {
        if (rects == null) {
            return null;
        }
        ArrayList<int[]> result = new ArrayList<>();
        for (CGRect rect : rects) {
            int[] buffer = grabScreenSection(rect, image);
            if (buffer == null) {
                return null;
            }
            result.add(buffer);
        }
        return result;
    }

    /**
     * The whole frame cut to displayHeight rows (the full frame when displayHeight is 0 or larger),
     * or null when no frame can be had.
     */
    public Bitmap grabScreen(int displayHeight, Image image) {
        boolean own = false;
        if (image == null) {
            image = retriveLatestImage();
            own = true;
            if (image == null) {
                return null;
            }
        }
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            if (displayHeight > 0 && displayHeight < h) {
                h = displayHeight;
            }
            int[] pixels = readPixels(image, 0, 0, w, h);
            if (pixels == null) {
                return null;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } finally {
            if (own) {
                image.close();
            }
        }
    }

    /**
     * Reads a rect of an RGBA_8888 image into ARGB ints, honouring the plane's row and pixel
     * strides.
     */
    public static int[] readPixels(Image image, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > image.getWidth() || y + h > image.getHeight()) {
            return null;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int[] out = new int[w * h];
        int i = 0;
        for (int row = 0; row < h; row++) {
            int offset = (y + row) * rowStride + x * pixelStride;
            for (int col = 0; col < w; col++) {
                int r = buffer.get(offset) & 0xff;
                int g = buffer.get(offset + 1) & 0xff;
                int b = buffer.get(offset + 2) & 0xff;
                int a = buffer.get(offset + 3) & 0xff;
                out[i++] = (a << 24) | (r << 16) | (g << 8) | b;
                offset += pixelStride;
            }
        }
        return out;
    }

    /**
     * A frame held in memory as one RGBA_8888 plane.
     */
    public static class FrameImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        public FrameImage(final ByteBuffer rgba, int width, int height, final int rowStride, final int pixelStride, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return rgba;
                }
            }};
        }

        @Override
        public int getFormat() {
            return PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
