/* Stand-in for the maker's separate library (art.library): a message dialog, or the console where no display exists. */
package art.library.gui.flat;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

public class FlatDialog {

    public static void showDialog(Component parent, String title, String message, boolean modal, byte type) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title);
            System.err.println(message);
            return;
        }
        // The type is taken as JOptionPane's message type (0 = error); its dialogs are always modal
        JOptionPane.showMessageDialog(parent, message, title, type);
    }
}
