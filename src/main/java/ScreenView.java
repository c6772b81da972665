import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ScreenView {
    void finish();

    void paint(Graphics g);

    void selectNext();

    void selectPrevious();

    String getText();

    Image getImage();

    void setImage(Image img);

    void setHost(SlideCanvas app);

    void onShow();

    boolean isEditable();

    String getTitle();

    void addCommands();

    void removeCommands();
}
