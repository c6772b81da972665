/*
 * Contract a SlideCanvas host uses to drive a screen: painting it, moving the selection, reading
 * the selected target and image, and managing commands.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ScreenView {
    void invert();

    void paint(Graphics g);

    void selectNext();

    void selectPrevious();

    String getNext();

    Image getImage();

    void setImage(Image img);

    void setHost(SlideCanvas app);

    void onHide();

    boolean isOnLink();

    String getUrl();

    void addCommands();

    void removeCommands();
}
