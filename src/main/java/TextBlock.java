/*
 * Holds one menu entry of a MenuScreen: its text, an optional icon, an optional note and the name
 * of what it leads to, laid out with the theme's sizes, fonts and colours. measure wraps the text
 * and stores the entry's height separately for the selected and unselected states. It must run
 * before paint, which draws the wrapped lines measure leaves behind. paint draws the note band
 * first and then the entry's box, icon and text lines below it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBlock {
    MenuScreen theme;
    public Image icon;
    public String text;
    public Vector lines;
    public String next;
    public String note;
    public Vector noteLines;
    int height, selectedHeight;
    
    public TextBlock(MenuScreen ts, Image ic, String text, String next, String note) {
        this.theme   = ts;
        this.icon    = ic;
        this.text    = text;
        this.next    = next;
        this.note    = note;
        this.noteLines = null;
    }

    public final void measure(boolean selected, Font f) {
        // Text is wrapped to the space right of textX with the font of the requested state, so a
        // selected entry may wrap differently.
        lines = MenuScreen.wrapText(text, theme.width - theme.textX, selected ? theme.selectedFont : theme.itemFont);
        
        for (int i = 0; i < lines.size(); i++) {
            f.stringWidth((String) lines.elementAt(i));
        }
        
        // Height is the line count times the height of the font passed in, raised to the icon
        // height if taller, plus padding above and below. Two lines of a 14-pixel font with a
        // 32-pixel icon and padding 3 give 38.
        int textHeight = lines.size() * f.getHeight();
        // Note lines are built only on an unselected measure and are kept afterwards; their height
        // is left out of height and selectedHeight.
        if (!selected) {
            // Si esta seleccionado no mostramos la nota
            if (note != null && note.length() > 0)
                noteLines = MenuScreen.wrapText(note, theme.width - (theme.marginLeft+theme.marginRight) - 4,
                                             theme.noteFont);
        }
        
        if((icon!=null) && (icon.getHeight() > textHeight)) {
            textHeight = icon.getHeight();
        }
        textHeight += theme.itemPadding*2;
        if(selected) {
            selectedHeight = textHeight;
        } else {
            height = textHeight;
        }
    }
    
    public final void paint(Graphics g, int y, boolean selected) {
        if (noteLines != null) {
            g.setColor(theme.noteBgColor);
            g.fillRect(theme.marginLeft, y, theme.width - (theme.marginLeft+theme.marginRight),
                       noteLines.size() * theme.noteFont.getHeight());
            g.setColor(theme.noteColor);
            g.setFont(theme.noteFont);
            for (int i = 0; i < noteLines.size(); i++)
                g.drawString((String)noteLines.elementAt(i), theme.marginLeft + 2,
                             y + i * theme.noteFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            y += noteLines.size() * theme.noteFont.getHeight();
        }
        int height2 = selected ? selectedHeight : height;

        Font textFont = selected ? theme.selectedFont : theme.itemFont;
        // theme.inverted swaps the selected colours for one paint only, since it is cleared right
        // after.
        int boxColor = selected ? (theme.inverted ? theme.selectedColor   : theme.selectedBgColor)
                                : theme.itemBgColor;
        int textColor = selected ? (theme.inverted ? theme.selectedBgColor : theme.selectedColor)
                                : theme.itemColor;
        if (selected) theme.inverted = false;

        g.setColor(boxColor);

        // With extraSpacing the box reaches only a little past the end of the unwrapped text. With
        // marginLeft 4, textX 30, a 60-pixel text and spacing 6 it is 92 wide and ends at x 96.
        if (theme.extraSpacing > 0) {
            g.fillRect(theme.marginLeft, y,  textFont.stringWidth(text) + theme.extraSpacing + theme.textX - theme.marginLeft,
                    height2);
        } else {
            g.fillRect(theme.marginLeft, y, theme.width - (theme.marginLeft+theme.marginRight), height2);
        }

        g.setColor(textColor);
        g.setFont(textFont);
        if(icon!=null) {
           g.drawImage(icon, theme.marginLeft+theme.itemPadding, y, Graphics.TOP | Graphics.LEFT);
        }
        
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), theme.textX, y + i * textFont.getHeight(),
                         Graphics.LEFT | Graphics.TOP);
        }            
        
    }
}
