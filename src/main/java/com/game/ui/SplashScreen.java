package com.game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows each logo listed in "/logo.fs" for two seconds on white, then replaces itself with the
 * menu screen.
 */
public class SplashScreen extends Screen {
    /** True from start() until the loader behind the splash takes its first step. */
    static boolean splashShowing;

    Vector images;
    Image currentImage;
    int imageX;
    int imageY;
    int imageIndex;
    long frameStartTime;

    public SplashScreen() {
        opaque = true;
        loadLogos();
    }

    // "/logo.fs" holds image paths separated by '&', optionally followed by ';' and the config part.
    private void loadLogos() {
        String text = DrawUtil.readText("/logo.fs");
        if (text == null) {
            showNext();
            return;
        }
        text = text.trim();
        if (text.length() == 0) {
            showNext();
            return;
        }
        int separator = text.indexOf(';');
        String imageList = null;
        String configText = null;
        // A ';' at index 0 does not split, so the whole text, ';' included, is read as the image
        // list.
        if (separator > 0) {
            imageList = text.substring(0, separator);
            configText = text.substring(separator + 1);
        } else {
            imageList = text;
        }
        loadImages(imageList);
        parseConfig(configText);
        // With no image loaded the menu replaces this screen at once; if this screen is still
        // shown, paint draws only the white.
        if (images.isEmpty()) {
            showNext();
            return;
        }
        currentImage = (Image) images.elementAt(0);
        resetTimer();
    }

    /**
     * The config is "name;version" or just "version"; only the first ';' splits, and a leading ';'
     * leaves it whole as the version.
     */
    private void parseConfig(String configText) {
        if (configText != null) {
            int sep = configText.indexOf(';');
            if (sep > 0) {
                Game.gameName = configText.substring(0, sep);
                Game.gameVersion = configText.substring(sep + 1);
            } else {
                Game.gameVersion = configText;
            }
        }
    }

    /**
     * Keeps the splash over a screen that is loading: it is no longer updated, so it stays on its
     * current logo until the loader pops it.
     */
    public void start() {
        paused = true;
        splashShowing = true;
    }

    private void resetTimer() {
        frameStartTime = System.currentTimeMillis();
    }

    private void loadImages(String imageList) {
        int start = 0;
        images = new Vector();
        while (start < imageList.length()) {
            // The search starts one past the segment start, so an '&' at the start of a segment
            // stays in that path.
            int separator = imageList.indexOf('&', start + 1);
            if (separator < 0) {
                separator = imageList.length();
            }
            String resourcePath = imageList.substring(start, separator);
            try {
                byte[] data = DrawUtil.readBytes("/" + resourcePath);
                Image image = Image.createImage(data, 0, data.length);
                images.addElement(image);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            start = separator + 1;
        }
    }

    /**
     * The top screen is popped before the push, so the menu takes its slot and the stack depth is
     * unchanged.
     */
    private void showNext() {
        GameCanvas.popScreen();
        GameCanvas.pushScreen(new MenuScreen());
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (currentImage != null) {
            // Subtraction binds tighter than the shift: (240 - 100) >> 1 = 70.
            imageX = width - currentImage.getWidth() >> 1;
            imageY = height - currentImage.getHeight() >> 1;
            g.drawImage(currentImage, imageX, imageY, 20);
        }
    }

    @Override
    public void update() {
        long now = System.currentTimeMillis();
        // Updates come about every 100 ms, so each logo stays between 2000 and roughly 2100 ms.
        if (now - frameStartTime >= 2000L) {
            imageIndex++;
            if (imageIndex >= images.size()) {
                showNext();
                return;
            }
            frameStartTime = now;
            currentImage = (Image) images.elementAt(imageIndex);
            resetTimer();
        }
    }
}
