/* Stand-in for the maker's separate library (art.library): the look and feel of the program's windows. */
package art.library.gui;

import javax.swing.UIManager;

public class FlatGUI {

    // Sets the system look and feel; a failure (or a machine without display) leaves the default.
    public static void initialise() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable e) {
            // The default look and feel stays
        }
    }
}
