package facesdk.face;

import android.graphics.Bitmap;

/**
 * Frames with two separate shapes on a light background, as luma, NV21 and Bitmap: a dark
 * square at columns 8 to 23, rows 8 to 23, and a shape of two shades at columns 40 to 55,
 * rows 4 to 27.
 */
public final class TestImages {
    public static final int WIDTH = 64;
    public static final int HEIGHT = 32;

    public static int[] twoFacesLuma() {
        int[] luma = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int value = 220;
                if (x >= 8 && x < 24 && y >= 8 && y < 24) {
                    value = 30;
                } else if (x >= 40 && x < 56 && y >= 4 && y < 28) {
                    value = y < 16 ? 60 : 150;
                }
                luma[y * WIDTH + x] = value;
            }
        }
        return luma;
    }

    public static byte[] nv21(int[] luma) {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < luma.length ? luma[i] : 128);
        }
        return frame;
    }

    public static Bitmap bitmap(int[] luma) {
        int[] colors = new int[luma.length];
        for (int i = 0; i < luma.length; i++) {
            colors[i] = 0xFF000000 | luma[i] << 16 | luma[i] << 8 | luma[i];
        }
        return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
