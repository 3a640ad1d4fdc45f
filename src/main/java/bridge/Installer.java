/*
 * Shows a small progress window while unpacking java8.zip from the working directory into
 * ../Java8Tmp, then renames that folder to ../Java8. The order matters: extracting into a
 * temporary folder and renaming only after every entry was written and checked means ../Java8
 * appears only when extraction finished. Callers use run(), which builds, centers and shows the
 * window and then installs on the calling thread; any failure propagates as an exception with a
 * message.
 */
package bridge;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class Installer extends JFrame {
    private GridBagLayout gridBagLayout1 = new GridBagLayout();
    private JLabel jLabelInfo = new JLabel();
    private JProgressBar jProgress = new JProgressBar();

    /**
     * Blocks until extraction and rename are done; the window stays open afterwards.
     */
    public static void run() throws Exception {
        Installer ins = new Installer();

        // Retrieve the size of the screen.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = ins.getSize();
        // Centers the packed frame, e.g. a 1920x1080 screen and a 300x90 frame give (810, 495).
        ins.setLocation(
                (screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
        ins.setVisible(true);
        ins.install();
    }

    public Installer() throws Exception {
        jbInit();
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(284, 87));
        this.setTitle(Nat.nox("Updater Bridge"));
        this.setResizable(true);
        this.setIconImage(Icons.getIcon("tangram.png").getImage());
        // Closing the window does nothing, so the user cannot interrupt an extraction in progress.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.getContentPane().setLayout(gridBagLayout1);
        jLabelInfo.setText(Nat.x("Počkajte prosím, inštaluje sa runtime Java 8"));
        jProgress.setStringPainted(true);
        this.getContentPane().add(jLabelInfo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        this.getContentPane().add(jProgress, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        pack();
    }

    private void install() throws Exception {
        File fileZip = new File("java8.zip");

        // Skontroluj, či je súbor java8.zip
        if (!fileZip.isFile()) {
            throw new Exception(Nat.x("Nenájdený súbor %1", fileZip.getAbsolutePath()));
        }

        // Vytvor temp adresár
        File dirTmp = new File("../Java8Tmp");
        // A Java8Tmp left by an earlier failed run is removed first, as mkdirs() returns false if
        // the directory already exists.
        deleteDir(dirTmp);
        if (!dirTmp.mkdirs()) {
            throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", dirTmp.getAbsolutePath()));
        }

        unzip(fileZip, dirTmp);


        File dirJava8 = new File("../Java8");
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked here.
        if (!dirTmp.renameTo(dirJava8)) {
            throw new Exception(Nat.x("Adresár %1 nie je možné premenovať na %2"
                    , dirTmp.getAbsolutePath(), dirJava8.getAbsolutePath()));
        }
    }

    private void unzip(File fileZip, File destPath) throws Exception {
        ZipFile zip = null;
        InputStream in = null;
        OutputStream out = null;
        long crc;
        try {
            zip = new ZipFile(fileZip);
            // The maximum counts every entry, directories included, while the value advances once
            // per file written.
            jProgress.setMaximum(zip.size());
            int unzipped = 0;
            for (Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zip.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = e.nextElement();
                File ofile = new File(destPath, ze.getName());
                // Canonical paths resolve names such as ../x, so an entry that would land outside
                // destPath stops the extraction.
                if (!isInsideDir(destPath, ofile)) {
                    throw new Exception(Nat.x("Chyba pri rozbaľovaní súboru %1", ze.getName()));
                }
                if (ze.isDirectory()) {
                    // adresár
                    if (!ofile.mkdir()) {
                        throw new Exception(Nat.x("Nie je možné vytvoriť adresár %1", ofile.getAbsolutePath()));
                    }
                    ofile.setLastModified(ze.getTime());
                } else {
                    // súbor
                    in = zip.getInputStream(ze);
                    if (in == null) {
                        throw new Exception(Nat.x("Chyba pri rozbaľovaní súboru %1", ze.getName()));
                    }
                    out = new FileOutputStream(ofile);
                    crc = copyStreamCrc(in, out);
                    // Checked before closing; on mismatch the finally block closes the open
                    // streams.
                    verifyZipCrc(ze, crc);
                    out.close();
                    // Nulling each closed stream leaves the finally block closing only the one in
                    // use when an exception occurs.
                    out = null;
                    // Set after close so no later write changes the timestamp.
                    ofile.setLastModified(ze.getTime());
                    in.close();
                    in = null;
                    jProgress.setValue(++unzipped);
                }
            }
        } finally {
            closeSafe(out);
            closeSafe(in);
            closeSafe(zip);
        }
    }

    /**
     * listFiles returns null for a plain file or a missing path, so recursion stops there; delete
     * failures are ignored.
     */
    static void deleteDir(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        file.delete();
    }

    private static boolean isInsideDir(File dir, File file) throws Exception {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /a/Java8TmpX from passing as inside
        // /a/Java8Tmp.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    private static long copyStreamCrc(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[1024];
        int n;
        CRC32 crc32 = new CRC32();
        // read returns -1 at end of stream; with a 1024-byte buffer it never returns 0 before
        // that.
        while ((n = in.read(buf)) > 0) {
            crc32.update(buf, 0, n);
            out.write(buf, 0, n);
        }
        // The CRC32 value is unsigned in a long, the same form ZipEntry.getCrc uses.
        return crc32.getValue();
    }

    private void verifyZipCrc(ZipEntry ze, long crc) throws Exception {
        long crcInZip = ze.getCrc();
        // getCrc returns -1 when the archive stores no checksum, and then the entry is accepted
        // unchecked.
        if (crcInZip >= 0) {
            // crc je k dispozícii, verifikujeme
            if (crcInZip != crc) {
                throw new Exception(Nat.x("Súbor %1 je poškodený, nesedí CRC", ze.getName()));
            }
        }
    }

    /**
     * Swallows any error so a failing close in a finally block cannot replace the exception
     * already being thrown.
     */
    private static void closeSafe(Closeable obj) {
        if (obj == null) return;
        try {
            obj.close();
        } catch (Throwable e) {
            // Do nothing
        }
    }

    private static void closeSafe(ZipFile zipFile) {
        if (zipFile == null) return;
        try {
            zipFile.close();
        } catch (Throwable e) {
            // Do nothing
        }
    }
}
