package engine.midlet.motorolaA835;

public class SlideEffect {
    private Sprite sprite;
    private int mode;       // 0-static, 1-left, 2-right, 3-top, 4-bottom
    private int originX;
    private int originY;
    private int endX;
    private int endY;
    private int speed;
    private int width;
    private int halfHeight;
    private int offset;
    private boolean fromBottom;

    /**
     * 
     * @param sprite Sprite object to apply effect to
     * @param startX origin X (top-left corner)
     * @param startY origin Y (top-left corner)
     * @param endX end X
     * @param endY end Y
     * @param speed speed of motion
     * @param mode effect type: top, bottom, left, right, none
     * @param startOffset starting offset in effect
     */
    public SlideEffect(Sprite sprite, int startX, int startY, int endX, int endY, int speed, int mode, int startOffset) {
        this.sprite = sprite;
        this.originX = startX;
        this.originY = startY;
        this.endX = endX;
        this.endY = endY;
        this.speed = speed;
        this.mode = mode;

        width = this.sprite.getWidth();
        halfHeight = this.sprite.getHeight() >> 1;

        // offset is kept in 8.8 fixed point
        switch(this.mode) {
        case 0: offset = 0; break;
        // Starts with the sprite fully off the left edge; for example, originX 40 and width 20
        // give 60<<8 = 15360.
        case 1: offset = (this.originX + width)<<8; break;
        case 2: offset = (this.endX - this.originX)<<8; break;
        case 3: offset = (this.originY + halfHeight)<<8; break;
        case 4: offset = (this.endY - this.originY)<<8; break;
        }

        offset += startOffset<<8;

        fromBottom = false;
    }

    public void setFromBottom(boolean flagBottom) {
        this.fromBottom = flagBottom;
    }

    /**
     * Advances the effect and draws the sprite with the given painter
     */
    public void draw(Painter rendererPainter ) {

        int baseY;

        // Mode 0 draws nothing until the offset runs out. Once drawing starts, it draws at the
        // origin every call.
        if( mode == 0 ) {
            if( offset <= 0 ) {
                // Only halfHeight rows show. Without fromBottom the image is lifted so that its
                // lower half appears.
                rendererPainter.setClipRect(originX, originY, width, halfHeight);
                if( fromBottom == false ) {
                    rendererPainter.drawImage(sprite, originX, originY - halfHeight);
                } else {
                    rendererPainter.drawImage(sprite, originX, originY);
                }
            } else {
                offset -= speed;
            }
            return;
        }

        if( fromBottom == false ) {
            baseY = originY - halfHeight;
        } else {
            baseY = originY;
        }

        int xx, yy;
        // speed is in 1/256 pixel units. For example, 512 moves two pixels per draw.
        offset -= speed;
        int v = offset >> 8;
        // Clamping to zero makes the last frame land exactly on the origin.
        if( v < 0 ) v = 0;

        switch( mode ) {
        case 1:
            { // left
                xx = originX - v;
                if( xx < 0 ) {
                    // Shrinks the clip by the part past the left edge so it never starts below x
                    // 0.
                    rendererPainter.setClipRect( 0, originY, width + xx, halfHeight );
                } else {
                    rendererPainter.setClipRect(xx, originY, width, halfHeight);
                }
                rendererPainter.drawImage(sprite, xx, baseY);
                break;
            }
        case 2:
            { // right
                xx = originX + v;
                rendererPainter.setClipRect(xx, originY, width, halfHeight);
                rendererPainter.drawImage(sprite, xx, baseY);
                break;
            }
        case 3:
            { // top
                yy = originY - v;
                if( yy < 0 ) {
                    rendererPainter.setClipRect(originX, 0, width, halfHeight + yy);
                } else {
                    rendererPainter.setClipRect(originX, yy, width, halfHeight);
                }
                rendererPainter.drawImage(sprite, originX, baseY - v);
                break;
            }
        case 4:
            { // bottom
                rendererPainter.setClipRect(originX, originY+v, width, halfHeight);
                rendererPainter.drawImage(sprite, originX, baseY + v);
                break;
            }
        default: break;
        }

        // The finished effect becomes static mode 0 and keeps drawing at the origin.
        if( offset < 0 ) {
            offset = 0;
            mode = 0;
        }
    }
}
