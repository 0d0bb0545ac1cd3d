package engine.midlet.motorolaA835;

import javax.microedition.lcdui.Graphics;

/**
 * Thin wrapper around Graphics that also records the current clip rectangle.
 */
public class Painter {

	public Graphics graphics;
	
	private int width;
	private int height;
	
	private int clipX;
	private int clipY;
	private int clipX2;
	private int clipY2;
	
	protected Painter(Graphics p, int w, int h){
		graphics = p;
		
		width = w;
		height = h;
	}
	
	/**
	 * Sets the area to draw to.
	 */
	public void setClipRect(int x, int y, int w, int h){
		//bounds check
		if(y < 0){
			// Only the top and left edges are trimmed: x = -5, w = 20 becomes x = 0, w = 15.
			// Overhang on the right or bottom is left to Graphics.
			h += y;
			y = 0;
		}
		if(x < 0){
			w += x;
			x = 0;
		}
		
		//set it
		graphics.setClip(x, y, w, h);
		
		//record it
		clipX = x;
		clipY = y;
		// clipX2 and clipY2 are exclusive ends.
		clipX2 = x+w;
		clipY2 = y+h;
	}
	
	/**
	 * Draws text anchored at its top-left corner.
	 */
	public void drawText(String text, int x, int y){
			graphics.drawString(text, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
	public void setColor(int rgb){
		graphics.setColor(rgb);
	}
	
	public void setColorRgb(int r, int g, int b){
		graphics.setColor(r,g,b);
	}
	
	public void drawImage(Sprite sprite, int x, int y){
		graphics.drawImage(sprite.image, x, y, Graphics.LEFT|Graphics.TOP);
	}
	
}
