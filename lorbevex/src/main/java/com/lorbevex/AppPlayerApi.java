/*
 * Bridges Java to a native media player library: a static block loads the library, and most
 * operations are static native methods. createPlayer returns a long handle. The caller keeps this
 * handle and passes it as the first argument to the per-player methods, such as setPlayerSource,
 * start, pause, stop and destroy. Events come back through an AppPlayerProgress object registered
 * with setProgressCallback. init registers the cache directory with native code and prepares the
 * temporary directory.
 */
package com.lorbevex;

import android.view.Surface;

import java.io.File;

public class AppPlayerApi {
    static {
        // Runs once when the class is initialized, so every native method here depends on this
        // load succeeding. If the library cannot be found, class initialization fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("OKSMARTPLAY");
    }

    /**
     * Receives events from the native side. In the four abstract methods, the first two parameters
     * give the player handle and the channel the event belongs to.
     */
    public interface AppPlayerProgress {
        public void app_player_progress(long nativeObj, int channel, int event, int id, int current, int total, int progress, int rate, long time, long speed);
        public void app_player_gps_info(long nativeObj, int channel, int timeStamp, float longitude, float latitude, float speed, float heading);
        public void app_player_head_info(long nativeObj, int channel, int width, int height);
        public void app_player_draw_info(long nativeObj, int channel, int event, int count, float X, float Y, float Width, float Height);
        /**
         * Has an empty default body, so implementations that do not track MP4 save progress need
         * not override it.
         */
        public default void onSaveMp4Progress(int taskId, int progress) {
        }
    }


    public enum AppPlayerSourceType {
        AppPlayerFileSource,         // 本地文件
        AppPlayerLiveSource,         // 在线设备
        AppPlayerCardSource,         //云卡
        AppPlayerNetworkSource,      //rtsp or rtmp
        AppPlayerTimeLineSource,     //在线历史记录
        AppPlayerSubSource,          //子码流
        AppPlayerLocalSource         // 池化后的Player
    }

    public enum AppPlayerRecordType {
        AppPlayerRecordADPCM,
        AppPlayerRecordG711,
        AppPlayerRecordPCM,
    }

    public enum AppPlayerSoundTouch {
        AppPlayerSoundTouch_0,
        AppPlayerSoundTouch_1,
        AppPlayerSoundTouch_2,
    }

    /**
     * Takes no player handle, so the registered object is not tied to a single player. Each event
     * carries nativeObj to say which player it concerns.
     */
    public static native void setProgressCallback(AppPlayerProgress progress);

    /**
     * Returns the long handle that the per-player methods take as object or obj. The overload
     * below adds a hardware argument.
     */
    public static native long createPlayer(long textureId, Surface surface, int width, int height, int audioRate);

    public static native long createPlayer(long textureId, Surface surface, int width, int height, int audioRate, int hardware);

    /**
     * checkPlayerSource below has exactly the same parameters, so the two can be given identical
     * arguments.
     */
    public static native boolean setPlayerSource(long object, int source_type, String device_id, String[] pArray, long start_time, long[] info);

    public static native boolean checkPlayerSource(long object, int source_type, String device_id, String[] pArray, long start_time, long[] info);

    public static native void changeSize(long object, int width, int height);

    public static native boolean switchCamera(long object, int cameraType);

    public static native boolean changeCameraSourceVideoFrame(long object, int FrameNum);

    public static native int getCameraPosition(long object);

    public static native boolean start(long object);

    public static native boolean enableSubPlayer(long object, long subObject);

    public static native boolean enableSub2Player(long object, long subObject);

    public static native boolean enableSub3Player(long object, long subObject);

    public static native boolean enableSub4Player(long object, long subObject);

    public static native boolean disableSubPlayer(long object);

    public static native boolean setProgress(long object, int duration, int nCurPos, int nSeqID);

    public static native boolean pause(long object);

    public static native boolean resume(long object);

    public static native boolean screenshot(long object, String rootPath, int width, int height, float percentX, float percentY, int upDown);

    public static native boolean stop(long object);

    public static native boolean startVoice(long object);

    public static native boolean stopVoice(long object);

    public static native boolean startVoiceRecord(long object, int sample_rate);

    public static native boolean setSoundTouch(long object, int enable);

    public static native boolean speed(long object, double currentSpeed);

    /**
     * Returns an int rather than the boolean status used by most calls here. saveNVR adds a
     * channelMap argument.
     */
    public static native int save(long obj, String file_path, int start, int end);

    public static native int saveNVR(long obj, String file_path, int start, int end, int channelMap);

    public static native boolean startDown(long object, String path);

    public static native boolean stopDown(long object);

    public static native boolean saveMP4(String srcPath, String destPath, int withSub, int width, int height);

    public static native boolean saveMP4(String srcPath, String destPath, int withSub, int width, int height, int audioRate);

    public static native boolean saveMP4Progress(String srcPath, String destPath, int withSub, int width, int height, int audioRate, int taskId);

    public static native boolean tsToMP4(String srcPath, String destPath);

    public static native boolean mergeTSFiles(String[] paths, int count, String destPath, int fileType);

    public static native boolean saveMP4Rate(String srcPath, String destPath, double rate);

    public static native boolean saveWAVE(String srcPath, String destPath, int channels, int sampleFormat, int sampleRate);

    public static native boolean clearCache(long object);

    public static native boolean stopVoiceRecord(long obj);

    public static native boolean destroy(long object);

    private static native void setCacheDir(String path);

    private static native String getTmpfileDirPath();

    /**
     * Registers cacheDir with native code first, then rebuilds the temporary directory from the
     * path that native code reports.
     */
    public static void init(File cacheDir) {
        setCacheDir(cacheDir.getAbsolutePath());
        File file = getTmpfileDir();
        try {
            if (file.exists()) {
                // File.delete removes only a file or an empty directory. A non-empty temporary
                // directory survives this step, and mkdirs then leaves it in place.
                file.delete();
            }
            // Also creates missing parent directories. Its boolean result is ignored and any
            // exception in this block is swallowed, so init never reports a failure.
            file.mkdirs();
        } catch (Exception e) {

        }
    }

    /**
     * Builds a new File from the native path on every call and does not check that the directory
     * exists.
     */
    public static File getTmpfileDir() {
        return new File(getTmpfileDirPath());
    }
}
