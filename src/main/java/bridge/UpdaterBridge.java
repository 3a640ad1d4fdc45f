package bridge;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Tento program slúži ako mostík medzi starým a novým modulom UPDATER.
 * Keďže sa v jave nedá jednoducho premenovať bežiaci program, cieľom bude:
 * 1. Nainštalovať runtime Java8 do ../Java8 (ak ešte nie je inštalovaný)
 * 2. Vypísať skript, ktorý po ukončení tohto programu zmaže
 *    updater.exe, premenuje updater8.exe na updater.exe a spustí updater.exe
 *
 */
public class UpdaterBridge {
    /**
     * Ide odtiaľto
     */
    public static void main(String[] args) {
        try {
            File dirJava8 = new File("../Java8");
            // The directory exists only after Installer's final rename, so a partial extraction
            // never counts as installed.
            if (!dirJava8.isDirectory()) {
                // runtime ešte nie je inštalovaný, nastavím vzhľad GUI
                setLookAndFeel();
                // Spustím inštaláciu
                Installer.run();
            }
            // Spustím updater8
            String argString = getArgString(args);
            restart(argString);
        } catch (Throwable e) {
            msgError(e.toString());
            System.exit(1);
        }
    }

    private static String getArgString(String[] args) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (builder.length() != 0) {
                builder.append(" ");
            }
            // Each argument is quoted, so cmd and updater.exe read it whole: % and " are doubled,
            // and so are backslashes before a " or the closing quote.
            builder.append('"').append(args[i].replace("%", "%%")
                    .replaceAll("(\\\\*)(\"|$)", "$1$1$2").replace("\"", "\"\"")).append('"');
        }
        return builder.toString();
    }

    private static void restart(String cmdParams) throws Exception {
        PrintStream script = null;
        File bat = new File("restart8.bat");
        script = new PrintStream(new FileOutputStream(bat, false));

        script.println("@title Restart programu UPDATER");
        script.println("@echo Pockajte prosim, prebieha restart programu UPDATER po instalacii runtime Java 8");
        // Six pings about one second apart wait roughly five seconds, giving this JVM time to exit
        // and release updater.exe before it is deleted.
        script.println("@ping 127.0.0.1 -n 6 -w 1000 > nul");
        script.println("@del updater.exe");
        script.println("@ren updater8.exe updater.exe");
        script.println("@cmd /C updater.exe " + cmdParams);
        script.println("@del restart8.bat");

        script.flush();
        script.close();

        // The script is opened with its default handler. System.exit then ends this process so the
        // script can replace the executable.
        Desktop.getDesktop().open(bat);

        System.exit(0);
    }


    private static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void msgError(String text) {
        JOptionPane.showMessageDialog(null, text + ".", "Chyba", JOptionPane.ERROR_MESSAGE);
    }
}
