/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (no served version has the members
 * YouDo calls): a view that draws its value as an arc with the value and unit as text. Once
 * checkDismiss() is called, reaching the maximum closes the dialog given to dismissProgress and
 * calls the ResetView's reset(), once.
 */
package at.grabner.circleprogress;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public interface ResetView {
        void reset();
    }

    private float value;
    private float maxValue = 100;
    private String unit = "";
    private boolean showUnit;
    private float textSize = 20;
    private float unitSize = 15;
    private boolean autoTextSize;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean checkDismiss;
    private boolean dismissed;
    private Dialog dialog;
    private ResetView resetView;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(12);
        barPaint.setColor(Color.BLUE);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setValue(float value) {
        this.value = Math.min(value, maxValue);
        invalidate();
        if (checkDismiss && !dismissed && this.value >= maxValue) {
            dismissed = true;
            if (dialog != null) {
                dialog.dismiss();
            }
            if (resetView != null) {
                resetView.reset();
            }
        }
    }

    /** Shown at once: the stand-in does not animate. */
    public void setValueAnimated(float value) {
        setValue(value);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setShowUnit(boolean showUnit) {
        this.showUnit = showUnit;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setUnitSize(int unitSize) {
        this.unitSize = unitSize;
    }

    public void setAutoTextSize(boolean autoTextSize) {
        this.autoTextSize = autoTextSize;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /** From now on, reaching the maximum closes the dialog and resets the screen. */
    public void checkDismiss() {
        checkDismiss = true;
    }

    public void dismissProgress(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setResetView(ResetView resetView) {
        this.resetView = resetView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = barPaint.getStrokeWidth();
        RectF box = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        // Draws only the bar arc, clockwise from the top, with no rim circle under it as the
        // library view draws. At value 25 of 100 it sweeps 90 degrees.
        canvas.drawArc(box, -90, 360 * value / maxValue, false, barPaint);
        float size = autoTextSize ? Math.min(getWidth(), getHeight()) / 4f : textSize;
        textPaint.setTextSize(size);
        String text = String.valueOf((int) value);
        canvas.drawText(text, box.centerX(), box.centerY() + size / 3, textPaint);
        if (showUnit) {
            float textWidth = textPaint.measureText(text);
            textPaint.setTextSize(autoTextSize ? size * unitSize / textSize : unitSize);
            canvas.drawText(unit, box.centerX() + textWidth / 2 + textPaint.measureText(unit) / 2,
                    box.centerY() + size / 3, textPaint);
        }
    }
}
