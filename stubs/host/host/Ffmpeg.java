/*
 * Host stand-in helper: runs Debian's ffmpeg tools and returns their standard output.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Ffmpeg {
    private Ffmpeg() {
    }

    public static byte[] bytes(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toByteArray();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String run(String... command) {
        return new String(bytes(command), StandardCharsets.UTF_8);
    }
}
