/*
 * Draws a pill-shaped on/off switch from CompoundButton's checked state. A click toggles through
 * the inherited performClick, which this class overrides only to set isClick before the toggle
 * runs, so a checked-change listener sees the flag during a user click. setChecked is overridden
 * to repaint, so both user toggles and calls from code redraw the switch.
 */
package com.normenix.freshair.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点一下切换开和关。isClick 在用户点击后为 true，
 * 以便监听者区分用户操作和代码里的 setChecked。
 */
public class CSUiSwitchButton extends CompoundButton {

    /** 用户点过后为 true，由使用者清除 */
    public boolean isClick = false;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CSUiSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        isClick = true;
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 by 30 dp, which is 156 by 90 px at density 3. resolveSize lets an exact size
        // or a smaller limit from the parent take precedence.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The track corners and the knob both use half the height, so the ends are semicircles.
        // The knob is inset by 2 px so the track shows around it.
        float r = h / 2;
        // 开为绿色，关为灰色；白色圆钮在开时靠右，关时靠左
        paint.setColor(isChecked() ? 0xff4cd964 : 0xffc8c8c8);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(0xffffffff);
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2, paint);
    }
}
