/*
 * Stand-in for the Qt 5 runtime's QtNative (the Qt host program is not part of this project):
 * it keeps the display metrics that JavaWrappers.init hands to Qt.
 */
package org.qtproject.qt5.android;

public class QtNative {
    public static int screenWidthPixels;
    public static int screenHeightPixels;
    public static int availableWidthPixels;
    public static int availableHeightPixels;
    public static double xdpi;
    public static double ydpi;
    public static double scaledDensity;

    public static void setApplicationDisplayMetrics(int screenWidthPixels, int screenHeightPixels,
            int availableWidthPixels, int availableHeightPixels, double xdpi, double ydpi,
            double scaledDensity) {
        QtNative.screenWidthPixels = screenWidthPixels;
        QtNative.screenHeightPixels = screenHeightPixels;
        QtNative.availableWidthPixels = availableWidthPixels;
        QtNative.availableHeightPixels = availableHeightPixels;
        QtNative.xdpi = xdpi;
        QtNative.ydpi = ydpi;
        QtNative.scaledDensity = scaledDensity;
    }
}
