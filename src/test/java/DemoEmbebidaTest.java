/*
 * Drives the running MIDlet through Phone, one test per user task, and checks the canvas state and
 * the shown commands after each key or command. All tests share one emulator and one canvas,
 * started once in start, so most tests begin with backToMainMenu to leave whatever screen the
 * previous test left. NAME_ASCENDING makes job1 run first, while the splash can still be seen. The
 * helpers build on each other: select moves the cursor in the current menu, and openNews uses both
 * to reach the news info screen. Work done on the MIDlet's own threads is awaited with
 * Phone.waitFor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Lo que hace un usuario con el teléfono, una prueba por tarea, en el orden de su nombre. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoEmbebidaTest {
    /**
     * Set once by start and read by every test. As the tests assert, current indexes screens: 0 is
     * the splash, 1 the main menu, and each open goes one index deeper.
     */
    static SlideCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.canvas;
    }

    /**
     * Relies on each LEFT lowering current by one, as job5 checks, so from screens[3] it takes two
     * presses. On the splash or the main menu it presses nothing.
     */
    static void backToMainMenu() throws InterruptedException {
        while (canvas.current > 1) Phone.key(LEFT);
    }

    /**
     * Three UPs return to the first item from any of the first four positions, since UP stops at
     * the first item. Then up to three DOWNs stop as soon as getNext matches, so only the first
     * four items can be reached. The assert fails at once when the name is not among them.
     */
    static void select(String next) throws InterruptedException {
        // Read once: as job2 shows, UP and DOWN change the selection inside this same screen
        // object.
        ScreenView menu = canvas.screens[canvas.current];
        for (int i = 0; i < 3; i++) Phone.key(UP);
        for (int i = 0; i < 3 && !next.equals(menu.getNext()); i++) Phone.key(DOWN);
        assertEquals(next, menu.getNext());
    }

    // SlideCanvas crea sus comandos al cargarse, dentro del emulador ya arrancado
    static boolean showingMainCommands() {
        // True only when exactly these five commands are shown, because showing compares the two
        // sets for equality.
        return Phone.showing(SlideCanvas.cmdExit, SlideCanvas.cmdOpen, SlideCanvas.cmdGoEmotion,
                SlideCanvas.cmdHelp, SlideCanvas.cmdAbout);
    }

    /**
     * The main menu is at index 1, so the opened screen lands one level deeper, in screens[2].
     * Phone.command has already drained the event queue, so the cast can be done right away.
     */
    static TextPanel openNews() throws InterruptedException {
        backToMainMenu();
        select("I_Noticias.txt");
        Phone.command(SlideCanvas.cmdOpen);
        return (TextPanel) canvas.screens[2];
    }

    @Test
    public void job1StartShowsSplashThenMainMenu() throws Exception {
        // Holds only while the splash is still up, which is why the class's method order puts job1
        // first.
        assertEquals(0, canvas.current);
        Image splash = Phone.paint();
        // Samples an off-screen copy painted on the UI thread. Phone.pixel drops alpha, so the
        // colors are compared as 24-bit RGB.
        assertEquals("el logo, en el centro", 0xDDDDDD, Phone.pixel(splash, canvas.getWidth() / 2, canvas.getHeight() / 2));
        assertEquals("sobre blanco", 0xFFFFFF, Phone.pixel(splash, 0, 0));

        // Waits for the screen switch and for the main commands together, so the command check
        // below does not race the switch.
        Phone.waitFor("el menú principal", () -> canvas.current == 1 && Phone.commands().contains(SlideCanvas.cmdAbout));
        MenuScreen menu = (MenuScreen) canvas.screens[1];
        assertEquals("Menú principal", menu.title);
        assertEquals(3, menu.size());
        assertTrue(showingMainCommands());
    }

    /**
     * The timeout bounds backToMainMenu's loop, which has no limit of its own.
     */
    @Test(timeout = 10000)
    public void job2MoveInMenu() throws Exception {
        backToMainMenu();
        ScreenView menu = canvas.screens[1];
        Phone.key(UP);
        assertEquals("se para en el primero", "I_Noticias.txt", menu.getNext());
        Phone.key(DOWN);
        assertEquals("Servicios.txt", menu.getNext());
        // The second DOWN here tries to go past the third and last item and must leave the cursor
        // on it.
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals("se para en el último", "I_AcercaDe.txt", menu.getNext());
        Phone.key(UP);
        assertEquals("Servicios.txt", menu.getNext());

        // Un menú vacío, o uno cuyo item elegido no cabe en la pantalla, se pinta sin colgar el teléfono;
        // en el vacío no hay nada que abrir
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // A name with no screen gives an empty menu rather than null, and both its getNext and its
        // getImage answer null.
        MenuScreen empty = canvas.loader.loadScreen(canvas.getWidth(), canvas.getHeight(), "NoExiste.txt");
        empty.paint(screen.getGraphics());
        assertNull(empty.getNext());
        assertNull(empty.getImage());
        canvas.loader.loadScreen(canvas.getWidth(), 40, "Inicial.txt").paint(screen.getGraphics());
    }

    @Test
    public void job3OpenSelectedItem() throws Exception {
        backToMainMenu();
        // FIRE is handled off the event thread, so the screen change is awaited instead of being
        // checked directly.
        select("Servicios.txt");
        Phone.key(FIRE);
        Phone.waitFor("el submenú", () -> canvas.current == 2 && Phone.commands().contains(SlideCanvas.cmdOpen));
        assertEquals("Servicios", ((MenuScreen) canvas.screens[2]).title);
        // The submenu swaps the main commands for back, emotion and open.
        assertTrue(Phone.showing(SlideCanvas.cmdBackNav, SlideCanvas.cmdEmotion, SlideCanvas.cmdOpen));

        TextPanel news = openNews();
        assertEquals("Noticias", news.header);
        Image icon = ((TextBlock) ((MenuScreen) canvas.screens[1]).elementAt(0)).icon;
        // For example, with the 8-pixel icon that ScreenLoaderTest reads, the header image is 16
        // pixels wide.
        assertEquals("el icono, ampliado, es la cabecera", icon.getWidth() * 2, news.headerImage.getWidth());
        assertTrue(Phone.showing(SlideCanvas.cmdBackNav, SlideCanvas.cmdEnter));

        // Centro pulsado y repetido mientras el teléfono pinta: la pantalla no cambia por debajo,
        // y luego cada pulsación abre, una tras otra, lo que hay en pantalla
        backToMainMenu();
        select("Servicios.txt");
        // Sent straight to the display, without Phone.key's wait, so both events are queued before
        // the task below.
        Phone.display().keyPressed(canvas.getKeyCode(FIRE));
        Phone.display().keyRepeated(canvas.getKeyCode(FIRE));
        int[] painting = new int[2];
        // Reads current twice across a 300 ms pause on the event thread. Equal readings show that
        // no screen change lands while that thread is busy.
        Phone.onUi(() -> {
            painting[0] = canvas.current;
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            painting[1] = canvas.current;
        });
        assertEquals("mientras pinta", painting[0], painting[1]);
        // Each press opens whatever is on screen at that moment: the first opens Servicios into
        // screens[2], and the second opens the item selected there into screens[3].
        Phone.waitFor("las dos pantallas", () -> canvas.current == 3);
        // The empty task drains the event queue, so the screens read below are settled.
        Phone.onUi(() -> { });
        assertEquals("Servicios", ((MenuScreen) canvas.screens[2]).title);
        assertEquals("Noticias", ((TextPanel) canvas.screens[3]).header);
    }

    @Test
    public void job4ReadInfoScreen() throws Exception {
        TextPanel news = openNews();
        Phone.paint();
        Vector lines = news.lines;
        // For a 176-wide panel with margins 2 and 3, the width is 176 - 5 - 4 = 167.
        int width = news.width - (news.marginLeft + news.marginRight) - 4;
        StringBuffer first = new StringBuffer();
        int i = 0;
        // Stops at the first line starting with '@'. Each line before it must fit the width, and
        // rejoining them with single spaces must give back the sentence.
        for (; !((String) lines.elementAt(i)).startsWith("@"); i++) {
            assertTrue(news.itemFont.stringWidth((String) lines.elementAt(i)) <= width);
            first.append(i > 0 ? " " : "").append((String) lines.elementAt(i));
        }
        assertTrue("partida en varias líneas", i > 1);
        assertEquals("Las noticias del día, siempre a mano en su móvil.", first.toString());
        // The line just before 'Tiempo:' must end the previous sentence, which shows that the
        // escaped \n in the text forced the break.
        for (i = 0; !((String) lines.elementAt(i)).startsWith("Tiempo:"); i++) { }
        assertTrue("\\n parte la línea", ((String) lines.elementAt(i - 1)).endsWith("dos a uno."));

        // One DOWN scrolls by a single line, and UP at the top stays at 0.
        Phone.key(DOWN);
        assertEquals(1, news.firstVisible);
        Phone.key(UP);
        Phone.key(UP);
        assertEquals(0, news.firstVisible);
        // Bounded by the line count in case atEnd never turns true. One more DOWN after the end
        // must leave firstVisible unchanged.
        for (i = 0; i < lines.size() && !news.atEnd; i++) Phone.key(DOWN);
        int last = news.firstVisible;
        Phone.key(DOWN);
        assertEquals("se para al final", last, news.firstVisible);

        // The row's last element is an Integer that the MIDlet's animation changes over time; the
        // test waits for it to reach 1.
        Vector row = (Vector) news.imageRows.elementAt(0);
        assertEquals(3, row.size());
        Phone.waitFor("la segunda imagen", () -> ((Integer) row.lastElement()).intValue() == 1);
    }

    @Test
    public void job5GoBack() throws Exception {
        backToMainMenu();
        select("Servicios.txt");
        Phone.command(SlideCanvas.cmdOpen);
        select("I_Noticias.txt");
        Phone.command(SlideCanvas.cmdOpen);
        // Servicios opened from the main menu, then news opened from the submenu, gives depth 3.
        assertEquals(3, canvas.current);

        Phone.key(LEFT);
        assertEquals(2, canvas.current);
        assertEquals("Servicios", ((MenuScreen) canvas.screens[2]).title);
        assertTrue(Phone.showing(SlideCanvas.cmdBackNav, SlideCanvas.cmdEmotion, SlideCanvas.cmdOpen));
        // cmdBackNav goes up one level, as LEFT does, and the main menu's five commands come back.
        Phone.command(SlideCanvas.cmdBackNav);
        assertEquals(1, canvas.current);
        assertTrue(showingMainCommands());
    }

    @Test
    public void job6HelpAndAbout() throws Exception {
        backToMainMenu();
        Phone.command(SlideCanvas.cmdHelp);
        assertEquals("Ayuda", ((TextPanel) canvas.screens[2]).header);
        assertTrue(Phone.showing(SlideCanvas.cmdBackNav, SlideCanvas.cmdEmotion));
        // cmdAbout is shown only on the main menu, so LEFT must come back there first.
        Phone.key(LEFT);
        Phone.command(SlideCanvas.cmdAbout);
        assertEquals("Acerca de...", ((TextPanel) canvas.screens[2]).header);
    }

    @Test
    public void job7OpenLink() throws Exception {
        openNews();
        // Phone collects every platformRequest URL from the emulator's messages, so the list is
        // cleared of those from earlier tests.
        Phone.urls.removeAllElements();
        Phone.command(SlideCanvas.cmdEnter);
        Phone.waitFor("el enlace de Entrar", () -> Phone.urls.size() == 1);
        Phone.paint();
        Phone.key(FIRE);
        // FIRE on the news screen requests the same URL as Entrar, as the checks below show.
        Phone.waitFor("el enlace de la línea @", () -> Phone.urls.size() == 2);
        backToMainMenu();
        select("Servicios.txt");
        Phone.command(SlideCanvas.cmdOpen);
        // The submenu's emotion command requests a different address from the news screen's.
        Phone.command(SlideCanvas.cmdEmotion);
        Phone.waitFor("el enlace de emoción", () -> Phone.urls.size() == 3);
        assertEquals("http://localhost/noticias", Phone.urls.elementAt(0));
        assertEquals("http://localhost/noticias", Phone.urls.elementAt(1));
        assertEquals("http://wap.portal.example", Phone.urls.elementAt(2));
    }

    @Test
    public void job8Exit() throws Exception {
        backToMainMenu();
        Phone.command(SlideCanvas.cmdExit);
        // cmdExit does not end the MIDlet at once: it raises the prompt and replaces the commands
        // with Yes and No.
        assertTrue(canvas.exitPrompt);
        assertTrue(Phone.showing(SlideCanvas.cmdYes, SlideCanvas.cmdNo));
        Image screen = Phone.paint();
        // In the prompt the logo is checked 8 pixels above the center.
        assertEquals("el logo en el aviso", 0xDDDDDD, Phone.pixel(screen, canvas.getWidth() / 2, canvas.getHeight() / 2 - 8));

        Phone.command(SlideCanvas.cmdNo);
        assertFalse(canvas.exitPrompt);
        assertTrue(Phone.commands().contains(SlideCanvas.cmdExit));
        Phone.command(SlideCanvas.cmdExit);
        // Sent with no wait on the event queue. The end of the MIDlet is detected instead by the
        // current MIDlet changing.
        Phone.display().commandAction(SlideCanvas.cmdYes, canvas);
        Phone.waitFor("el fin del MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}
