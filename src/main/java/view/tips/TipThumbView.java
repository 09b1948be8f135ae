/*
 * Draws the decorative artwork tile for a tip: a two-colour diagonal gradient in a rounded
 * rectangle, a faint curve, then a glyph or label for the current thumb, centred in the tile. The
 * USB thumb draws a cropped photo instead and falls back to the gradient art if the photo cannot
 * be loaded or drawn. All glyph sizes scale from one unit u taken from the view's size, so the art
 * keeps its proportions at any tile size. The two Paint objects, rect and path are reused across
 * draws, so each branch sets or resets what it needs.
 */
package view.tips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.TipsCatalog;

public class TipThumbView extends View {

    /**
     * Paint for the gradient background; its shader is replaced on every draw to match the current
     * size and thumb.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared paint for the curve and every glyph; style, colour, width, cap and join carry over
     * between draws unless a branch sets them.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();

    private TipsCatalog.Thumb thumb = TipsCatalog.Thumb.PULSE;
    /**
     * Decoded lazily on the first USB draw and kept for later draws.
     */
    private Bitmap footage;
    /**
     * Corner radius in pixels, used by both the gradient tile and the photo clip.
     */
    private float corner;

    public TipThumbView(Context c) { this(c, null); }

    /** Used by XML inflation. */
    public TipThumbView(Context c, AttributeSet a) {
        super(c, a);
        // The default radius is 10dp converted with the display density, e.g. 30px at density 3.
        corner = 10 * getResources().getDisplayMetrics().density;
        // It is 100% decorative, hide it
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * invalidate() schedules a redraw so a newly set thumb appears at once.
     */
    public void setThumb(TipsCatalog.Thumb t) { thumb = t; invalidate(); }

    /** Corner radius in px. */
    public void setCorner(float px) { corner = px; invalidate(); }

    /** Two-tone gradient per artwork. */
    private int[] colors() {
        // Returns a fresh array on each call; index 0 is the top-left colour of the gradient and
        // index 1 the bottom-right one.
        switch (thumb) {
            case AUTO:
                return new int[]{0xFF0E4A5C, 0xFF2A1D33};
            case EQ:
                return new int[]{0xFF2A1D33, 0xFF12303B};
            case LYRICS:
                return new int[]{0xFF4A1A4F, 0xFF241A2C};
            case STUDIO:
                return new int[]{0xFF5A3A12, 0xFF2A1D33};
            case BACKUP:
                return new int[]{0xFF2A3A2A, 0xFF241A2C};
            case BARS:
                return new int[]{0xFF3B1A52, 0xFF12303B};
            case RADIO:
                return new int[]{0xFF12303B, 0xFF241A2C};
            case STAR:
                return new int[]{0xFF3A2A12, 0xFF241A2C};
            case HEART:
                return new int[]{0xFF4A1A3A, 0xFF241A2C};
            case GLOBE:
                return new int[]{0xFF12303B, 0xFF2A1D33};
            case MOON:
                return new int[]{0xFF1A2E4A, 0xFF241A2C};
            default:
                return new int[]{0xFF4A1A4F, 0xFF12303B};   // PULSE, USB
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Before layout the view has no size, so there is nothing to fill and the draw is skipped.
        if (w <= 0 || h <= 0) return;

        // drawFootage returns false when the photo cannot be decoded or drawn, and the USB thumb
        // then falls through to the gradient art below.
        if (thumb == TipsCatalog.Thumb.USB && drawFootage(canvas, w, h)) return;

        float density = getResources().getDisplayMetrics().density;
        int[] c = colors();
        // The gradient runs corner to corner from (0,0) to (w,h) and is rebuilt on each draw
        // because it depends on the current size.
        fill.setShader(new LinearGradient(0, 0, w, h, c[0], c[1], Shader.TileMode.CLAMP));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, corner, corner, fill);

        // faint curve across the tile
        ink.setShader(null);
        ink.setStyle(Paint.Style.STROKE);
        // At least one pixel wide, so the line does not vanish on low-density screens.
        ink.setStrokeWidth(Math.max(1f, 1.2f * density));
        ink.setColor(0x26FFFFFF);
        path.reset();
        path.moveTo(0, h * 0.72f);
        // Starts at 72% of the height on the left edge and ends at 66% on the right, bending
        // through the two control points.
        path.cubicTo(w * 0.30f, h * 0.50f, w * 0.60f, h * 0.95f, w, h * 0.66f);
        canvas.drawPath(path, ink);

        // u is the smaller of the width and 1.6 times the height; a 320x160 tile gives min(320,
        // 256) = 256, which keeps glyphs inside short, wide tiles.
        float u = Math.min(w, h * 1.6f);
        float cx = w / 2f, cy = h / 2f;

        switch (thumb) {

            // Written first but still reached only by thumbs that have no case of their own.
            default:
                // Title text (EQ / LYRICS / STUDIO / RADIO / AUTO, or whatever's unmapped).
                String label = (thumb == TipsCatalog.Thumb.STUDIO) ? "STUDIO"
                        : (thumb == TipsCatalog.Thumb.LYRICS) ? "♪ LRC"
                        : (thumb == TipsCatalog.Thumb.RADIO) ? "432 Hz"
                        : (thumb == TipsCatalog.Thumb.AUTO) ? "✦ AUTO" : "EQ";
                ink.setStyle(Paint.Style.FILL);
                ink.setColor((thumb == TipsCatalog.Thumb.STUDIO) ? 0xFFF5D78E
                        : (thumb == TipsCatalog.Thumb.RADIO || thumb == TipsCatalog.Thumb.AUTO) ? 0xFFCFFAFE
                        : 0xFFFFFFFF);
                ink.setFakeBoldText(true);
                ink.setTextAlign(Paint.Align.CENTER);
                ink.setLetterSpacing(0.08f);
                // Text stays at least 8dp tall even in very small tiles.
                ink.setTextSize(Math.max(8f * density, u * 0.20f));
                // ascent is negative and descent positive, so subtracting half their sum moves the
                // baseline down until the text is vertically centred on cy.
                canvas.drawText(label, cx, cy - (ink.descent() + ink.ascent()) / 2f, ink);
                // Letter spacing and fake bold are reset because ink is shared with later draws.
                ink.setLetterSpacing(0f);
                ink.setFakeBoldText(false);
                break;
            case BACKUP:
                ink.setStyle(Paint.Style.STROKE);
                ink.setColor(0xFFBBF7D0);
                ink.setStrokeWidth(Math.max(1.5f, u * 0.04f));
                // Two overlapping circles of radius 0.9a and 1.2a, offset down-left and up-right,
                // are stroked as one path.
                float a = u * 0.12f;
                path.reset();
                path.addCircle(cx - a * 0.8f, cy + a * 0.2f, a * 0.9f, Path.Direction.CW);
                path.addCircle(cx + a * 0.4f, cy - a * 0.2f, a * 1.2f, Path.Direction.CW);
                canvas.drawPath(path, ink);
                break;
            case BARS:
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(0xFFFFFFFF);
                float bw = u * 0.08f, gap = u * 0.05f;
                float[] hs = {0.25f, 0.45f, 0.32f, 0.55f};
                // Four bars and three gaps are centred on cx; with u = 100, bw = 8 and gap = 5,
                // total = 47, so the first bar starts at cx - 23.5.
                float total = bw * 4 + gap * 3;
                float bx = cx - total / 2f, base = cy + u * 0.22f;
                for (float hh : hs) {
                    // Heights are fractions of 0.6u, standing on a shared baseline 0.22u below
                    // centre; a corner radius of half the bar width rounds both ends.
                    float bh = hh * u * 0.6f;
                    rect.set(bx, base - bh, bx + bw, base);
                    canvas.drawRoundRect(rect, bw / 2f, bw / 2f, ink);
                    bx += bw + gap;
                }
                break;
            case HEART:
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(0xFFF9A8D4);
                float bulb = u * 0.20f;
                path.reset();
                // Two mirrored cubic curves meet at the point below centre and at the dip 0.45
                // bulb above it.
                path.moveTo(cx, cy + bulb * 0.95f);
                path.cubicTo(cx - bulb * 1.5f, cy - bulb * 0.10f, cx - bulb * 0.8f, cy - bulb * 1.10f, cx, cy - bulb * 0.45f);
                path.cubicTo(cx + bulb * 0.8f, cy - bulb * 1.10f, cx + bulb * 1.5f, cy - bulb * 0.10f, cx, cy + bulb * 0.95f);
                path.close();
                canvas.drawPath(path, ink);
                break;
            case GLOBE:
                ink.setStyle(Paint.Style.STROKE);
                ink.setColor(0xFFCFFAFE);
                ink.setStrokeWidth(Math.max(1.5f, u * 0.035f));
                float gr = u * 0.20f;
                canvas.drawCircle(cx, cy, gr, ink);
                // meridian
                rect.set(cx - gr * 0.45f, cy - gr, cx + gr * 0.45f, cy + gr);
                canvas.drawOval(rect, ink);
                // equator and two latitude arcs
                canvas.drawLine(cx - gr, cy, cx + gr, cy, ink);
                path.reset();
                path.moveTo(cx - gr * 0.86f, cy - gr * 0.5f);
                path.quadTo(cx, cy - gr * 0.62f, cx + gr * 0.86f, cy - gr * 0.5f);
                path.moveTo(cx - gr * 0.86f, cy + gr * 0.5f);
                path.quadTo(cx, cy + gr * 0.62f, cx + gr * 0.86f, cy + gr * 0.5f);
                canvas.drawPath(path, ink);
                break;
            case MOON:
                ink.setStyle(Paint.Style.FILL);
                ink.setColor(0xFFFDE68A);
                float mr = u * 0.17f;
                path.reset();
                path.addCircle(cx, cy, mr, Path.Direction.CW);
                // crescent: cut an offset circle out of the disc
                Path cut = new Path();
                cut.addCircle(cx + mr * 0.55f, cy - mr * 0.35f, mr * 0.85f, Path.Direction.CW);
                // The cut circle is smaller and shifted up and right, so the part that remains is
                // a crescent on the lower-left.
                path.op(cut, Path.Op.DIFFERENCE);
                canvas.drawPath(path, ink);
                ink.setColor(0xCCFFFFFF);
                // Two small dots sit beside the crescent, drawn in the same fill style.
                canvas.drawCircle(cx + mr * 1.3f, cy - mr * 0.9f, u * 0.018f, ink);
                canvas.drawCircle(cx + mr * 1.7f, cy + mr * 0.2f, u * 0.012f, ink);
                break;
            case STAR:
                ink.setStyle(Paint.Style.STROKE);
                ink.setColor(0xFFFDE68A);
                ink.setStrokeWidth(Math.max(1.5f, u * 0.04f));
                path.reset();
                // Ten vertices alternate between an outer radius of 0.20u and an inner one of
                // 0.09u, 36 degrees apart, starting straight up at pi/2; y is subtracted because
                // canvas y grows downward, so p = 0 lands at (cx, cy - 0.20u).
                for (int p = 0; p < 10; p++) {
                    double ang = Math.PI / 2 + p * Math.PI / 5;
                    float rr = (p % 2 == 0) ? u * 0.20f : u * 0.09f;
                    float px = cx + (float) (Math.cos(ang) * rr), py = cy - (float) (Math.sin(ang) * rr);
                    if (p == 0) path.moveTo(px, py);
                    else path.lineTo(px, py);
                }
                path.close();
                // The round join stays on ink for later draws.
                ink.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(path, ink);
                break;
            case PULSE:
                // PULSE sets no style and relies on the STROKE left by the curve above; the round
                // cap and join set here persist on ink.
                ink.setColor(0xD9FFFFFF);
                ink.setStrokeWidth(Math.max(1.5f, u * 0.05f));
                ink.setStrokeCap(Paint.Cap.ROUND);
                ink.setStrokeJoin(Paint.Join.ROUND);
                float pu = u * 0.11f;
                path.reset();
                // Flat, a spike up 2.2 units, a drop 2.2 below, a smaller rebound, then flat
                // again, spanning 9 units of 0.11u.
                path.moveTo(cx - 4.5f * pu, cy);
                path.lineTo(cx - 1.5f * pu, cy);
                path.lineTo(cx - 0.6f * pu, cy - 2.2f * pu);
                path.lineTo(cx + 0.6f * pu, cy + 2.2f * pu);
                path.lineTo(cx + 1.5f * pu, cy - 0.8f * pu);
                path.lineTo(cx + 2.2f * pu, cy);
                path.lineTo(cx + 4.5f * pu, cy);
                canvas.drawPath(path, ink);
                break;
        }
    }

    /** USB artwork: crop the flash-drive photo to fill the tile. */
    private boolean drawFootage(Canvas canvas, float w, float h) {
        try {
            if (footage == null)
                footage = BitmapFactory.decodeResource(getResources(), R.drawable.tip_usb_folders);
            if (footage == null) return false;
            // The larger scale makes the bitmap cover the tile in both directions, as a centre
            // crop does.
            float scale = Math.max(w / footage.getWidth(), h / footage.getHeight());
            // Example: a 300x200 tile and a 600x300 photo give scale = max(0.5, 0.667) = 0.667 and
            // srcW = 450, so the source is columns 75 to 525 and rows 0 to 300, centred
            // horizontally and anchored at the top.
            float srcW = w / scale;
            int l = Math.round((footage.getWidth() - srcW) / 2f);
            int r = Math.round((footage.getWidth() + srcW) / 2f);
            int b = Math.round(h / scale);
            Rect src = new Rect(l, 0, r, b);
            Path clip = new Path();
            rect.set(0, 0, w, h);
            // The rounded clip gives the photo the same corner radius as the gradient tile.
            clip.addRoundRect(rect, corner, corner, Path.Direction.CW);
            // save and restore confine the clip to this bitmap.
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(footage, src, rect, null);
            canvas.restore();
            return true;
        } catch (Exception e) {
            // Any decode or draw failure returns false, so onDraw paints the gradient art instead.
            return false;
        }
    }
}
