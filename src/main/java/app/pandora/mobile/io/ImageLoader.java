package app.pandora.mobile.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /** Loads an image from a resource inside the JAR; returns null if it cannot be read. */
    public static Image loadImage(String fileName) {

        Image image = null;

        // Resource names are resolved from the JAR root only when they start with a slash; e.g.
        // "icon.png" becomes "/icon.png".
        fileName = ensureLeadingSlash(fileName);

        try {
            image = Image.createImage(fileName);
        }
        catch(IOException ioException) {
        }

        return image;
    }

    private static String ensureLeadingSlash(String resource) {

        // An empty name throws StringIndexOutOfBoundsException here.
        if(resource.charAt(0) != '/') {
            resource = "/" + resource;
        }

        return resource;
    }
}
