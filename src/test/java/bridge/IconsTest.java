/*
 * Checks that Icons.getIcon caches each loaded icon and returns the same fallback icon for an
 * empty or missing name.
 */
package bridge;

import static org.junit.Assert.*;

import javax.swing.ImageIcon;

import org.junit.Test;

public class IconsTest {
    @Test
    public void loadsCachedIconAndFallsBackToUnknown() {
        ImageIcon unknown = Icons.getIcon("");
        assertNotNull(unknown);
        assertSame(unknown, Icons.getIcon("missing.png"));
        ImageIcon tangram = Icons.getIcon("tangram.png");
        assertNotSame(unknown, tangram);
        assertSame(tangram, Icons.getIcon("tangram.png"));
    }
}
