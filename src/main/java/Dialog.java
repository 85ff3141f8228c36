import javax.microedition.lcdui.Image;

/**
 * The dialog box of command 115, drawn by GameCanvas.paint with its top left corner at (x, y).
 */
public final class Dialog {

    public Image image;
    public int x;
    public int y;

    public Dialog(Image image, int x, int y) {
        this.image = image;
        this.x = x;
        this.y = y;
    }
}
