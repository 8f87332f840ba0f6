/*
 * Seek bar that draws a marker bitmap at each listed position along its track, then redraws the
 * thumb over them. Positions share the scale of the bar's maximum and map linearly onto the padded
 * track width. Both setters store the value and invalidate, so markers appear on the next draw
 * once a bitmap and a non-empty list are both set.
 */
package de.tordevo.android.app.spon.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.Collection;

public final class MarkerSeekBar extends AppCompatSeekBar {

    private Bitmap markerBitmap;
    private ArrayList markerPositions;

    /**
     * Draws the thumb shifted by padding and thumb offset, restoring the canvas afterwards so
     * later drawing is unaffected.
     */
    private void drawThumb(Canvas canvas) {
        if (getThumb() != null) {
            int save = canvas.save();
            canvas.translate((float) (getPaddingLeft() - getThumbOffset()), (float) getPaddingTop());
            getThumb().draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    public final boolean hasMarkerBitmap() {
        return this.markerBitmap != null;
    }

    public MarkerSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A maximum of zero would divide by zero below, so drawing is skipped.
        if (getMax() > 0 && this.markerPositions != null) {
            Collection collection = this.markerPositions;
            if ((!collection.isEmpty()) && this.markerBitmap != null) {
                // With width 1000, padding 20 on each side and max 480 this gives 2 px per unit,
                // so position 100 lands at x = 20 + 200 = 220.
                float progressNormalized = ((float) (getWidth() - getPaddingLeft() - getPaddingRight())) / ((float) getMax());
                float height = ((float) getHeight()) / 2.0f;
                float heightBitmap = this.markerBitmap.getHeight() / 2.0f;

                // Center the marker bitmap vertically on the seekbar
                float markerDrawingHeight = height - heightBitmap;
                ArrayList positionList = this.markerPositions;

                for (Object item : positionList) {
                    int position = ((Number) item).intValue();
                    // Markers at 0, at the maximum or beyond are skipped, leaving the track ends
                    // clear.
                    if (position < 1 || position >= getMax()) {
                        continue;
                    }

                    Bitmap markerBitmapToDraw = markerBitmap;
                    canvas.drawBitmap(markerBitmapToDraw, (float)getPaddingLeft() + (float)position * progressNormalized, markerDrawingHeight, null);
                }
                this.drawThumb(canvas);
            }
        }

    }

    public final void setMarkerBitmap(Bitmap markerBitmap) {
        this.markerBitmap = markerBitmap;
        this.invalidate();
    }

    public final void setMarkerPositionsSeconds(ArrayList<Integer> markerPositions) {
        this.markerPositions = markerPositions;
        this.invalidate();
    }
}
