/*
 * Text view drawn over a translucent blue-grey rounded box with a white border: onDraw paints the
 * box and then lets TextView draw the text on top.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewTransparente extends TextView {

    private final Paint innerPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final RectF drawRect = new RectF();

    public TextViewTransparente(Context context) {
        super(context);
        init();
    }

    public TextViewTransparente(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // inner fill
        innerPaint.setARGB(120, 49, 97, 115);

        // border
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sized from the measured width and height so the box covers the whole view; the corner
        // radius is 5 pixels.
        drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
        canvas.drawRoundRect(drawRect, 5, 5, borderPaint);
        // Called last so the text is drawn over both the fill and the border.
        super.onDraw(canvas);
    }

}
