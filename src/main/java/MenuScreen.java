import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Vector implements ScreenView {

    public ScreenLoader loader;
    public int backgroundColor;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int titleSpacing;
    public int itemSpacing;
    public int itemPadding;
    public int extraSpacing;
    public int itemColor;
    public int itemBgColor;
    public int selectedColor;
    public int selectedBgColor;
    public int noteColor;
    public int noteBgColor;
    public int titleColor;
    public int titleBgColor;
    public Font itemFont;
    public Font selectedFont;
    public Font noteFont;
    public Font titleFont;
    public boolean paintPartial;
    public int width;
    public int height;
    public String title;
    public Vector lines;
    public int topIdx;
    public int currentIdx;
    public int textX;
    boolean prepared;
    Image image;
    public boolean inverted = false;
    public SlideCanvas app;

    public MenuScreen(int w, int h) {
        this.width = w;
        this.height = h;
        this.topIdx = 0;
        this.currentIdx = 0;
        this.prepared = false;
        this.lines = null;
    }

    public final String getUrl() {
        return null;
    }

    public final void invert() {
        inverted = true;
    }

    private void prepare() {
        this.itemFont = this.loader.growFont(this.itemFont, this.width, true);
        this.selectedFont = this.loader.growFont(this.selectedFont, this.width, true);
        this.noteFont = this.loader.growFont(this.noteFont, this.width, false);
        this.titleFont = this.loader.growFont(this.titleFont, this.width, true);

        int i;
        for (i = 0; i < this.size(); ++i) {
            ((TextBlock) this.elementAt(i)).measure(false, this.itemFont);
        }
        for (i = 0; i < this.size(); ++i) {
            ((TextBlock) this.elementAt(i)).measure(true, this.selectedFont);
        }
        this.prepared = true;
        if (this.title != null && this.title.length() != 0) {
            this.lines = wrapText(this.title, this.width - (this.marginRight + this.marginLeft) - 4, this.titleFont);
        }
    }

    public final void paint(Graphics g) {
        if (!this.prepared) this.prepare();

        g.setClip(0, 0, this.width, this.height);
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.width, this.height);
        g.setClip(this.marginLeft, this.marginTop, this.width - (this.marginLeft + this.marginRight),
                this.height - (this.marginTop + this.marginBottom));
        int SEPA = 2;
        int limiteY = this.height - this.marginBottom - 1;
        int hXEsc = this.marginTop;
        int n = this.titleFont.getHeight();

        int i;
        if (this.lines != null) {
            g.setColor(this.titleBgColor);
            g.fillRect(this.marginLeft, this.marginTop, this.width - (this.marginLeft + this.marginRight),
                    this.lines.size() * this.titleFont.getHeight());
            g.setColor(this.titleColor);
            g.setFont(this.titleFont);
            int y = 0;
            for (i = 0; i < this.lines.size(); ++i) {
                int anch = this.width - (this.marginLeft + this.marginRight);
                int x = this.marginLeft + 2;
                if (this.image != null && i == 0) {
                    if (this.image.getHeight() + 3 > n) {
                        n = this.image.getHeight() + 3;
                        y = (n - this.titleFont.getHeight()) / 2;
                        anch -= (this.image.getWidth() + this.marginLeft);
                    }
                    g.drawImage(this.image, x, hXEsc, Graphics.TOP | Graphics.LEFT);
                    g.setFont(this.loader.shrinkFont(this.titleFont, anch, (String) this.lines.elementAt(i)));
                    g.drawString((String) this.lines.elementAt(i), x + (this.image.getWidth() + this.marginLeft),
                            hXEsc + y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setFont(this.loader.shrinkFont(this.titleFont, anch, (String) this.lines.elementAt(i)));
                    g.drawString((String) this.lines.elementAt(i), x, hXEsc + (i - 1) * this.titleFont.getHeight() + n, Graphics.TOP | Graphics.LEFT);
                }
            }
            hXEsc += this.titleFont.getHeight() * (this.lines.size() - 1) + n;
            hXEsc += 1;
        } else if (this.image != null) {
            g.drawImage(this.image, this.width / 2 - this.image.getWidth() / 2, hXEsc, Graphics.TOP | Graphics.LEFT);
            hXEsc += this.image.getHeight();
            hXEsc += this.titleSpacing;
        }

        if (this.currentIdx < this.topIdx) {
            this.topIdx = this.currentIdx;
        }
        hXEsc += 11;
        limiteY -= 11;
        limiteY -= SEPA;
        if (this.topIdx != 0) {
            this.drawScrollUp(g, hXEsc - 3);
        }
        g.setClip(this.marginLeft, this.marginTop, this.width - (this.marginLeft + this.marginRight),
                limiteY);
        boolean puesto = false;

        // Scroll the first visible item forward until the selected item fits on screen, or is the first visible one
        while (true) {
            int tempY = hXEsc;

            for (i = this.topIdx; i < this.size(); ++i) {
                TextBlock tb = (TextBlock) this.elementAt(i);
                int h;
                if (this.currentIdx == i) {
                    h = tb.selectedHeight;
                } else {
                    h = tb.height;
                }
                if (tb.noteLines != null) {
                    h += this.noteFont.getHeight() * tb.noteLines.size();
                }
                if (tempY + h > limiteY) break;
                if (this.currentIdx == i) {
                    puesto = true;
                    break;
                }
                tempY += h;
                tempY += this.itemSpacing;
            }
            if (puesto || this.topIdx >= this.currentIdx) {
                tempY = hXEsc;
                boolean fin = false;
                for (i = this.topIdx; i < this.size(); ++i) {
                    fin = false;
                    TextBlock tb = (TextBlock) this.elementAt(i);
                    int h;
                    if (this.currentIdx == i) {
                        h = tb.selectedHeight;
                    } else {
                        h = tb.height;
                    }
                    if (tb.noteLines != null) {
                        h += this.noteFont.getHeight() * tb.noteLines.size();
                    }

                    if (this.paintPartial || tempY + h <= limiteY || this.currentIdx == i) {
                        ((TextBlock) this.elementAt(i)).paint(g, tempY, this.currentIdx == i);
                        if (tempY + h > limiteY) break;
                        tempY += h;
                        tempY += this.itemSpacing;
                        fin = true;
                    } else break;
                }
                g.setClip(this.marginLeft, this.marginTop, this.width - (this.marginLeft + this.marginRight), this.height);
                if (!fin) {
                    this.drawScrollDown(g, limiteY + 3);
                }
                return;
            }
            ++this.topIdx;
        }
    }

    public final void selectNext() {
        if (this.currentIdx != this.size() - 1) {
            ++this.currentIdx;
        }
    }

    public final void selectPrevious() {
        if (this.currentIdx != 0) {
            --this.currentIdx;
        }
    }

    public final String getNext() {
        return this.isEmpty() ? null : ((TextBlock) this.elementAt(this.currentIdx)).next;
    }

    public final Image getImage() {
        return this.isEmpty() ? null : ((TextBlock) this.elementAt(this.currentIdx)).icon;
    }

    public final void setImage(Image imagen) {
        this.image = imagen;
    }

    public static Vector wrapText(String texto, int anchoLinea, Font f) {
        if (ScreenLoader.debug) System.out.println(new StringBuffer().append("TrataTextos<").append(texto).append("> size<")
                .append(anchoLinea).append(">").toString());
        Vector result = new Vector();
        if (texto == null || texto.length() == 0) {
            result.addElement("");
            return result;
        }
        char c = '\u0000';
        int from = 0;
        int to = 0;
        int size = 0;

        boolean backslashEncountered = false;
        for (int i = 0; i < texto.length(); ++i) {
            c = texto.charAt(i);
            int fs = f.charWidth(c);
            if (c == '\\' && i + 1 < texto.length() && texto.charAt(i + 1) == 'n') {
                c = '\n';
                to = i;
                backslashEncountered = true;
                ++i;
            } else if (c == '/' || c == ' ' || c == '\n') {
                to = i;
            }

            if (c == '\n' || size + fs > anchoLinea) {
                // No space or '/' in the line: cut the word here, losing no character
                boolean cut = c != '\n' && to == from;
                if (cut) to = Math.max(i, from + 1);
                if (ScreenLoader.debug) System.out.println(new StringBuffer().append("from<").append(from)
                        .append("> to<").append(to).append(">").toString());
                String s = texto.substring(from, to);
                if (ScreenLoader.debug) System.out.println(new StringBuffer().append("=<").append(s).append(">").toString());
                result.addElement(s);
                size = 0;
                from = cut ? to : to + 1;
                if (backslashEncountered) ++from;
                backslashEncountered = false;
                i = to = from;
                --i;
            } else {
                size += fs;
            }
        }

        if (from < texto.length()) {
            if (ScreenLoader.debug) System.out.println(new StringBuffer().append("from<").append(from).append(">").toString());
            String s = texto.substring(from);
            if (ScreenLoader.debug) System.out.println(new StringBuffer().append("=<").append(s).append(">").toString());
            result.addElement(s);
        } else if (c == '\n') {
            result.addElement("");
        }
        return result;
    }

    final void drawScrollUp(Graphics g, int y) {
        this.drawArrow(g, y, -1);
    }

    final void drawScrollDown(Graphics g, int y) {
        this.drawArrow(g, y, 1);
    }

    private void drawArrow(Graphics g, int py, int dir) {
        g.setColor(255);
        int cx = this.width / 2;
        int sx = cx - 5;
        for (int i = 0; i < 11; ++i) {
            if (sx + 11 - i - (sx + i) <= 0) {
                break;
            }
            g.drawLine(sx + i, py, sx + 11 - i, py);
            py += dir;
        }
    }

    public final void setHost(SlideCanvas aplicacion) {
        this.app = aplicacion;
    }

    public final void onHide() {
    }

    public final boolean isOnLink() {
        return false;
    }

    public final void addCommands() {
        this.app.addCommand(SlideCanvas.cmdOpen);
    }

    public final void removeCommands() {
        this.app.removeCommand(SlideCanvas.cmdOpen);
    }
}
