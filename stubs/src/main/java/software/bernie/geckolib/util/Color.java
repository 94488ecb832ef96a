// Stand-in for GeckoLib's Color: an ARGB colour packed in one int.
package software.bernie.geckolib.util;

public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);
    public static final Color BLACK = new Color(0xFF000000);

    private final int color;

    public Color(int color) {
        this.color = color;
    }

    public static Color ofOpaque(int rgb) {
        return new Color(0xFF000000 | rgb);
    }

    public static Color ofTransparent(int argb) {
        return new Color(argb);
    }

    public static Color ofARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    public static Color ofRGB(int red, int green, int blue) {
        return ofARGB(255, red, green, blue);
    }

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return ofARGB(alpha, red, green, blue);
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return ofARGB((int) (alpha * 255 + 0.5F), (int) (red * 255 + 0.5F), (int) (green * 255 + 0.5F), (int) (blue * 255 + 0.5F));
    }

    public int getColor() {
        return color;
    }

    public int argbInt() {
        return color;
    }

    public int getAlpha() {
        return (color >>> 24) & 0xFF;
    }

    public int getRed() {
        return (color >>> 16) & 0xFF;
    }

    public int getGreen() {
        return (color >>> 8) & 0xFF;
    }

    public int getBlue() {
        return color & 0xFF;
    }

    public float getAlphaFloat() {
        return getAlpha() / 255F;
    }

    public float getRedFloat() {
        return getRed() / 255F;
    }

    public float getGreenFloat() {
        return getGreen() / 255F;
    }

    public float getBlueFloat() {
        return getBlue() / 255F;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Color that && that.color == color;
    }

    @Override
    public int hashCode() {
        return color;
    }

    @Override
    public String toString() {
        return String.format("Color[0x%08X]", color);
    }
}
