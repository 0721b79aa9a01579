/*
 * Draws a text view's string itself. It splits the text into lines that fit the view width by
 * measuring one character at a time, adds optional extra spacing between lines, and can cap how
 * many lines are measured and drawn. onMeasure and onDraw each call getTextInfo, which returns the
 * cached split when the text matches mDrawString. onMeasure also stores the baseline that onDraw
 * uses as the step between lines, so a measure pass must come before drawing. Colour and size live
 * in a separate TextPaint that the overridden setters keep in step.
 */
package com.miritia.market.coustomview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.miritia.market.R;

import java.util.Vector;

public class MyTextView extends TextView {
    /**
     * Lines produced by the most recent split; onMeasure and onDraw both read from it.
     */
    Vector<CharSequence> mVector;
    /**
     * Font metrics of paint; only bottom is read, to leave room below the last line in onMeasure.
     */
    Paint.FontMetrics fm;
    TextPaint paint = null;
    int mBaseLine;// 基准线
    String mDrawString;
    /**
     * Count of lines added in the last split, incremented each time a line goes into mVector.
     */
    int lines = 0;
    float paddingtop;// 行间距
    int mMaxLength;// 最大行数，如果为-1，代表无穷大
    int mTextColor;

    public MyTextView(Context context) {
        super(context, null);
        initPaint(context, null);

    }


    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    /**
     * 初始化画笔并读取自定义属性。
     */
    private void initPaint(Context context, AttributeSet attrs) {
        mVector = new Vector<CharSequence>();
        mDrawString = "";
        paddingtop = getResources().getDimension(
                R.dimen.content_paddingTop);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff757575);
        paint.setTextSize(getTextSize());
        fm = paint.getFontMetrics();
        mTextColor = 0xff333333;
        paddingtop = 0.0f;
        mMaxLength = -1;
        // Styleable index 0 is the text colour, 1 the extra line spacing and 2 the maximum line
        // count; absent attributes keep 0xff333333, 0 and -1.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyTextView);
        paddingtop = a.getDimension(1, 0.0f);
        mMaxLength = a.getInt(2, -1);
        mTextColor = a.getColor(0, mTextColor);
        a.recycle();
        paint.setColor(mTextColor);
    }

    @Override
    public void setTextColor(int textcolor) {
        // Only the custom paint changes, and only the text drawn by onDraw uses it, so the new
        // colour shows on the next draw.
        paint.setColor(textcolor);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Reads back the pixel size that super just set and refreshes fm, because onMeasure adds
        // fm.bottom to the height.
        paint.setTextSize(getTextSize());
        fm = paint.getFontMetrics();
    }

    /**
     * @description: 按指定宽度把文字拆分成多行
     * @param text
     * @param width
     * @return 每一行文字的集合
     */
    public Vector<CharSequence> getTextInfo(String text, int width) {
        Vector<CharSequence> mVector;
        if (paint == null) {
            return this.mVector;
        }
        if (TextUtils.isEmpty(text)) { //判空。
            text = "";
        }
        // Identical text returns the previous split without measuring again; for empty text on
        // first use this is the empty vector made in initPaint.
        if (mDrawString.equals(text)) { //判断是否有变化
            return this.mVector;
        }
        int textLength = text.length();
        int startIndex = 0; // 默认从0开始。
        int lineWidth = 0; // 当前行已有文字的宽度。
        char oneChar; // 当前点中需要测量的文字。
        mVector = new Vector<CharSequence>(); // 初始化print vector，用来作为集合缓存每一行文字。
        lines = 0; // 初始化行数。
        // Worked case: width 20 with every character 8 px wide, "abc" gives 8, 16, then 24 > 20,
        // so "ab" is closed, c is scanned again on a fresh line and, being last, closes "c".
        for (int iCount = 0; iCount < textLength; iCount++) {
            oneChar = text.charAt(iCount);
            float[] widths = new float[1]; //字符数组。
            paint.getTextWidths(String.valueOf(oneChar), widths); //测量当前字符的宽度。
            if (oneChar == '\n') { //换行符的回车。回车换行方式的下一行。
                lines++;
                mVector.addElement(text.subSequence(  //将本行起始索引到此结束索引 的一段字符串加入vector缓存。
                        startIndex, iCount));
                // The newline character belongs to neither line, and text ending in a newline gets
                // no empty trailing line.
                startIndex = iCount + 1; //下一行的起始点。
                lineWidth = 0; //即此行现在是空白。
            } else {
                // Widths are rounded up per character, so the running total can exceed the sum of
                // the exact widths.
                lineWidth += Math.ceil(widths[0]); //已有字符宽度+当前点中字符宽度。
                // A line keeps at least its first character, even one wider than width.
                if (lineWidth > width && iCount > startIndex) { //如果当前行的宽度大于指定宽度，需要换行。
                    lines++;
                    mVector.addElement(text.subSequence(  //将本行起始点到当前点的字符串加到缓存。
                            startIndex, iCount));
                    startIndex = iCount; //下一行的起始点
                    // Stepping back makes the loop measure this character again as the first of
                    // the new line; lineWidth is then 0 and the line-start guard keeps it even if
                    // it alone exceeds width.
                    iCount--; //当前点回退一个位置。
                    lineWidth = 0; //当前行重设为0。
                } else if (iCount == (textLength - 1)) { //到达最后一个字符
                    lines++;
                    mVector.addElement(text.subSequence( //将最后一行加到缓存。
                            startIndex, (textLength)));
                }
            }
        }
        this.mVector = mVector; //赋值。
        return mVector;
    }

    /**
     * 根据文字行数计算控件的高度。
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (paint == null) {
            return;
        }
        // The baseline serves as the vertical step per line, and onDraw reads this stored value
        // rather than asking again.
        mBaseLine = getBaseline();
        Vector<CharSequence> mPrintVector = null; //集合。
        int height = 0;
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec); //调用此控件的layout中定好的宽度(尺寸及限制)。
        if (measuredWidth != 0) {
            mPrintVector = getTextInfo(getText().toString(), measuredWidth); //获取mVector缓存。
        }
        // With width 0 no split is made and the size measured by super stays.
        if (mPrintVector == null) //宽度为0或异常情况。
            return;
        int count = mPrintVector.size(); //获取每一行的集合的大小。即总共有多少行。
        if (mMaxLength != -1 && count > mMaxLength) { //设置了最大行数，并且已经超过最大行数。
            count = mMaxLength;
        }
        // Height is count baselines, plus the spacing and 1 px between each pair of lines, plus
        // fm.bottom; baseline 30, 3 lines, spacing 4 and bottom 8 give 90 + 8 + 2 + 8 = 108.
        height = (int) Math.ceil(mBaseLine * count + paddingtop * (count - 1)
                + count - 1.0f + fm.bottom);
        setMeasuredDimension(measuredWidth, height); //设置控件的宽高。
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so TextView's own text rendering is skipped and only the
        // lines drawn below appear.
        int width = getWidth(); //控件布局内的宽度。
        Vector<CharSequence> mPrintVector = null;
        if (width != 0) {
            mPrintVector = getTextInfo(getText().toString(), width); //获取集合缓存。
        }
        if (mPrintVector != null) {
            int size = mPrintVector.size(); //获取总行数。
            int topY = mBaseLine;
            int every = 1;
            if (mMaxLength != -1 && size > mMaxLength) { //如果超过最大行数。
                size = mMaxLength;
            }
            for (int i = every; i <= size; i++) { //循环打印每一行。
                float y = i * topY + (i - 1);
                y += (i - 1) * paddingtop;
                canvas.drawText(mPrintVector.get(i - 1).toString(), 0, y, paint); //画出每一行的文字。
            }
        }
    }

}
