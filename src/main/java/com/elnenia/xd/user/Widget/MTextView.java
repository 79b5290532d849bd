package com.elnenia.xd.user.Widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its own text wrapped to at most mMaxLines lines, ending the last line with "..." when the
 * text runs over.
 */
public class MTextView extends TextView{
    private int mMaxLines = 2;
	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Paint.FontMetrics fm = getPaint().getFontMetrics();

		float textHeight = fm.descent - fm.ascent; 
		// The first baseline sits one text height below the top padding. Each later line adds
		// leading plus that height, e.g. ascent -20 and descent 5 give lines at 25 and 50 with zero
		// leading and no padding. Lines start after the left padding.
		float beginY = getPaddingTop() + textHeight;
		float x = getPaddingLeft();
		// The usable width also gives up the width of one "我" glyph.
		String[] texts = autoSplit(getText().toString(), getPaint(),getWidth() - getPaddingLeft()- getPaddingRight()-getPaint().measureText("我"));
		for (String string : texts) {
		    // Array slots stay null when fewer lines are produced than allocated.
		    if(string!= null){
		        canvas.drawText(string, x,beginY, getPaint());
		        beginY += fm.leading+textHeight;
		    }

		}

	}
    /**
     * 自动分行
     * @param content 源内容
     * @param p 画笔
     * @param width 最大行宽
     * @return 指定分隔后的文本
     */ 
	private String[] autoSplit(String content, Paint p, float width) {
		int length = content.length();
		float textWidth = p.measureText(content);
		if (textWidth <= width) {
			return new String[]{content};
		}

		int start = 0, end = 1, i = 0;
		int nMaxLine = mMaxLines;
		// E.g. text 500 px wide in 200 px gives 3 lines, capped to mMaxLines (2).
		int nMaxLineCount = (int) Math.ceil(textWidth / width);
        if(nMaxLineCount > nMaxLine) {
            nMaxLineCount = nMaxLine;
        }
		String[] strLines = new String[nMaxLineCount];
		while (start < length) {
			if (p.measureText(content, start, end) > width) {
			    // On the last allowed line, two characters are dropped to make room for "..." and
			    // splitting stops.
			    if(i == (nMaxLine-1)){
                    strLines[i++] = content.subSequence(start, end-2) + "...";
                    break;
			    }else{
			        strLines[i++] = (String) content.subSequence(start, end);
			    }
				start = end;
				if(end == length){
					break;
				}
			}
			if (end == length) {
				strLines[i] = (String) content.subSequence(start, end);
				break;
			}
			end += 1;
		}
		return strLines;
	}
}
