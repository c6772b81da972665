import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;

/**
 * Arranca DemoEmbebida en el MicroEmulator sin ventana, como lo hace el teléfono,
 * y pulsa sus teclas y comandos por el mismo camino que las del teléfono.
 */
final class Phone {
    /**
     * Prefix of the emulator message. The text after it is the URL passed to platformRequest.
     */
    static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";

    static DemoEmbebida midlet;
    static SlideCanvas canvas;
    // Direcciones que el MIDlet ha pasado al teléfono (platformRequest)
    static final Vector urls = new Vector();

    static void start() throws Exception {
        // Registered before Headless.main, so no request made during start-up is missed.
        Message.addListener((level, title, text, throwable) -> {
            if (text.startsWith(URL_MESSAGE)) urls.addElement(text.substring(URL_MESSAGE.length()));
        });
        // Loads the MIDlet with the system class loader, so the casts to DemoEmbebida and
        // SlideCanvas below, and their static fields, refer to the test's own classes.
        Headless.main(new String[] {"--usesystemclassloader", "DemoEmbebida"});
        waitFor("el MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DemoEmbebida
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof SlideCanvas);
        midlet = (DemoEmbebida) MIDletBridge.getCurrentMIDlet();
        canvas = (SlideCanvas) Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // Corre la tarea en el hilo de eventos del emulador, tras lo que ya tiene en cola
    static void onUi(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the task after the events already queued. The latch tells when it has
        // run.
        Display.getDisplay(midlet).callSerially(() -> { task.run(); done.countDown(); });
        // Fails after 5 s instead of hanging the whole run.
        assertTrue("el emulador no responde", done.await(5, TimeUnit.SECONDS));
    }

    static void key(int gameAction) throws InterruptedException {
        // Only a press is sent, never a release.
        display().keyPressed(canvas.getKeyCode(gameAction));
        onUi(() -> { });
    }

    static void command(Command c) throws InterruptedException {
        display().commandAction(c, canvas);
        onUi(() -> { });
    }

    // Para lo que hacen los hilos del MIDlet (presentación, FIRE, animación, enlaces)
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("sin " + what, System.currentTimeMillis() < end);
        }
    }

    // Los comandos que el teléfono muestra ahora
    static HashSet commands() {
        HashSet shown = new HashSet();
        Object[] ui = display().getCurrentUI().getCommandsUI().toArray();
        for (int i = 0; i < ui.length; i++) shown.add(((CommandUI) ui[i]).getCommand());
        return shown;
    }

    static boolean showing(Command... expected) {
        // Exact set equality, so an extra command fails the check as much as a missing one.
        return commands().equals(new HashSet(Arrays.asList(expected)));
    }

    static Image paint() throws InterruptedException {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Painted on the event thread into an off-screen image, never onto the phone's own screen.
        onUi(() -> canvas.paint(screen.getGraphics()));
        return screen;
    }

    // Color RGB de un punto de lo pintado
    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
