// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves: only the
// members this game calls, drawing through MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A class in this stub; the Nokia UI API declares DirectGraphics as an interface.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000, FLIP_VERTICAL = 0x4000;

    // Sprite transforms for counter-clockwise quarter turns, plain and followed by a horizontal flip.
    private static final int[] TURNED = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
    private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws img turned counter-clockwise by the degrees in the low bits of manipulation, then
     * flipped; the anchor applies to the result. A vertical flip is a horizontal one turned 180.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipVertical = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = flipVertical != ((manipulation & FLIP_HORIZONTAL) != 0);
        int quarter = ((manipulation & 0x1ff) / 90 + (flipVertical ? 2 : 0)) % 4;
        int transform = mirror ? MIRRORED[quarter] : TURNED[quarter];
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** MIDP's Graphics draws no alpha, so only the colour is kept. */
    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xffffff);
    }
}
