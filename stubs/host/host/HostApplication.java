/*
 * Host stand-in: the device under Robolectric. Its FFmpeg is Debian's /usr/bin/ffmpeg, linked to
 * <files dir>/ffmpeg where FFmpegAndroid runs it; the device reports the CPU ABI "mips", for which
 * the library ships no binary, so loadBinary says "not supported" and execute runs the real ffmpeg.
 * Its MediaStore is MediaStoreProvider, over the real files on external storage. As on a device,
 * the app's ApplicationInfo is its own copy, apart from the package manager's: FFmpegAndroid's
 * debug check writes into its flags.
 */
package host;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HostApplication extends Application {
    private ApplicationInfo info;

    @Override
    public ApplicationInfo getApplicationInfo() {
        if (info == null) {
            info = new ApplicationInfo(super.getApplicationInfo());
        }
        return info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        // A new device: FFmpeg's singleton would still hold the files dir of an earlier one.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        File ffmpeg = new File(getFilesDir(), "ffmpeg");
        try {
            if (!ffmpeg.exists()) {
                Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
