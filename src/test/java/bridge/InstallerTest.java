/*
 * Drives Installer.run against java8.zip in the working directory and checks its error messages.
 * It also checks that a failure leaves no ../Java8 folder and that a stale ../Java8Tmp does not
 * block an install. The zip helper is shared with UpdaterBridgeTest, and clean runs before and
 * after every test.
 */
package bridge;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Installer's error paths and a leftover Java8Tmp, run in target/scratch/app. */
public class InstallerTest {
    private final File zip = new File("java8.zip");

    /** Writes a zip of name, text pairs; a name ending in / is a folder. */
    static void zip(File file, boolean stored, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                ZipEntry entry = new ZipEntry(namesAndTexts[i]);
                byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
                // STORED entries need size and CRC set before putNextEntry, and they keep the text
                // as raw bytes, which damagedEntry relies on to find and alter it.
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
            }
        }
    }

    @Before
    @After
    public void clean() {
        // Disposes frames left open, so each test starts without stray windows.
        for (Frame frame : Frame.getFrames()) frame.dispose();
        for (String name : new String[] {"java8.zip", "../Java8Tmp", "../Java8", "../x"}) Installer.deleteDir(new File(name));
    }

    private void assertInstallFails(String expected) {
        try {
            Installer.run();
            fail("no exception");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
        // No failure may leave a finished ../Java8 folder behind.
        assertFalse(new File("../Java8").exists());
    }

    @Test
    public void missingZip() {
        assertInstallFails("Nenájdený súbor " + zip.getAbsolutePath());
    }

    @Test
    public void tempFolderLeftByEarlierRun() throws Exception {
        zip(zip, false, "a.txt", "alpha");
        assertTrue(new File("../Java8Tmp").mkdir());
        Installer.run();
        assertTrue(new File("../Java8/a.txt").isFile());
    }

    @Test
    public void entryOutsideTheFolder() throws Exception {
        // A name that climbs out of the target folder must be refused, with nothing written at
        // ../x.
        zip(zip, false, "../x", "evil");
        assertInstallFails("Chyba pri rozbaľovaní súboru ../x");
        assertFalse(new File("../x").exists());
    }

    @Test
    public void damagedEntry() throws Exception {
        zip(zip, true, "a.txt", "hello");
        String bytes = new String(Files.readAllBytes(zip.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the round trip only turns h into j, keeping
        // length and stored CRC, and only the CRC check can catch it.
        Files.write(zip.toPath(), bytes.replace("hello", "jello").getBytes(StandardCharsets.ISO_8859_1));
        assertInstallFails("Súbor a.txt je poškodený, nesedí CRC");
    }
}
