/*
 * Runs UpdaterBridge in a separate JVM in target/run/app with -u server. It checks that java8.zip
 * is unpacked into ../Java8, that no ../Java8Tmp is left, and that restart8.bat is written and
 * opened. PATH and XDG_DATA_DIRS point at stubs, so the open shows up in opened.log. A second run
 * without the zip must still exit with status 0.
 */
package bridge;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starts the bridge as a user does, with the Windows shell stand-in from stubs/. */
public class UpdaterBridgeTest {
    private final String basedir = System.getProperty("basedir");
    private final File app = new File(basedir, "target/run/app");

    private int start() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", basedir + "/target/classes", "bridge.UpdaterBridge", "-u", "server");
        builder.directory(app).redirectErrorStream(true).redirectOutput(new File(app, "../out.log"));
        builder.environment().put("XDG_DATA_DIRS", basedir + "/stubs:/usr/share");
        builder.environment().put("PATH", basedir + "/stubs/bin:" + System.getenv("PATH"));
        Process process = builder.start();
        // A hanging bridge is killed after 60 seconds, so the test fails instead of blocking.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the bridge did not exit");
        }
        return process.exitValue();
    }

    @Test
    public void installsRuntimeThenHandsOverToTheRestartScript() throws Exception {
        Installer.deleteDir(app.getParentFile());
        assertTrue(app.mkdirs());
        File zip = new File(app, "java8.zip");
        // bin/ with empty text is a folder entry, so the archive holds a directory with two files
        // under it.
        InstallerTest.zip(zip, false, "bin/", "", "bin/java.exe", "runtime", "bin/lib.dll", "library");

        assertEquals(0, start());
        assertEquals("runtime", Files.readString(new File(app, "../Java8/bin/java.exe").toPath()));
        assertEquals("library", Files.readString(new File(app, "../Java8/bin/lib.dll").toPath()));
        assertFalse(new File(app, "../Java8Tmp").exists());
        List<String> script = Files.readAllLines(new File(app, "restart8.bat").toPath());
        // The sixth script line must relaunch updater.exe with the bridge's own arguments, each
        // quoted.
        assertEquals("@cmd /C updater.exe \"-u\" \"server\"", script.get(5));
        File log = new File(app, "opened.log");
        // opened.log may be written after the bridge exits, so poll up to 100 times at 100 ms.
        for (int i = 0; i < 100 && log.length() == 0; i++) Thread.sleep(100);
        assertEquals("opened " + new File(app, "restart8.bat").getCanonicalPath(), Files.readAllLines(log.toPath()).get(0));

        assertTrue(zip.delete());
        assertEquals(0, start());
    }
}
