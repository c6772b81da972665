/*
 * MIDlet that gets its Display once at construction, shows a new SlideCanvas whenever startApp
 * runs, and ends itself through exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DemoEmbebida extends MIDlet {
    public Display display;

    public DemoEmbebida() {
        this.display = Display.getDisplay(this);
    }

    public void startApp() {
        SlideCanvas canvas = new SlideCanvas(this);
        this.display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        // notifyDestroyed does not make the platform call destroyApp, so cleanup runs here first.
        this.destroyApp(false);
        this.notifyDestroyed();
    }
}
