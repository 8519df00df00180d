/*
 * Draws one segment of a switch-like control: a vertically graded rounded rectangle with an
 * outline, a divider line on one side, and centered text. Attributes come from XML without a
 * namespace or from the setters, each of which stores a value and schedules a redraw. onDraw reads
 * everything back on each pass and shifts the rectangle partly outside the view so that only the
 * flagged side keeps rounded corners.
 */
package org.zenbeno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;

public class SwitchView extends View {

    String text = "";
    int textColor;
    boolean isBold;
    float textSize;

    float strokeSize;
    int strokeColor;

    float radius;
    boolean isRight;
    boolean isLeft;
    int bgColor;
    int bgColorEnd;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float density;
    RectF rect = new RectF();
    Paint.FontMetrics fm;
    float scaleX, scaleY;


    /**
     * postInvalidate is used, so these setters may be called off the UI thread.
     */
    public void setBgColor(int solidColor, int bgColorEnd) {
        bgColor = solidColor;
        this.bgColorEnd = bgColorEnd;
        this.postInvalidate();
    }

    public void setBgColor(int color) {
        setBgColor(color, color);
    }

    public void setTextColor(int color) {
        textColor = color;
        this.postInvalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        this.updateFont();
        this.postInvalidate();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        this.postInvalidate();
    }

    public void setStrokeSize(float size) {
        strokeSize = size;
        this.postInvalidate();
    }

    public void setRadiusSize(float size) {
        radius = size;
        this.postInvalidate();
    }

    public void setLeftFlag(boolean flag) {
        isLeft = flag;
        this.postInvalidate();
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public SwitchView(Context context) {
        super(context);
        // A parser with no input holds no attributes, so init takes its defaults.
        this.init(context, Xml.asAttributeSet(Xml.newPullParser()));
    }

    public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    private void init(Context context, AttributeSet attrs) {
        density = this.getResources().getDisplayMetrics().density;
        // Attributes are read with a null namespace, so layouts write them unprefixed. Sizes are
        // given in dp.
        radius = dp2px(attrs.getAttributeFloatValue(null, "radius", 5f));
        bgColorEnd = attrs.getAttributeIntValue(null, "bgColorEnd", 0);
        bgColor = attrs.getAttributeIntValue(null, "bgColor", Color.BLACK);
        // An end color of 0, the default, means a plain fill in bgColor.
        if (bgColorEnd == 0)
            bgColorEnd = bgColor;
        strokeColor = attrs.getAttributeIntValue(null, "strokeColor", Color.BLACK);
        strokeSize = dp2px(attrs.getAttributeFloatValue(null, "strokeSize", 0.5f));
        isRight = attrs.getAttributeBooleanValue(null, "isRight", false);
        isLeft = attrs.getAttributeBooleanValue(null, "isLeft", false);
        isBold = attrs.getAttributeBooleanValue(null, "isBold", true);
        textColor = attrs.getAttributeIntValue(null, "textColor", Color.WHITE);
        textSize = dp2px(attrs.getAttributeFloatValue(null, "textSize", 12f));
        // A string resource reference takes precedence over a literal text value.
        int strId = attrs.getAttributeResourceValue(null, "text", 0);
        String strVal = null;
        if (strId != 0) {
            strVal = context.getResources().getString(strId);
        } else {
            strVal = attrs.getAttributeValue(null, "text");
        }
        if (strVal != null)
            this.setText(strVal);
        scaleX = 1f;
        scaleY = 1f;
        updateFont();
    }

    private float dp2px(float dp) {
        // Adds half a pixel but keeps the fraction. With density 2, the default 5 dp radius
        // becomes 10.5 px.
        return 0.5f + dp * density;
    }

    /**
     * The gradient spans the current rect from top to bottom, so it is rebuilt on each draw after
     * rect is set.
     */
    private void setShader() {
        LinearGradient shader = new LinearGradient(rect.centerX(), rect.top,
                rect.centerX(), rect.bottom, bgColor, bgColorEnd,
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    private void updateFont() {
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        fm = paint.getFontMetrics();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int mode = 0;
        if (isLeft && isRight) {
            mode = 0;
        } else if (isLeft) {
            mode = 1;
        } else if (isRight) {
            mode = -1;
        } else {
            // This sets the field itself, so the radius stays 0 on later draws, even after a flag
            // is set, until setRadiusSize is called.
            radius = 0;
        }
        final float CAP = 0.05f;
        float tWidth = this.getWidth();
        float tHeight = this.getHeight();
        // Example: a 200 px view with only isLeft gives diff 10, so rect runs from 10 to 210 and
        // its right corners fall outside the view. isRight gives -10, which hides the left
        // corners.
        float diff = CAP * tWidth * mode;
        float radius = this.radius;
        rect.set(diff, 0f, tWidth + diff, tHeight);

        float sWidth = tWidth * scaleX;
        float sHeight = tHeight * scaleY;

        float wValue = (tWidth - sWidth) * 0.5f;
        float hValue = (tHeight - sHeight) * 0.5f;

        rect.left += wValue;
        rect.right -= wValue;
        rect.top += hValue;
        rect.bottom -= hValue;

        this.setShader();
        // 画圆角矩形
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // 还原
        paint.setShader(null);
        // 画边框
        paint.setStrokeWidth(strokeSize);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float textCenterX = 0;
        // Adds 35 percent of the font height to the center line so the text appears vertically
        // centered.
        float textCenterY = rect.centerY() + (fm.descent - fm.ascent) * 0.35f;
        if (isLeft) {
            // Centers the text in the visible part of the rect, from its left edge to the view's
            // right edge, where the divider goes.
            textCenterX = (rect.left + (tWidth - rect.left) * 0.5f);
            canvas.drawLine(tWidth, rect.top, tWidth, rect.bottom, paint);
        } else {
            // Centers the text between the view's left edge and rect.right. The divider goes on
            // the left edge.
            textCenterX = 0 + (rect.right - 0) * 0.5f;
            canvas.drawLine(0, rect.top, 0, rect.bottom, paint);
        }
        // These are set again because the same paint is shared with the fill and outline steps.
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        if (isBold) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        canvas.drawText(text, textCenterX, textCenterY, paint);
    }
}
