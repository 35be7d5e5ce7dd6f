/*
 * Keeps one text in record 1 of the "J2MEdit" record store, encoded as UTF-8. The first show()
 * builds a TextBox and fills it from that record; the exit command writes the text back and then
 * ends the MIDlet. commandAction reads the editor that show() creates, so show() must run first,
 * and failures on either path raise an alert that returns to the editor.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/** Экран редактора J2MEdit: текст хранится одной записью (UTF-8) в хранилище J2MEdit. */
public class v implements CommandListener {

    private J2MEdit midlet;
    private Display display;
    private TextBox editor;
    private Command commandExit = new Command("Выход", Command.BACK, 0);

    public v(J2MEdit midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
    }

    /** The first call builds the editor from the record store; later calls show it as it was left. */
    public void show() {
        if (editor == null) {
            // A saved text longer than 5000 characters cannot fit, so setString throws and the
            // catch below reports it.
            editor = new TextBox("J2MEdit", "", 5000, TextField.ANY);
            editor.addCommand(commandExit);
            editor.setCommandListener(this);
            try {
                RecordStore rs = RecordStore.openRecordStore("J2MEdit", true);
                if (rs.getNumRecords() > 0) {
                    byte[] b = rs.getRecord(1);
                    if (b != null) {
                        editor.setString(new String(b, "UTF-8"));
                    }
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                showException(e);
                // Returning skips setCurrent(editor), so the alert set by showException stays on
                // screen.
                return;
            }
        }
        display.setCurrent(editor);
    }

    public void commandAction(Command c, Displayable d) {
        try {
            byte[] b = editor.getString().getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore("J2MEdit", true);
            // The first save adds the record, which in a fresh store gets ID 1; later saves
            // overwrite record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
            // This is reached only after the store has been written and closed, so a failed save
            // keeps the MIDlet running behind the alert.
            midlet.destroyApp(true);
        } catch (Exception e) {
            showException(e);
        }
    }

    private void showException(Exception e) {
        Alert alert = new Alert("Исключение:");
        alert.setTimeout(Alert.FOREVER);
        alert.setString(e.getMessage());
        // The alert has no timeout, so it stays until the user dismisses it, and then the editor
        // becomes current again.
        display.setCurrent(alert, editor);
    }
}
