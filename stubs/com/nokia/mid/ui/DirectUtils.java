// Stand-in for the Nokia UI API's DirectUtils (served by no registry), written over MIDP 2.0 as
// MicroEmulator implements it: PNG data becomes a mutable image that keeps its transparency.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils {

    public static Image createImage(byte[] data, int offset, int length) {
        Image src = Image.createImage(data, offset, length);
        int w = src.getWidth(), h = src.getHeight();
        int[] argb = new int[w * h];
        src.getRGB(argb, 0, w, 0, 0, w, h);
        AlphaImage img = new AlphaImage(w, h);
        img.argb.setRGB(0, 0, w, h, argb, 0, w);
        return img;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    // Muokattava kuva, jossa on alfakanava
    static class AlphaImage extends J2SEMutableImage {
        final BufferedImage argb;

        AlphaImage(int w, int h) {
            super(w, h);
            argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }

        public java.awt.Image getImage() {
            return argb;
        }

        public Graphics getGraphics() {
            java.awt.Graphics2D g = argb.createGraphics();
            g.setClip(0, 0, getWidth(), getHeight());
            return new J2SEDisplayGraphics(g, this);
        }

        public int[] getData() {
            return argb.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth());
        }
    }
}
