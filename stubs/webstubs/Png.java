/*
 * Part of the stand-ins for the outside web services (see WebStubs): the pictures they hand out
 * (album covers, artist photos, station logos, store items, device photos) are plain placeholders
 * drawn here and written as PNG (RGBA, no library).
 */
package webstubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Draws placeholder pictures as ARGB pixel arrays and packs them into PNG bytes: cover and device
 * paint pixels in colours derived from a string's hash through colorOf, hsv and darker, then
 * encode writes each row as a zero filter byte followed by RGBA bytes, deflates the rows and
 * frames them in IHDR, IDAT and IEND chunks, which chunk closes with a CRC over type and data. The
 * same text always gives the same picture, since colours and positions depend on nothing but its
 * hash.
 */
final class Png {

    private Png() {
    }

    /** PNG bytes of ARGB pixels. */
    static byte[] encode(int[] argb, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(h * (w * 4 + 1));
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    raw.write((p >> 16) & 0xFF);
                    raw.write((p >> 8) & 0xFF);
                    raw.write(p & 0xFF);
                    raw.write((p >>> 24) & 0xFF);
                }
            }
            Deflater deflater = new Deflater(6);
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 6, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(png);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A colour taken from the text's hash, mid-light so a darker shade stands out on it. */
    static int colorOf(String text, int shift) {
        int h = text.hashCode() * 31 + shift * 7919;
        float hue = ((h >>> 8) % 360) / 360f;
        return hsv(hue, 0.45f + ((h >>> 3) % 30) / 100f, 0.55f + (h % 25 + 25) % 25 / 100f);
    }

    static int hsv(float hue, float sat, float val) {
        int i = (int) (hue * 6) % 6;
        float f = hue * 6 - (int) (hue * 6);
        float p = val * (1 - sat), q = val * (1 - f * sat), t = val * (1 - (1 - f) * sat);
        float r, g, b;
        switch (i) {
            case 0: r = val; g = t; b = p; break;
            case 1: r = q; g = val; b = p; break;
            case 2: r = p; g = val; b = t; break;
            case 3: r = p; g = q; b = val; break;
            case 4: r = t; g = p; b = val; break;
            default: r = val; g = p; b = q;
        }
        return 0xFF000000 | ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (b * 255);
    }

    static int darker(int argb, float factor) {
        int r = (int) (((argb >> 16) & 0xFF) * factor);
        int g = (int) (((argb >> 8) & 0xFF) * factor);
        int b = (int) ((argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * A square placeholder cover for a subject (album, artist, station, genre, item): a background
     * colour from its name with a ring and a band in a darker shade, different for each subject.
     */
    static byte[] cover(String subject, int size) {
        size = Math.max(16, Math.min(1200, size));
        int bg = colorOf(subject, 0);
        int fg = darker(colorOf(subject, 1), 0.6f);
        int[] px = new int[size * size];
        int h = Math.abs(subject.hashCode());
        double cx = size * (0.35 + (h % 30) / 100.0), cy = size * (0.4 + (h / 30 % 20) / 100.0);
        double outer = size * 0.28, inner = size * 0.16;
        int bandTop = (int) (size * (0.72 + (h / 600 % 10) / 100.0)), bandBottom = bandTop + size / 12;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double d = Math.hypot(x - cx, y - cy);
                boolean ring = d <= outer && d >= inner;
                boolean band = y >= bandTop && y < bandBottom;
                px[y * size + x] = ring || band ? fg : bg;
            }
        }
        return encode(px, size, size);
    }

    /**
     * A product photo of a device of the given kind ("headphones", "earbuds", "speaker"):
     * backdrop 0 transparent, 1 plain white studio backdrop, 2 a dark room (not a studio shot).
     */
    static byte[] device(String kind, String name, int w, int h, int backdrop) {
        int[] px = new int[w * h];
        int bg = backdrop == 0 ? 0x00000000 : backdrop == 1 ? 0xFFFFFFFF : 0xFF2A2F3A;
        int body = darker(colorOf(name, 2), 0.45f);
        int accent = colorOf(name, 3);
        for (int i = 0; i < px.length; i++) px[i] = bg;
        double cx = w / 2.0, cy = h / 2.0, u = Math.min(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = x - cx, dy = y - cy;
                int c = 0;
                if ("headphones".equals(kind)) {
                    double r = Math.hypot(dx, dy + u * 0.05);
                    boolean band = r >= u * 0.30 && r <= u * 0.34 && dy < u * 0.05;
                    boolean cupL = Math.hypot((dx + u * 0.30) / 0.8, dy - u * 0.12) <= u * 0.10;
                    boolean cupR = Math.hypot((dx - u * 0.30) / 0.8, dy - u * 0.12) <= u * 0.10;
                    if (band || cupL || cupR) c = body;
                    if (Math.hypot((dx + u * 0.30) / 0.8, dy - u * 0.12) <= u * 0.05) c = accent;
                } else if ("earbuds".equals(kind)) {
                    boolean budL = Math.hypot(dx + u * 0.15, dy + u * 0.05) <= u * 0.10
                            || (Math.abs(dx + u * 0.13) <= u * 0.025 && dy > 0 && dy < u * 0.25);
                    boolean budR = Math.hypot(dx - u * 0.15, dy + u * 0.05) <= u * 0.10
                            || (Math.abs(dx - u * 0.17) <= u * 0.025 && dy > 0 && dy < u * 0.25);
                    if (budL || budR) c = body;
                } else {
                    boolean box = Math.abs(dx) <= u * 0.34 && Math.abs(dy) <= u * 0.20;
                    boolean corner = Math.abs(dx) > u * 0.28 && Math.abs(dy) > u * 0.14
                            && Math.hypot(Math.abs(dx) - u * 0.28, Math.abs(dy) - u * 0.14) > u * 0.06;
                    if (box && !corner) c = body;
                    if (Math.hypot(dx, dy) <= u * 0.11) c = accent;
                }
                if (c != 0) px[y * w + x] = c;
            }
        }
        return encode(px, w, h);
    }
}
