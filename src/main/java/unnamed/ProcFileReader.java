/*
 * Reads a file into lines.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public final class ProcFileReader {
    /** The file's lines, read as UTF-8; throws when the file can't be read. */
    public static ArrayList<String> readLines(File file) throws IOException {
        // Files.readAllLines throws MalformedInputException, an IOException, on bytes that are not
        // valid UTF-8. The copy into an ArrayList gives callers a list they can change.
        return new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }
}
