/*
 * Tests the RMSBackup MIDlet, which acts as its own command listener. The path typed into its
 * form's first text field names the archive file. Backup writes every record store to that file
 * and quits, and restore reads it back and quits. Errors show an "Исключение:" alert and leave the
 * MIDlet running. The expected archive is built by hand so that its byte layout is pinned down.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RMSBackupTest {

    /**
     * Phone.driveC() is the host folder behind the phone path /c:/, so the tests can read and
     * plant archives directly.
     */
    private final File archive = new File(Phone.driveC(), "backup.rms");

    private static MIDlet start(String path) throws Exception {
        MIDlet midlet = Phone.start("RMSBackup", "memory");
        ((TextField) ((Form) Phone.current(midlet)).get(0)).setString(path);
        return midlet;
    }

    /** Store "notes" with records 1 and 3 (2 deleted), and an empty store "empty". */
    private static void stores() throws Exception {
        RecordStore notes = RecordStore.openRecordStore("notes", true);
        for (String r : new String[] {"one", "two", "three"}) {
            notes.addRecord(r.getBytes(), 0, r.length());
        }
        // Deleting ID 2 leaves a gap, which the archive must record so that restore keeps IDs 1
        // and 3.
        notes.deleteRecord(2);
        RecordStore.openRecordStore("empty", true);
    }

    private static String alertTitle(MIDlet midlet) throws Exception {
        return Phone.waitFor(() -> Phone.current(midlet) instanceof Alert ? Phone.current(midlet).getTitle() : null);
    }

    @Test
    public void backupWritesEveryStoreWithItsGapsAndQuits() throws Exception {
        MIDlet midlet = start("/c:/backup.rms");
        stores();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Layout: a header int and the store count, then each store's name and an int equal to its
        // next record ID (4 for notes after three adds, 1 for empty). Each ID below that follows,
        // as the ID with '+', the length and the bytes, or the ID with '-' if deleted.
        out.writeInt(0x524D5300);
        out.writeInt(2);
        // Stores follow the order that listRecordStores returns, so the expected bytes match the
        // MIDlet's order.
        for (String name : RecordStore.listRecordStores()) {
            out.writeUTF(name);
            if (name.equals("notes")) {
                out.writeInt(4);
                out.writeInt(1); out.writeChar('+'); out.writeInt(3); out.write("one".getBytes());
                out.writeInt(2); out.writeChar('-');
                out.writeInt(3); out.writeChar('+'); out.writeInt(5); out.write("three".getBytes());
            } else {
                out.writeInt(1);
            }
        }
        Phone.press(midlet, "commandBackup");
        Phone.ended(midlet);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(archive.toPath()));
    }

    @Test
    public void backupIntoMissingFolderShowsTheExceptionAndStays() throws Exception {
        MIDlet midlet = start("/c:/no/such/backup.rms");
        Phone.press(midlet, "commandBackup");
        assertEquals("Исключение:", alertTitle(midlet));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * The expected exception comes from the final getRecord(2), and the asserts before it must
     * pass first.
     */
    @Test(expected = InvalidRecordIDException.class)
    public void restoreBringsBackRecordsUnderTheirIdsAndQuits() throws Exception {
        MIDlet midlet = start("/c:/backup.rms");
        stores();
        Phone.press(midlet, "commandBackup");
        Phone.ended(midlet);
        midlet = start("/c:/backup.rms");
        RecordStore changed = RecordStore.openRecordStore("notes", true);
        // Record 4 is added after the backup; the later check that the next ID is back at 4 shows
        // restore discarded the change.
        changed.addRecord(new byte[7], 0, 7);
        changed.closeRecordStore();
        Phone.press(midlet, "commandRepair");
        Phone.ended(midlet);

        RecordStore notes = RecordStore.openRecordStore("notes", false);
        assertEquals("one", new String(notes.getRecord(1)));
        assertEquals("three", new String(notes.getRecord(3)));
        assertEquals(4, notes.getNextRecordID());
        notes.getRecord(2);
    }

    @Test
    public void restoreOfAFileWithoutTheHeaderChangesNothingAndShowsTheException() throws Exception {
        // The file begins with bytes other than the header int, so restore must fail before
        // touching any store, and notes keeps its two records.
        Files.write(archive.toPath(), new byte[] {'N', 'O', 'P', 'E', 0, 0, 0, 1});
        MIDlet midlet = start("/c:/backup.rms");
        stores();
        Phone.press(midlet, "commandRepair");
        assertEquals("Исключение:", alertTitle(midlet));
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals(2, RecordStore.openRecordStore("notes", false).getNumRecords());
    }

    @Test
    public void aboutShowsItsAlert() throws Exception {
        MIDlet midlet = start("/c:/backup.rms");
        Phone.press(midlet, "commandAbout");
        assertEquals("Информация", alertTitle(midlet));
    }
}
