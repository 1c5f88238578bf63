package com.zalvavio.foundation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalvavio.foundation.base.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file Logger keeps entries at or above its level, and its RollingLogStream moves the file to
 * "_old" with a closing line once it passes its size, then carries on in a fresh file. FileUtil,
 * which opens the log files, creates a missing file when asked to.
 */
public class LoggerTest
{
    @Test
    public void writesLevelledEntriesAndRollsAtSize(@TempDir Path dir) throws Exception
    {
        String path = dir.resolve("app.log").toString();
        File old = new File(path + "_old");
        Logger log = new Logger(path, 1000);
        log.setLevel(Logger.WARNING);

        log.writeEntry(Logger.INFORMATIVE, "hidden");
        log.writeEntry(Logger.FAILURE, "shown");
        for (int i = 0; !old.exists() && i < 100; i++)
            log.writeEntry(Logger.FATAL, "filler-" + i);
        log.writeEntry(Logger.FAILURE, "after-roll");
        log.closeOutput();

        String rolled = Files.readString(old.toPath());
        String current = Files.readString(Path.of(path));
        assertTrue(old.length() > 1000);
        assertTrue(rolled.contains(",Failure,shown"));
        assertTrue(rolled.contains(",Fatal,filler-0"));
        assertFalse(rolled.contains("hidden"));
        assertTrue(rolled.endsWith("<<<<<<<<<< Log has been closed and a new one created >>>>>>>>>>>>"));
        assertTrue(current.contains(",Failure,after-roll"));
        assertFalse(current.contains("shown"));
    }

    @Test
    public void fileUtilCreatesAMissingFileWhenAsked(@TempDir Path dir)
    {
        File missing = dir.resolve("new.log").toFile();
        assertTrue(FileUtil.existsOrCreate(missing.getPath(), true));
        assertTrue(missing.exists());
    }
}
