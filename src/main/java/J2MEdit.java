/*
 * Minimal MIDlet that creates one launcher object at construction, calls its show method on every
 * start, and ends itself when destroyed.
 */
import javax.microedition.midlet.MIDlet;

public class J2MEdit extends MIDlet {
    private v launcher;

    public J2MEdit() {
        launcher = new v(this);
    }

    public void startApp() {
        launcher.show();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
