package com.norletor.apdatacable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norletor.softdatacable.R;

/**
 * An EditText that draws a black rule under each text line, then the text itself on top.
 */
public class CFCeditText extends EditText {

    private Paint      linePaint;
    private Rect       lineBounds;

    public CFCeditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Rect and Paint are allocated once here, so onDraw creates no objects per frame.
        lineBounds = new Rect();
        linePaint = new Paint();

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(context.getResources().getColor(R.color.black));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Get how many lines there are in the EditText
        int editTextLineCount = getLineCount() ;

        // Index of the current line
        int i = 0 ;

        // Use these to hold the bounds of the editText lines
        Rect lineBounds = this.lineBounds ;
        Paint linePaint = this.linePaint ;

        // Get the height of the view
        int height = getHeight() ;

        // Loop through and for each line, get the rect bounds and draw the line
        while (i < editTextLineCount) {
            // getLineBounds() returns the baseline of the line
            int baseline = getLineBounds(i, lineBounds);
            // With several lines, each rule sits 1 px below its baseline. With one line it sits at
            // the bottom edge, e.g. y 47 for height 48.
            if(editTextLineCount > 1)
                canvas.drawLine(lineBounds.left, baseline + 1, lineBounds.right, baseline + 1, linePaint);
            else //this condition will handle when only one line in edittext.
                canvas.drawLine(lineBounds.left, height - 1, lineBounds.right, height - 1, linePaint);
            i++ ;
        }

        // Call the onDraw of the EditTextView
        super.onDraw(canvas) ;
    }

}
