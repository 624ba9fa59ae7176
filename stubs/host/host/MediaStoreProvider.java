/*
 * Host stand-in: the device's MediaStore (authority "media"). It answers the collections
 * external/video/media and external/audio/media, and single items under them, from the real
 * files on the device's external storage; durations come from Debian's ffprobe.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "3gp", "webm", "avi", "mov");
    private static final List<String> AUDIO = Arrays.asList("aac", "amr", "flac", "m4a", "mp3", "ogg", "opus", "wav");
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        List<String> types = segments.get(1).equals("video") ? VIDEO : AUDIO;
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), types, files);
        files.sort(Comparator.comparing(File::getName));
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.DURATION};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : files) {
            long id = ids.computeIfAbsent(file.getAbsolutePath(), path -> (long) ids.size() + 1);
            if (segments.size() > 3 && id != Long.parseLong(segments.get(3))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], file, id);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void collect(File directory, List<String> types, List<File> out) {
        File[] children = directory.listFiles();
        for (File child : children == null ? new File[0] : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                collect(child, types, out);
            } else if (types.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase())) {
                out.add(child);
            }
        }
    }

    private static Object value(String column, File file, long id) {
        String name = file.getName();
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DATA:
                return file.getAbsolutePath();
            case MediaStore.MediaColumns.TITLE:
                return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            case MediaStore.Audio.AudioColumns.ALBUM:
                return file.getParentFile().getName();
            case MediaStore.Audio.AudioColumns.ARTIST:
                return "<unknown>";
            case MediaStore.Audio.AudioColumns.DURATION:
                String seconds = Ffmpeg.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                        file.getAbsolutePath());
                return seconds.trim().matches("[0-9.]+") ? (long) (Double.parseDouble(seconds.trim()) * 1000) : null;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Android's MediaStore returns a MIME type here, but this stub returns null.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update all throw here, whereas Android's MediaStore accepts writes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
