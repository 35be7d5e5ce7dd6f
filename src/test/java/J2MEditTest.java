/*
 * Drives J2MEdit on the headless phone. One test restarts it to check that the text survives an
 * exit, and the other calls startApp again to check that the existing editor is reused rather than
 * rebuilt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class J2MEditTest {

    private static void exit(MIDlet midlet) throws Exception {
        // The exit command goes to the object in J2MEdit's launcher field, which is the listener;
        // the test then waits until the MIDlet has ended.
        java.lang.reflect.Field launcher = J2MEdit.class.getDeclaredField("launcher");
        launcher.setAccessible(true);
        Phone.press(launcher.get(midlet), "commandExit");
        Phone.ended(midlet);
    }

    @Test
    public void exitKeepsTheTextForTheNextStart() throws Exception {
        MIDlet midlet = Phone.start("J2MEdit", "file");
        ((TextBox) Phone.current(midlet)).setString("first draft");
        exit(midlet);

        midlet = Phone.start("J2MEdit", "file");
        TextBox editor = (TextBox) Phone.current(midlet);
        assertEquals("first draft", editor.getString());
        editor.setString("Привет");
        exit(midlet);
        // After the second exit the store still holds one record, so the save overwrote record 1,
        // and the Cyrillic text survives the UTF-8 round trip.
        RecordStore rs = RecordStore.openRecordStore("J2MEdit", false);
        assertEquals(1, rs.getNumRecords());
        assertEquals("Привет", new String(rs.getRecord(1), "UTF-8"));
    }

    @Test
    public void resumeShowsTheSameEditorAsItWasLeft() throws Exception {
        MIDlet midlet = Phone.start("J2MEdit", "memory");
        TextBox editor = (TextBox) Phone.current(midlet);
        editor.setString("unsaved");
        // If show() reread the store, the editor would show "x" instead of the unsaved text.
        RecordStore.openRecordStore("J2MEdit", true).addRecord(new byte[] {'x'}, 0, 1);
        ((J2MEdit) midlet).startApp();
        Thread.sleep(300); // setCurrent takes effect asynchronously
        assertSame(editor, Phone.current(midlet));
        assertEquals("unsaved", editor.getString());
    }
}
