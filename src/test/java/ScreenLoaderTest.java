/*
 * Checks the rules the user tasks rely on by calling the loader and the static helpers directly,
 * with no keys pressed. The emulator is started first because fonts come from the phone. Screens
 * are read from the resource folder that holds Pantallas.txt. One test renames that folder to
 * check the missing-data case and puts it back in a finally block.
 */
import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Las reglas en que se apoyan las tareas: lectura de los ficheros de pantallas, texto y fuentes. */
public class ScreenLoaderTest {
    /**
     * Shared by all tests; each call is given the screen width, height and file name.
     */
    static final ScreenLoader loader = new ScreenLoader();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(); // las fuentes son las del teléfono
    }

    @Test
    public void readsMenuDefaultsTitleAndItems() {
        MenuScreen menu = loader.loadScreen(176, 176, "Inicial.txt");
        assertEquals(0xFFFFFF, menu.backgroundColor);
        assertEquals(0x003399, menu.selectedBgColor);
        assertEquals(0x666666, menu.noteColor);
        // The order is left, right, top, bottom.
        assertEquals(Arrays.asList(2, 3, 1, 4),
                Arrays.asList(menu.marginLeft, menu.marginRight, menu.marginTop, menu.marginBottom));
        assertEquals(Arrays.asList(4, 2, 2, 0),
                Arrays.asList(menu.titleSpacing, menu.itemSpacing, menu.itemPadding, menu.extraSpacing));
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, menu.titleFont.getStyle());
        assertEquals(Font.SIZE_MEDIUM, menu.titleFont.getSize());
        assertEquals(Font.STYLE_ITALIC, menu.noteFont.getStyle());
        assertEquals(Font.SIZE_SMALL, menu.noteFont.getSize());
        assertEquals("Menú principal", menu.title);

        assertEquals(3, menu.size());
        TextBlock news = (TextBlock) menu.elementAt(0);
        assertEquals(Arrays.asList("Noticias", "I_Noticias.txt", "Lo último"), Arrays.asList(news.text, news.next, news.note));
        assertEquals(8, news.icon.getWidth());
        TextBlock services = (TextBlock) menu.elementAt(1);
        assertNull(services.icon);
        // A missing note reads as an empty string, while a missing icon reads as null.
        assertEquals("", services.note);
        // The text starts past the left margin, the icon, the title spacing and the padding: 2 + 8
        // + 4 + 2 = 16.
        assertEquals(menu.marginLeft + 8 + menu.titleSpacing + menu.itemPadding, menu.textX);
    }

    @Test
    public void readsInfoScreenTitleUrlAndLines() {
        TextPanel news = loader.loadScreenInfo(176, 176, "I_Noticias.txt");
        assertEquals(Arrays.asList(0xFFFFFF, 0x000000, 0xFFFFFF, 0x003399),
                Arrays.asList(news.backgroundColor, news.textColor, news.headerTextColor, news.headerBackgroundColor));
        assertEquals(Arrays.asList(2, 3, 1, 4, 2),
                Arrays.asList(news.marginLeft, news.marginRight, news.marginTop, news.marginBottom, news.padding));
        assertEquals(Font.STYLE_BOLD, news.headerFont.getStyle());
        assertEquals("Noticias", news.header);
        assertEquals("http://localhost/noticias", news.getUrl());
        // The body is kept as raw lines: '@' lines and comma-separated image lists stay unparsed.
        assertEquals(4, news.size());
        assertEquals("@Entrar en noticias", news.elementAt(1));
        assertEquals("foto1.png,foto2.png", news.elementAt(2));

        TextPanel help = loader.loadScreenInfo(176, 176, "I_Ayuda.txt");
        // With no Url key the screen has no link, so getUrl answers null.
        assertNull("sin Url: no hay enlace", help.getUrl());
        assertTrue(((String) help.elementAt(0)).startsWith("Arriba y abajo"));
    }

    @Test
    public void answersForUnknownScreenAndMissingFile() throws Exception {
        // An unknown name gives an empty screen with a null title; only an unreadable data folder
        // gives null itself.
        MenuScreen noMenu = loader.loadScreen(176, 176, "NoExiste.txt");
        assertEquals(0, noMenu.size());
        assertNull(noMenu.title);
        TextPanel noInfo = loader.loadScreenInfo(176, 176, "I_NoExiste.txt");
        assertEquals(0, noInfo.size());
        assertNull(noInfo.header);

        // Renaming the folder makes every read fail, and the finally block restores it so later
        // tests still find their files.
        File data = new File(ScreenLoader.class.getResource("/pantallas/Pantallas.txt").toURI()).getParentFile();
        File hidden = new File(data.getPath() + ".oculta");
        assertTrue(data.renameTo(hidden));
        try {
            assertNull(loader.loadScreen(176, 176, "Inicial.txt"));
            assertNull(loader.loadScreenInfo(176, 176, "I_Ayuda.txt"));
        } finally {
            assertTrue(hidden.renameTo(data));
        }
    }

    @Test
    public void wrapsTextAtWidthBreakPointsAndNewLines() {
        Font f = Font.getDefaultFont();
        // Breaks at the last space that fits and drops it: 'uno dos tres' at the width of 'uno dos
        // tr' gives 'uno dos' and 'tres'.
        assertEquals(Arrays.asList("uno dos", "tres"), MenuScreen.wrapText("uno dos tres", f.stringWidth("uno dos tr"), f));
        assertEquals(Arrays.asList("www.uno", "dos"), MenuScreen.wrapText("www.uno/dos", f.stringWidth("www.uno/d"), f));
        // The escaped \n splits the line even when the width is large enough.
        assertEquals(Arrays.asList("uno", "dos tres"), MenuScreen.wrapText("uno\\ndos tres", 1000, f));
        // Empty text still gives one empty line, not an empty list.
        assertEquals(Arrays.asList(""), MenuScreen.wrapText("", 1000, f));

        // Una palabra más ancha que la línea se parte, sin perder letras (items y cabeceras)
        assertEquals(Arrays.asList("unodos", "tres"), MenuScreen.wrapText("unodostres", f.stringWidth("unodos"), f));
        // The long header is set after loading, and paint wraps it into headerLines.
        TextPanel help = loader.loadScreenInfo(176, 176, "I_Ayuda.txt");
        help.header = "Supercalifragilisticoespialidoso";
        help.paint(Image.createImage(176, 176).getGraphics());
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < help.headerLines.size(); i++) joined.append((String) help.headerLines.elementAt(i));
        assertTrue(help.headerLines.size() > 1);
        assertEquals(help.header, joined.toString());
    }

    @Test
    public void growsAndShrinksFontsToTheWidth() {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // With no room to grow the font comes back unchanged, with room it reaches SIZE_LARGE, and
        // null gives null.
        assertEquals(small, loader.growFont(small, 1, true));
        assertEquals(Font.SIZE_LARGE, loader.growFont(small, 10000, true).getSize());
        assertNull(loader.growFont(null, 10000, true));

        Font large = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        String text = "Menú principal";
        // When the text already fits, the font comes back unchanged. At the width of the plain
        // large text, only the style is dropped. At width 1 it ends at plain small, the smallest
        // reached.
        assertEquals(large, loader.shrinkFont(large, 10000, text));
        Font plain = loader.shrinkFont(large, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).stringWidth(text), text);
        assertEquals("primero quita el estilo", Arrays.asList(Font.STYLE_PLAIN, Font.SIZE_LARGE), Arrays.asList(plain.getStyle(), plain.getSize()));
        Font smallest = loader.shrinkFont(large, 1, text);
        assertEquals(Arrays.asList(Font.STYLE_PLAIN, Font.SIZE_SMALL), Arrays.asList(smallest.getStyle(), smallest.getSize()));
    }
}
