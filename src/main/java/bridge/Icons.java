/*
 * Loads icon images from the images folder beside this class on the classpath and caches each by
 * name, so repeated lookups share one ImageIcon. getIcon checks the cache, then getIconNoCached
 * builds the path and loadIcon resolves it; an empty name or missing resource yields the shared
 * unknown.png icon.
 */
package bridge;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class Icons {
    private static final Class resourceObject = Icons.class;
    private static HashMap<String, ImageIcon> icons = new HashMap();
    /**
     * Declared after resourceObject because loadIcon reads it during static initialization; it
     * stays null if unknown.png cannot be found.
     */
    private static final ImageIcon unknownIcon = Icons.getIconNoCached("unknown.png");

    public Icons() {
    }

    public static ImageIcon getIcon(String name) {
        if (name != null && name.length() != 0) {
            ImageIcon icon = icons.get(name);
            if (icon != null) return icon;

            icon = Icons.getIconNoCached(name);
            if (icon == null) {
                // Ikona sa nepodarila načítať, dám ikonu pre neznámu.
                return unknownIcon;
            }
            // Only successful loads are cached, so a missing name is looked up again on every
            // call.
            icons.put(name, icon);
            return icon;
        } else {
            // Chýba názov ikony, dám ikonu pre neznámu.
            return unknownIcon;
        }
    }

    private static ImageIcon getIconNoCached(String name) {
        if (name != null && name.length() != 0) {
            String path = "images/" + name;
            return loadIcon(path);
        } else {
            return null;
        }
    }

    private static ImageIcon loadIcon(String path) {
        // The path has no leading slash, so it resolves inside the bridge package, e.g.
        // bridge/images/tangram.png.
        URL url = resourceObject.getResource(path);
        if (url == null) {
            return null;
        } else {
            return new ImageIcon(url);
        }
    }
}
