/*
 * Builds menu screens and info panels from text resources bundled with the application. loadScreen
 * and loadScreenInfo read one resource byte by byte, cut it into lines at CR or LF, skip blank
 * lines and lines starting with '#', and count the rest. The first counted lines form a header of
 * settings shared by every screen; after that, lines are skipped until one starts with "P:" plus
 * the requested name, and that block runs until the next "P:" line. Each applied line goes to
 * parseScreenLine or parseInfoLine, which pick the field to set by the line's index and use the
 * color, font and splitting helpers. MenuScreen later calls growFont and shrinkFont through its
 * loader while laying out and painting.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ScreenLoader {

    /**
     * Turns on console tracing of the block lookup, parsed lines and split tokens, here and in
     * MenuScreen.wrapText.
     */
    public static boolean debug = false;
    public static boolean enabled = true;

    /**
     * Loads from the /imagenes/ resource folder; any failure is printed and yields null instead of
     * an exception, so callers must test the result.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/imagenes/").append(name).toString());
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(name).append(" no cargada").toString());
            return null;
        }
    }

    /**
     * Returns a MenuScreen filled from Pantallas.txt, or null when the resource is missing or any
     * line fails to parse. The name must end in a four-character extension, which is dropped:
     * "Menu.txt" looks for a line starting with "P:Menu".
     */
    final MenuScreen loadScreen(int width, int height, String name) {
        InputStream in = null;
        MenuScreen screen = new MenuScreen(width, height);
        // Set before any painting, since MenuScreen.prepare and paint reach growFont and
        // shrinkFont through this field.
        screen.loader = this;
        String screenName = new StringBuffer().append("P:").append(name.substring(0, name.length() - 4)).toString();
        if (debug) System.out.println(new StringBuffer().append("Buscando pantalla <").append(screenName).append(">").toString());
        // line counts non-comment lines from zero; imgW keeps the widest item icon seen so far.
        int line = -1;
        int imgW = 0;
        try {
            in = this.getClass().getResourceAsStream("/pantallas/Pantallas.txt");
            if (in == null) return null;

            boolean foundBlock = false;
            int c;
            StringBuffer sb = new StringBuffer("");
            // Each byte is cast straight to char, so the resource is read as one byte per
            // character.
            while ((c = in.read()) != -1) {
                // A CR or LF ends the current line; in a CRLF pair the second terminator finds an
                // empty buffer and is dropped.
                if (c != 13 && c != 10) {
                    sb.append((char) c);
                    continue;
                }
                if (sb.length() == 0) continue;
                if (sb.charAt(0) != '#') {
                    ++line;
                    // Indexes 0 to 10 are the shared header. Past it, lines are discarded until
                    // one starts with screenName; resetting line to 10 gives the block's next line
                    // index 11, the title.
                    if (line > 10 && !foundBlock) {
                        if (sb.toString().startsWith(screenName)) {
                            foundBlock = true;
                            line = 10;
                        }
                        sb = new StringBuffer("");
                        continue;
                    }
                    // Inside the block, the next "P:" header ends the screen.
                    if (line > 10 && foundBlock && sb.toString().startsWith("P:")) break;
                    int w = this.parseScreenLine(line, screen, sb.toString());
                    if (w > imgW) imgW = w;
                }
                sb = new StringBuffer("");
            }

            // A file that does not end in CR or LF leaves its last line here, handled by the same
            // rules; a matching header found only on this line leaves the screen with no title or
            // items.
            if (sb.length() != 0 && sb.charAt(0) != '#') {
                ++line;
                if (line > 10 && !foundBlock) {
                    if (sb.toString().startsWith(screenName)) { }
                } else if (!(line > 10 && foundBlock && sb.toString().startsWith("P:"))) {
                    int w = this.parseScreenLine(line, screen, sb.toString());
                    if (w > imgW) imgW = w;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("La pantalla '").append(name).append("' no se puede cargar!").toString());
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
        // Item text starts after the widest icon: marginLeft 4, a 16-pixel icon, titleSpacing 2
        // and itemPadding 3 give textX 25.
        screen.textX = screen.marginLeft + imgW + screen.titleSpacing + screen.itemPadding;
        return screen;
    }

    /**
     * Applies one line by its index and returns the width of the icon it loaded, or 0. Indexes 1
     * and 7 to 10 hold '|'-separated fields; 7 to 10 each give text color, background color, face,
     * style and size for items, the selected item, notes and the title; 11 is the title; every
     * later index adds one item.
     */
    private int parseScreenLine(int idx, MenuScreen screen, String line) {
        if (debug) System.out.println(new StringBuffer().append("altaLinea[").append(idx).append("]=[").append(line).append("]").toString());
        Image img;
        int w = 0;
        switch (idx) {
            case 0:
                screen.backgroundColor = this.parseColor(line);
                break;
            case 1: {
                Vector p = this.splitPipe(line);
                screen.marginLeft = Integer.parseInt((String) p.elementAt(0));
                screen.marginRight = Integer.parseInt((String) p.elementAt(1));
                screen.marginTop = Integer.parseInt((String) p.elementAt(2));
                screen.marginBottom = Integer.parseInt((String) p.elementAt(3));
                break;
            }
            case 2:
                // Any positive number turns on painting of items that only partly fit.
                screen.paintPartial = Integer.parseInt(line) > 0;
                break;
            case 3:
                screen.titleSpacing = Integer.parseInt(line);
                break;
            case 4:
                screen.itemSpacing = Integer.parseInt(line);
                break;
            case 5:
                screen.itemPadding = Integer.parseInt(line);
                break;
            case 6:
                screen.extraSpacing = Integer.parseInt(line);
                break;
            case 7: {
                Vector p = this.splitPipe(line);
                screen.itemColor = this.parseColor((String) p.elementAt(0));
                screen.itemBgColor = this.parseColor((String) p.elementAt(1));
                screen.itemFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                break;
            }
            case 8: {
                Vector p = this.splitPipe(line);
                screen.selectedColor = this.parseColor((String) p.elementAt(0));
                screen.selectedBgColor = this.parseColor((String) p.elementAt(1));
                screen.selectedFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                break;
            }
            case 9: {
                Vector p = this.splitPipe(line);
                screen.noteColor = this.parseColor((String) p.elementAt(0));
                screen.noteBgColor = this.parseColor((String) p.elementAt(1));
                screen.noteFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                break;
            }
            case 10: {
                Vector p = this.splitPipe(line);
                screen.titleColor = this.parseColor((String) p.elementAt(0));
                screen.titleBgColor = this.parseColor((String) p.elementAt(1));
                screen.titleFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                break;
            }
            case 11:
                // Drops the length of the "Titulo:" prefix, so the line is expected to begin with
                // it.
                screen.title = line.substring("Titulo:".length());
                break;
            default: {
                // An empty first field means no icon; the next three fields go to TextBlock in
                // order, so an item line needs at least four fields or the load fails.
                Vector p = this.splitPipe(line);
                if (((String) p.elementAt(0)).length() == 0) {
                    img = null;
                } else {
                    img = loadImage((String) p.elementAt(0));
                    // A named icon must load: loadImage returns null on failure, getWidth then
                    // throws, and loadScreen returns null for the whole screen.
                    w = img.getWidth();
                }
                if (debug) System.out.println(new StringBuffer().append("Lineas de <").append(p.size()).append(">").toString());
                screen.addElement(new TextBlock(screen, img,
                        (String) p.elementAt(1), (String) p.elementAt(2), (String) p.elementAt(3)));
            }
        }
        return w;
    }

    /**
     * Same lookup as loadScreen over I_Pantallas.txt, but with a header of indexes 0 to 4, so the
     * block's lines start at index 5. Returns null when the resource is missing or a line fails to
     * parse.
     */
    final TextPanel loadScreenInfo(int width, int height, String name) {
        InputStream in = null;
        if (debug) System.out.println(new StringBuffer().append("damePantallaInfo<").append(name).append(">").toString());
        String screenName = new StringBuffer().append("P:").append(name.substring(0, name.length() - 4)).toString();
        if (debug) System.out.println(new StringBuffer().append("Buscando pantalla <").append(screenName).append(">").toString());
        TextPanel panel = new TextPanel(this, width, height);
        int line = -1;
        boolean foundBlock;
        try {
            in = this.getClass().getResourceAsStream("/pantallas/I_Pantallas.txt");
            foundBlock = false;
            if (in == null) {
                System.out.println(new StringBuffer().append("la pantalla </pantallas/").append(name)
                        .append("> no se puede cargar.").toString());
                return null;
            }

            int c;
            StringBuffer sb = new StringBuffer("");
            while ((c = in.read()) != -1) {
                if (c != 13 && c != 10) {
                    sb.append((char) c);
                    continue;
                }
                if (sb.length() == 0) continue;
                if (sb.charAt(0) != '#') {
                    ++line;
                    if (line > 4 && !foundBlock) {
                        if (sb.toString().startsWith(screenName)) {
                            foundBlock = true;
                            line = 4;
                        }
                        sb = new StringBuffer("");
                        continue;
                    }
                    if (line > 4 && foundBlock && sb.toString().startsWith("P:")) break;
                    this.parseInfoLine(line, panel, sb.toString());
                }
                sb = new StringBuffer("");
            }

            // This panel always gets a white background and centered text, overriding what was
            // parsed.
            if (name.equals("I_Presentacion.txt")) {
                panel.backgroundColor = this.parseColor("FFFFFF");
                panel.centered = true;
            }

            // An unterminated last line is applied only if it belongs to the matched block.
            if (sb.length() != 0 && sb.charAt(0) != '#') {
                ++line;
                if (line > 4 && !foundBlock) {
                    return panel;
                }
                if (line > 4 && foundBlock && sb.toString().startsWith("P:")) {
                    return panel;
                }
                this.parseInfoLine(line, panel, sb.toString());
            }
            return panel;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("La pantalla '").append(name).append("' no se puede cargar!").toString());
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Indexes 0 to 5 set background, margins, padding, text style, header style and header text;
     * index 6 sets the URL only when it starts with "Url:". Every other line, including a non-URL
     * index 6, is appended to the panel as content.
     */
    private void parseInfoLine(int idx, TextPanel panel, String line) {
        if (debug) System.out.println(new StringBuffer().append("altaLinea[").append(idx).append("]=[").append(line).append("]").toString());
        switch (idx) {
            case 0:
                panel.backgroundColor = this.parseColor(line);
                return;
            case 1: {
                Vector p = this.splitPipe(line);
                panel.marginLeft = Integer.parseInt((String) p.elementAt(0));
                panel.marginRight = Integer.parseInt((String) p.elementAt(1));
                panel.marginTop = Integer.parseInt((String) p.elementAt(2));
                panel.marginBottom = Integer.parseInt((String) p.elementAt(3));
                return;
            }
            case 2:
                panel.padding = Integer.parseInt(line);
                return;
            case 3: {
                Vector p = this.splitPipe(line);
                panel.textColor = this.parseColor((String) p.elementAt(0));
                panel.selectionColor = this.parseColor((String) p.elementAt(1));
                panel.itemFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                return;
            }
            case 4: {
                Vector p = this.splitPipe(line);
                panel.headerTextColor = this.parseColor((String) p.elementAt(0));
                panel.headerBackgroundColor = this.parseColor((String) p.elementAt(1));
                panel.headerFont = Font.getFont(this.parseFontFlags((String) p.elementAt(2)),
                        this.parseFontFlags((String) p.elementAt(3)),
                        this.parseFontFlags((String) p.elementAt(4)));
                return;
            }
            case 5:
                panel.header = line.substring("Titulo:".length());
                return;
            case 6:
                if (line.startsWith("Url:")) {
                    panel.url = line.substring("Url:".length());
                    return;
                }
                break;
        }
        panel.addElement(line);
    }

    /**
     * Colors are bare hex digits: "FFFFFF" gives 0xFFFFFF.
     */
    private int parseColor(String s) {
        return parseNumber(s, 16);
    }

    // Parses digits from the last character backwards, summing digit * base^position
    private static int parseNumber(String s, int base) {
        int result = 0;
        // Null and empty strings give 0.
        if (s == null) return 0;
        if (s.length() == 0) return 0;
        int pos = 0;
        for (int i = s.length() - 1; i >= 0; --i) {
            int putValue;
            if (base == 16) {
                switch (s.toLowerCase().charAt(i)) {
                    case 'a': putValue = 10; break;
                    case 'b': putValue = 11; break;
                    case 'c': putValue = 12; break;
                    case 'd': putValue = 13; break;
                    case 'e': putValue = 14; break;
                    case 'f': putValue = 15; break;
                    // Hex letters match in either case; digits take their value as the offset from
                    // '0'.
                    default: putValue = s.charAt(i) - 48; break;
                }
            } else {
                putValue = s.charAt(i) - 48;
            }
            // res becomes base to the power pos: 1 at pos 0, base at pos 1, then multiplied pos-1
            // more times. For "1A" in base 16: A adds 10*1 and 1 adds 1*16, giving 26.
            int res = 1;
            int cnt = pos;
            if (pos > 0) res = base;
            while (cnt > 1) { res *= base; --cnt; }
            result += putValue * res;
            ++pos;
        }
        return result;
    }

    /**
     * The part before '&' is matched against face, style and size names; an unknown name leaves 0,
     * which in MIDP is FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM. A second part is OR-ed in as a
     * style, so "STYLE_BOLD&STYLE_ITALIC" gives bold italic; further parts are ignored.
     */
    private int parseFontFlags(String s) {
        int result = 0;
        Vector p = splitBy(s, '&');
        if (((String) p.elementAt(0)).equals("FACE_SYSTEM")) result = Font.FACE_SYSTEM;
        if (((String) p.elementAt(0)).equals("FACE_MONOSPACE")) result = Font.FACE_MONOSPACE;
        if (((String) p.elementAt(0)).equals("FACE_PROPORTIONAL")) result = Font.FACE_PROPORTIONAL;
        if (((String) p.elementAt(0)).equals("STYLE_PLAIN")) result = Font.STYLE_PLAIN;
        if (((String) p.elementAt(0)).equals("STYLE_BOLD")) result = Font.STYLE_BOLD;
        if (((String) p.elementAt(0)).equals("STYLE_ITALIC")) result = Font.STYLE_ITALIC;
        if (((String) p.elementAt(0)).equals("STYLE_UNDERLINED")) result = Font.STYLE_UNDERLINED;
        if (((String) p.elementAt(0)).equals("SIZE_SMALL")) result = Font.SIZE_SMALL;
        if (((String) p.elementAt(0)).equals("SIZE_MEDIUM")) result = Font.SIZE_MEDIUM;
        if (((String) p.elementAt(0)).equals("SIZE_LARGE")) result = Font.SIZE_LARGE;
        if (p.size() == 1) return result;
        if (((String) p.elementAt(1)).equals("STYLE_PLAIN")) result |= Font.STYLE_PLAIN;
        if (((String) p.elementAt(1)).equals("STYLE_BOLD")) result |= Font.STYLE_BOLD;
        if (((String) p.elementAt(1)).equals("STYLE_ITALIC")) result |= Font.STYLE_ITALIC;
        if (((String) p.elementAt(1)).equals("STYLE_UNDERLINED")) result |= Font.STYLE_UNDERLINED;
        return result;
    }

    private Vector splitPipe(String s) {
        return splitBy(s, '|');
    }

    /**
     * Keeps empty fields: "a||b" gives a, empty, b; "a|" gives a and an empty last field; an empty
     * string gives one empty field. str must not be null.
     */
    private static Vector splitBy(String str, char delim) {
        if (debug) System.out.println(new StringBuffer().append("Spliting line<").append(str).append(">").toString());
        Vector result = new Vector();
        int from = 0;
        int len = str.length();
        while (true) {
            int to = str.indexOf(delim, from);
            if (to == -1) {
                result.addElement(str.substring(from));
                break;
            }
            String sub = str.substring(from, to);
            result.addElement(sub);
            if ((from = to + 1) >= len) {
                result.addElement("");
                break;
            }
        }
        if (debug) for (int x = 0; x < result.size(); ++x) System.out.print(new StringBuffer().append("[").append((String) result.elementAt(x)).append("]").toString());
        if (debug) System.out.println();
        return result;
    }

    /**
     * Steps the size up, small to medium to large, keeping face and style, until a fixed sample
     * string picked by longText is at least w pixels wide. A font already that wide, a large font
     * or null comes back unchanged, which ends the recursion.
     */
    final Font growFont(Font f, int w, boolean longText) {
        if (f == null) return f;
        String test = longText ? "TEXTO DE PRUEBASSSSSSSSS" : "Canales de TV y CINE+ +ICONO+ SSSSSSSSSSS";
        if (f.stringWidth(test) >= w) return f;
        int fontSize = f.getSize();
        int newSize;
        if (fontSize == Font.SIZE_SMALL) newSize = Font.SIZE_MEDIUM;
        else {
            if (fontSize != Font.SIZE_MEDIUM) return f;
            newSize = Font.SIZE_LARGE;
        }
        Font result = Font.getFont(f.getFace(), f.getStyle(), newSize);
        if (result.stringWidth(test) >= w) return result;
        return growFont(result, w, longText);
    }

    // Drops the style first, then steps the size down until the text fits
    final Font shrinkFont(Font f, int w, String text) {
        if (f == null) return f;
        if (f.stringWidth(text) <= w) return f;
        int fontSize = f.getSize();
        int fontStyle = f.getStyle();
        int newStyle = fontStyle;
        int newSize = fontSize;
        // A styled font first becomes plain at the same size; only a plain font drops from large
        // to medium to small. Bold large can thus go to plain large, plain medium, then plain
        // small, and plain small is returned even if the text still overflows.
        if (fontStyle != Font.STYLE_PLAIN) newStyle = Font.STYLE_PLAIN;
        else {
            if (fontSize == Font.SIZE_LARGE) newSize = Font.SIZE_MEDIUM;
            else {
                if (fontSize != Font.SIZE_MEDIUM) return f;
                newSize = Font.SIZE_SMALL;
            }
        }
        Font result = Font.getFont(f.getFace(), newStyle, newSize);
        if (result.stringWidth(text) <= w) return result;
        return shrinkFont(result, w, text);
    }
}
