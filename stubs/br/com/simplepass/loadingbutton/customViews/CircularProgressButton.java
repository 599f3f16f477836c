// Stand-in for loading-button-android's br.com.simplepass.loadingbutton.customViews.CircularProgressButton: while loading it hides its text and spins an arc.
package br.com.simplepass.loadingbutton.customViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final ValueAnimator spinner = ValueAnimator.ofFloat(0f, 360f);
    private CharSequence savedText;
    private boolean loading;

    public CircularProgressButton(Context context) {
        this(context, null);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        spinner.setDuration(900);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(a -> invalidate());
    }

    /** Enters the loading state: the text goes, clicks are ignored and a progress arc spins. */
    public void startAnimation() {
        if (loading) {
            return;
        }
        // Unlike the library, which morphs the button into a circle around its spinner, this stub
        // keeps the button's size and shape, blanks the text and draws the arc over the
        // background.
        loading = true;
        savedText = getText();
        setText("");
        setClickable(false);
        spinner.start();
    }

    /** Leaves the loading state and restores the text. */
    public void revertAnimation() {
        if (!loading) {
            return;
        }
        loading = false;
        spinner.cancel();
        setText(savedText);
        setClickable(true);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        spinner.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loading) {
            return;
        }
        float size = Math.min(getWidth(), getHeight()) * 0.6f;
        float stroke = Math.max(2f, size / 10f);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(getCurrentTextColor());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        arcBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawArc(arcBounds, (Float) spinner.getAnimatedValue(), 270f, false, arcPaint);
    }
}
