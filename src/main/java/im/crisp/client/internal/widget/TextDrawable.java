/*
 * Draws one line of text as a Drawable sized to that text. The constructor chooses the paint and
 * then measures the text once, which fixes the intrinsic size and sets the bounds. For a progress
 * drawable it copies the TextView's paint, keeping its size and typeface; otherwise it builds a
 * new bold paint at the given sp size. Alpha and the color filter are applied to that paint, and
 * the reported opacity is derived from the paint's alpha.
 */
package im.crisp.client.internal.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

public final class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;
    /**
     * Only read in the constructor, as the source copied for progress drawables.
     */
    private final Paint basePaint;
    private int width;
    private int height;

    public TextDrawable(String text, TextView view, int textSizeSp, boolean isProgressDrawable) {
        this.text = text;
        basePaint = view.getPaint();

        // textSizeSp only applies to the new bold paint; the copied paint keeps the view's own
        // text size.
        if (isProgressDrawable) {
            this.paint = new Paint(basePaint);
        } else {
            this.paint = new Paint();
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, textSizeSp, view.getResources().getDisplayMetrics())
            );
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        measure();
    }

    private void measure() {
        // Rounded up so a fractional text width does not clip the last glyph; the height is the
        // font's recommended line spacing for this paint.
        width = (int) Math.ceil(paint.measureText(text, 0, text.length()));
        height = paint.getFontMetricsInt(null);

        // Bounds start at the measured size; draw places the baseline from the bounds' bottom, so
        // resizing the bounds moves the text vertically.
        setBounds(0, 0, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // The baseline is placed one descent of this drawable's paint above the bottom edge.
        canvas.drawText(text, 0, getBounds().bottom - paint.descent(), paint);
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // For example, alpha 0 reports TRANSPARENT, 255 reports OPAQUE, and 128 reports
        // TRANSLUCENT.
        switch (paint.getAlpha()) {
            case 0:
                return PixelFormat.TRANSPARENT;
            case 255:
                return PixelFormat.OPAQUE;
        }

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public TextDrawable(String text, TextView view, int textSizeSp) {
        this(text, view, textSizeSp, false);
    }

}
