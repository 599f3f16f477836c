// Stand-in for FaceOffToggleButton's com.nightonke.faceofftogglebutton.FaceOffToggleButton: a switch whose knob is a face, smiling when checked.
package com.nightonke.faceofftogglebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

public class FaceOffToggleButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private OnCheckedChangeListener listener;
    private float position;

    public FaceOffToggleButton(Context context) {
        this(context, null);
    }

    public FaceOffToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
        animator.setDuration(300);
        animator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            invalidate();
        });
        position = isChecked() ? 1f : 0f;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && animator != null) {
            animator.cancel();
            animator.setFloatValues(position, checked ? 1f : 0f);
            animator.start();
        }
    }

    public void setChecked(boolean checked, boolean callListener) {
        if (callListener) {
            setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(listener);
        }
    }

    public void setCheckedImmediately(boolean checked) {
        setCheckedImmediately(checked, true);
    }

    public void setCheckedImmediately(boolean checked, boolean callListener) {
        setChecked(checked, callListener);
        animator.cancel();
        position = checked ? 1f : 0f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(Math.round(64 * dp), widthMeasureSpec), resolveSize(Math.round(32 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(0xFFD0D0D0, 0xFF4CAF50, position));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float face = radius - h * 0.08f;
        float cx = radius + (w - 2 * radius) * position;
        float cy = radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, face, paint);
        paint.setColor(blend(0xFF9E9E9E, 0xFF4CAF50, position));
        float eye = face * 0.12f;
        canvas.drawCircle(cx - face * 0.35f, cy - face * 0.2f, eye, paint);
        canvas.drawCircle(cx + face * 0.35f, cy - face * 0.2f, eye, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(face * 0.1f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float m = face * 0.4f;
        rect.set(cx - m, cy - m * 0.2f + (1 - position) * m * 0.6f, cx + m, cy + m * 0.6f + (1 - position) * m * 0.6f);
        float sweep = 180f * (2f * position - 1f);
        canvas.drawArc(rect, position >= 0.5f ? 0f : 180f, Math.abs(sweep) < 1f ? 1f : Math.abs(sweep), false, paint);
        if (!isEnabled()) {
            canvas.drawColor(0x66FFFFFF);
        }
    }

    private static int blend(int from, int to, float f) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.argb(a, r, g, b);
    }
}
