// Stand-in for the Nokia UI API's DirectGraphics (served by no registry), written over MIDP 2.0
// as MicroEmulator implements it: pixels in the 4444 ARGB and 444 RGB formats, flips and
// rotations (counter-clockwise degrees), drawn with their alpha inside the Graphics' clip.
// Images are drawn at their top left corner, the anchor the game uses.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Turns images, or 4444 ARGB and 444 RGB shorts widened nibble by nibble, into ARGB ints, then
 * runs them through transform and then draw; getPixels packs the display image back into shorts.
 * transform swaps the shared w and h on odd quarter turns, so it must run before draw, which sizes
 * its image from them.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics g;
    private int w;
    private int h;

    /**
     * Nokia's DirectGraphics is an interface obtained from DirectUtils, but here it is a class
     * built from a Graphics.
     */
    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        w = img.getWidth();
        h = img.getHeight();
        int[] argb;
        if (img instanceof MutableImage) {
            argb = ((MutableImage) img).getData();
        } else {
            argb = new int[w * h];
            img.getRGB(argb, 0, w, 0, 0, w, h);
        }
        draw(transform(argb, manipulation), x, y, true);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        w = width;
        h = height;
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = pixels[offset + j * scanlength + i];
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12 & 15) * 0x11000000 : 0xFF000000;
                argb[j * width + i] = a | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        draw(transform(argb, manipulation), x, y, transparency);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        MutableImage img = ((DisplayGraphics) g).getImage();
        int[] argb = img.getData();
        x += g.getTranslateX();
        y += g.getTranslateY();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = argb[(y + j) * img.getWidth() + x + i];
                int a = format == TYPE_USHORT_4444_ARGB ? p >>> 28 << 12 : 0;
                pixels[offset + j * scanlength + i] = (short) (a | (p >> 20 & 15) << 8 | (p >> 12 & 15) << 4 | p >> 4 & 15);
            }
        }
    }

    // Piirtää w*h-pikselit alfan kanssa; Graphics2D hoitaa siirron ja leikkausalueen
    private void draw(int[] argb, int x, int y, boolean alpha) {
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        ((J2SEDisplayGraphics) g).getGraphics().drawImage(img, x, y, null);
    }

    // Peilaa ja kääntää w*h-pikselit; kierto vastapäivään asteina
    private int[] transform(int[] src, int manipulation) {
        int[] dst = src;
        int sw = w;
        int sh = h;
        int rot = (manipulation & 0x1FF) % 360 / 90;
        if ((manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) != 0 || rot != 0) {
            if (rot % 2 == 1) {
                w = sh;
                h = sw;
            }
            dst = new int[src.length];
            for (int j = 0; j < sh; j++) {
                for (int i = 0; i < sw; i++) {
                    int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? sw - 1 - i : i;
                    int sy = (manipulation & FLIP_VERTICAL) != 0 ? sh - 1 - j : j;
                    int dx = i, dy = j;
                    for (int r = 0; r < rot; r++) {
                        int t = dx;
                        dx = dy;
                        dy = (r % 2 == 0 ? sw : sh) - 1 - t;
                    }
                    dst[dy * w + dx] = src[sy * sw + sx];
                }
            }
        }
        return dst;
    }
}
