/*
 * Static helpers that read a whole file as UTF-8 text and write a string's bytes, in a given
 * charset, to a stream.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {}

    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeText(OutputStream os, String text, Charset charset) throws IOException {
        // The stream is neither flushed nor closed here, so the caller keeps ownership of it.
        os.write(text.getBytes(charset));
    }
}
