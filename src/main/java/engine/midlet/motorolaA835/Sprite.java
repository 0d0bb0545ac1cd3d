/*
 * Wraps an LCDUI Image and reports its width and height; the constructor also builds a Painter
 * over the given Graphics, sized to that image.
 */
package engine.midlet.motorolaA835;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    protected Sprite(Image image, Graphics graphics) {
        this.image = null;
        renderer = null;
        this.image = image;
        // The image must be non-null, because its width and height are read here.
        renderer = new Painter(graphics, this.image.getWidth(), this.image.getHeight());
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getWidth() {
        return image.getWidth();
    }

    protected Image image;
    private Painter renderer;
}
