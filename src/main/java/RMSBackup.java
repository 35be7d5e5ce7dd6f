/*
 * A MIDlet form with an archive path field and four commands that copies every record store of
 * this suite into one file, or rebuilds the stores from such a file. The archive holds a header
 * int and a store count. For each store it then holds the name, the next record ID, and one entry
 * per ID from 1 below that: the ID with '+', a length and the bytes, or the ID with '-'. Restore
 * deletes each named store, recreates it and adds one record per saved entry, removing those
 * marked '-'. Either operation quits the application on success. On failure it closes whatever is
 * open and shows the exception message over the form.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class RMSBackup extends MIDlet implements CommandListener {

    private Display display;
    private Form form;
    private Command commandExit = new Command("Выход", Command.BACK, 0);
    private Command commandAbout = new Command("Информация", Command.ITEM, 0);
    private Command commandBackup = new Command("Архивирование", Command.ITEM, 0);
    private Command commandRepair = new Command("Восстановление", Command.ITEM, 0);
    private TextField archive;

    public RMSBackup() {
        display = Display.getDisplay(this);
        form = new Form("RMSBackup");
        form.addCommand(commandExit);
        form.addCommand(commandAbout);
        form.addCommand(commandBackup);
        form.addCommand(commandRepair);
        form.setCommandListener(this);
        // The default path is built from the MIDlet-Name attribute; if that attribute is absent,
        // string concatenation puts "null" in the file name.
        archive = new TextField("Путь к Архиву:", "/c:/data/Images/" + getAppProperty("MIDlet-Name") + ".rms", 255, TextField.ANY);
        form.append(archive);
    }

    public void startApp() {

        display.setCurrent(form);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    private void quitApp() {
        // destroyApp does nothing in this class, so notifyDestroyed is the call that actually ends
        // the MIDlet.
        destroyApp(false);
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == commandExit) {
            quitApp();
        } else if (c == commandBackup) {
            store();
        } else if (c == commandRepair) {
            restore();
        } else if (c == commandAbout) {
            Alert alert = new Alert("Информация");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("RMSBackuper\r\nPetrov I.I.\rt.Sampletown, 2007\r\n"
                    + "user-x мини изменение, 2011.02.08\n"
                    + "Утилита для создания резервной копии данного приложения " +
                    "(RMS) в файловой системе телефона и восстановления её от туда. "
                    + "Перед выполнением процедуры архивации/восстановления нужно выбрать файл архива. "
                    + "По умолчанию имя архива соответствует названию приложения с расширением rms.\n"
                    + "Если возникло исключение смените путь на верный или другой.");
            // Passing the form as the next displayable returns the user to it once the alert is
            // dismissed.
            display.setCurrent(alert, form);
        }
    }

    /** Создание архива */
    private void store() {
        FileConnection fc = null;
        DataOutputStream dos = null;
        RecordStore rs = null;
        try {
            // READ_WRITE mode is needed because an existing file at this path is deleted and then
            // created anew before writing.
            fc = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            dos = fc.openDataOutputStream();
            dos.writeInt(0x524D5300); //RMS\0
            String stores[] = RecordStore.listRecordStores();
            // listRecordStores returns null when the suite owns no stores; writing a count of 0
            // still gives restore a well-formed, empty archive.
            if (stores != null) {
                dos.writeInt(stores.length);
                for (int i = 0; i < stores.length; i++) {
                    rs = RecordStore.openRecordStore(stores[i], false);
                    dos.writeUTF(rs.getName());
                    // getNextRecordID is one more than the highest ID the store has assigned, so
                    // the loop covers every possible ID; for example, c = 4 writes entries for IDs
                    // 1, 2 and 3.
                    int c = rs.getNextRecordID();
                    dos.writeInt(c);
                    for (int j = 1; j < c; j++) {
                        // An ID whose record was deleted makes getRecordSize or getRecord throw;
                        // it is written as '-' so that restore can recreate the gap.
                        try {
                            byte[] b = new byte[rs.getRecordSize(j)];
                            rs.getRecord(j, b, 0);
                            dos.writeInt(j);
                            dos.writeChar('+');
                            dos.writeInt(b.length);
                            dos.write(b);
                        } catch (Exception e) {
                            dos.writeInt(j);
                            dos.writeChar('-');
                        }
                    }
                    rs.closeRecordStore();
                }
            } else {
                dos.writeInt(0);
            }
            // Each store was already closed inside the loop, so only the stream and the connection
            // remain to be closed before quitting.
            dos.close();
            fc.close();
            quitApp();
        } catch (Exception e) {
            // rs still refers to the last store opened, which may or may not have been closed
            // before the failure.
            close(rs, dos, fc);
            Alert alert = new Alert("Исключение:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString(e.getMessage());
            display.setCurrent(alert, form);
        }
    }

    /** Восстановление */
    private void restore() {
        FileConnection fc = null;
        DataInputStream dis = null;
        RecordStore rs = null;
        try {
            // The file must already exist; otherwise opening the input stream throws, and the
            // catch below reports the message.
            fc = (FileConnection) Connector.open("file://" + archive.getString(), Connector.READ);
            dis = fc.openDataInputStream();
            // A file without this header restores nothing and is shown as an exception.
            if (dis.readInt() == 0x524D5300) { //RMS\0
                int c = dis.readInt();
                for (int i = 0; i < c; i++) {
                    String n = dis.readUTF();
                    try {
                        // Deleting first gives a fresh, empty store whose IDs start again at 1;
                        // the exception for a store that does not exist yet is ignored.
                        RecordStore.deleteRecordStore(n);
                    } catch (Exception e) {
                    }

                    rs = RecordStore.openRecordStore(n, true);
                    // The loop then reads exactly nextId - 1 entries, matching the count that
                    // store wrote.
                    int nextId = dis.readInt();
                    for (int j = 1; j < nextId; j++) {
                        // The saved ID is read and discarded because entries come in ascending
                        // order and addRecord in the fresh store hands out the same IDs in turn.
                        dis.readInt();
                        char k = dis.readChar();
                        // An empty record is added for every entry, even a '-' one, so the next
                        // entry lands on the following ID. For example, entries 1 '+', 2 '-', 3
                        // '+' restore IDs 1 and 3, with ID 2 deleted.
                        int id = rs.addRecord(null, 0, 0);
                        if (k == '+') { //пишем запись
                            int l = dis.readInt();
                            byte[] b = new byte[l];
                            dis.readFully(b);
                            rs.setRecord(id, b, 0, b.length);
                        } else {
//удаляем запись, но сохраняем совпадения RecordId
                            rs.deleteRecord(id);
                        }
                    }
                    rs.closeRecordStore();
                }
            } else {
                throw new IOException("Файл не является архивом RMS");
            }
            dis.close();
            fc.close();
            quitApp();
        } catch (Exception e) {
            close(rs, dis, fc);
            Alert alert = new Alert("Исключение:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString(e.getMessage());
            display.setCurrent(alert, form);
        }
    }

    /** Closes what a failed archiving or restore left open; a part that is null or already closed is skipped. */
    private static void close(RecordStore rs, Object stream, FileConnection fc) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        try {
            // The stream is typed Object so that one helper can close store's output stream and
            // restore's input stream.
            if (stream instanceof DataInputStream) {
                ((DataInputStream) stream).close();
            } else if (stream != null) {
                ((DataOutputStream) stream).close();
            }
        } catch (Exception e) {
        }
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
        }
    }
}
