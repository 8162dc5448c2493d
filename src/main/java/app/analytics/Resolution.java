/*
 * Immutable screen size in pixels. The constructor takes width first, unlike
 * DeviceUtils.getResolutionArray, which puts height first.
 */
package app.analytics;

/**
 * Screen size in pixels.
 */
public class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
