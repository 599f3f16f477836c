// Stand-in for HTextView's com.hanks.htextview.line.LineTextView: new text fades in while a frame line runs round it.
package com.hanks.htextview.line;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LineTextView extends TextView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float progress = 1f;

    public LineTextView(Context context) {
        this(context, null);
    }

    public LineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        // In this stub the duration is fixed at 800 ms, and the line takes the text colour with a
        // stroke of one sixteenth of the text size. The HTextView library reads these from XML
        // attributes, which this stub ignores.
        animator.setDuration(800);
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            setAlpha(progress);
            invalidate();
        });
    }

    public void animateText(CharSequence text) {
        animator.cancel();
        setText(text);
        progress = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - 1f;
        float h = getHeight() - 1f;
        float length = (w + h) * 2f * progress;
        linePaint.setColor(getCurrentTextColor());
        linePaint.setStrokeWidth(Math.max(1f, getTextSize() / 16f));
        float[] sides = {w, h, w, h};
        float x = 0f;
        float y = 0f;
        for (int i = 0; i < 4 && length > 0f; i++) {
            float d = Math.min(length, sides[i]);
            float nx = x + (i == 0 ? d : i == 2 ? -d : 0f);
            float ny = y + (i == 1 ? d : i == 3 ? -d : 0f);
            canvas.drawLine(x, y, nx, ny, linePaint);
            x = nx;
            y = ny;
            length -= d;
        }
    }
}
