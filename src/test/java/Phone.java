import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs one MIDlet of the suite in MicroEmulator's headless host, as the phone would. */
class Phone {

    static MIDlet start(String midlet, String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", midlet});
        return waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != before && m.getClass().getName().equals(midlet) && current(m) != null ? m : null;
        });
    }

    static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Fires the command that the listener keeps in the named field. */
    static void press(Object listener, String command) throws Exception {
        java.lang.reflect.Field f = listener.getClass().getDeclaredField(command);
        f.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) listener).commandAction((Command) f.get(listener), null);
    }

    /** Waits until the host's launcher has taken the MIDlet's place. */
    static void ended(MIDlet midlet) throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet ? midlet : null);
    }

    /** The folder that the phone's root c: stands for. */
    static File driveC() {
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:");
        c.mkdirs();
        return c;
    }

    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
