/*
 * A RelativeLayout whose height is forced to equal its measured width, so it and its children lay
 * out in a square.
 */
package org.zenbeno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {
    public SquareLayout(Context context, AttributeSet attr,
                        int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }


    /**
     * 这个方法好像是专门用来计算View的大小的，如果想重载，应着super来先保证原logic.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置View的尺寸
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth();
        // 告诉子控件
        int newSize = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // Example: a parent offering width EXACTLY 300 and height AT_MOST 1000 gives measured
        // width 300. Both specs then become EXACTLY 300, so the layout and its children measure
        // 300x300. The earlier setMeasuredDimension is replaced by this call.
        super.onMeasure(newSize, newSize);
    }
}
