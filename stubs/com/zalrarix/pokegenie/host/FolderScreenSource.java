// Stands in for the device screen that MediaProjection mirrors (the host): when the setting
// names a folder, ScreenGrabber takes its frames from the PNG files there instead.
package com.zalrarix.pokegenie.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrarix.pokegenie.ScreenGrabber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Serves the screen from a folder of PNG files: the screen shows the file whose name sorts last,
 * so adding a file is the screen changing. The folder is named by the system property
 * "pokegenie.screen.folder" (or the environment variable POKEGENIE_SCREEN_FOLDER).
 */
public class FolderScreenSource {
    public static final String SETTING = "pokegenie.screen.folder";

    private String cachedPath;
    private long cachedModified;
    private ByteBuffer cachedPixels;
    private int cachedWidth;
    private int cachedHeight;
    private long frameCount = 0;

    public static String folderSetting() {
        String folder = System.getProperty(SETTING);
        if (folder == null || folder.isEmpty()) {
            folder = System.getenv("POKEGENIE_SCREEN_FOLDER");
        }
        if (folder == null || folder.isEmpty()) {
            return null;
        }
        return folder;
    }

    public static boolean isConfigured() {
        return folderSetting() != null;
    }

    private File currentFile() {
        String folder = folderSetting();
        if (folder == null) {
            return null;
        }
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        File last = null;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".png")) {
                if (last == null || f.getName().compareTo(last.getName()) > 0) {
                    last = f;
                }
            }
        }
        return last;
    }

    public boolean hasFrame() {
        return currentFile() != null;
    }

    /** The frame on the screen now, or null when the folder holds none. */
    public ScreenGrabber.FrameImage latestFrame() {
        File file = currentFile();
        if (file == null) {
            return null;
        }
        if (!file.getPath().equals(cachedPath) || file.lastModified() != cachedModified) {
            Bitmap bitmap = null;
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
            if (bitmap == null) {
                return null;
            }
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
            // The plane holds R, G, B, A bytes, as an RGBA_8888 image plane does. The bytes are
            // written from the colours, since the memory order of an ARGB_8888 bitmap depends on
            // the graphics library (B, G, R, A on some hosts).
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
            for (int p : argb) {
                buffer.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            }
            buffer.flip();
            cachedPixels = buffer;
            cachedWidth = bitmap.getWidth();
            cachedHeight = bitmap.getHeight();
            cachedPath = file.getPath();
            cachedModified = file.lastModified();
            bitmap.recycle();
        }
        frameCount++;
        return new ScreenGrabber.FrameImage(cachedPixels.duplicate(), cachedWidth, cachedHeight, cachedWidth * 4, 4, frameCount);
    }
}
