/*
 * Draws a paged, word-wrapped text box on a game canvas and turns key presses into page changes.
 * setText stores the string and resets paging, layoutLines computes each line's position and
 * width, and wrapText fills the line buffers for the current page while recording where the next
 * page starts. handleKey moves scrollPos and clears ready; the next paint sees that scrollPos
 * differs from renderedPos, rewraps, and sets ready again, so keys are ignored until the new page
 * is drawn. A forward key on the end page clears open instead of paging.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScrollTextBox {

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Line colors of the band below the box
    private static final int[][] bottomBandColors = {
        {0xFFFFCE, 0, 0, 0xBD7321, 0},
        {0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB},
     	{0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB},
     	{0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB}
    };

    // Line colors of the band above the box
    private static final int[][] topBandColors = {
        {0, 0xFFFFCE, 0, 0, 0xBD7321},
        {0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB},
    	{0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB},
        {0x888888, 0x888888, 0x888888, 0x888888, 0xBBBBBB}
    };

    /**
     * Static, so only the first box loads it; if loading fails it stays null and the next
     * construction tries again. It holds 8-pixel cells side by side, chosen through the offset
     * arrays.
     */
    private static Image signImage;
    private static int[] signOffsetsX = new int[3];
    private static int[] signOffsetsY = new int[3];
    /**
     * Both are the last usable pixel offsets, one less than the sizes passed in, with height
     * capped as the constructor shows.
     */
    private int width, height;
    public int boxHeight;  // Last calculated height of text box
    private int lineCount = 0;
    private GameView canvas;

    private String text;
    /**
     * Per-line text buffers and geometry, sized for the 25-line cap that setVisibleLines enforces.
     */
    private StringBuffer[] lines = new StringBuffer[25];
    private int[] lineX = new int[25];
    private int[] lineWidth = new int[25];
    private int[] lineY = new int[25];
    /**
     * lineStarts[p] is the text offset where page p begins. Entry 0 stays 0, and wrapText writes
     * entry p+1 after laying out page p, so forward paging depends on the page before it having
     * been wrapped.
     */
    private int[] lineStarts = new int[100];
    /**
     * scrollPos is the page shown and renderedPos the page now in the buffers, where -1 forces a
     * rewrap. lastPos is the page on which the text ended, or -1 while that is still unknown.
     */
    private int scrollPos = 0;
    private int renderedPos = 0;
    private int lastPos;
    public boolean scrollEnabled;

    private int sideWidth, sideHeight;

    /**
     * Outputs of findNextWord, read by wrapText right after each call.
     */
    private int wordLength;
    private char wordSeparator;
    private int wordEnd;

    private int borderColor;
    private int textColor;
    private int bandStyle;
    public boolean open;
    /**
     * At 0 paint keeps the y it is given; 1, 2 and 3 override that y.
     */
    private int alignment;
    /**
     * Gates handleKey; it is written under the instance lock, the same lock the synchronized paint
     * holds.
     */
    private volatile boolean ready;

    private void setReady(boolean value){
    	synchronized(this)
        {
    		ready = value;
        }
    }

    /**
     * layoutLines runs last because it relies on lineCount and boxHeight from setText and calls
     * wrapText, which writes into the line buffers allocated just before it.
     */
    public ScrollTextBox(int _width, int _height, int visibleLines, boolean showScroll, String to_print, GameView _canvas) {

        setReady(false); // ready when nulls are checked
        if (signImage == null) {
            try {
                signImage = Image.createImage("/dia_sign.png");
                for (int i = 0; i < 3; i++) {
                    signOffsetsX[i] = i * 8;
                    signOffsetsY[i] = 0;
                }
            } catch (IOException e) {
                ;
            }
        }

        canvas = _canvas;
        // A 176x208 area gives width 175 and height 207, and any height of 220 or more is also
        // held at 207.
        width = _width - 1;  // -1 -- because coordinates start from zero
        height = _height-1;
        if (_height >= 220)
            height = 207;

        setText(to_print, visibleLines, 0);
        scrollEnabled = showScroll;

        for (int i = 0; i < lines.length; i++)
            lines[i] = new StringBuffer();

        layoutLines(0, 0);
    }

    /**
     * Resets paging for a new string: renderedPos -1 makes the next paint rewrap page 0, lastPos
     * -1 marks the end as not yet found, and clearing lineStarts drops the old page offsets. Line
     * geometry from the last layoutLines call is kept, and position becomes the paint alignment.
     */
    public final void setText(String str, int visibleLines, int position) {
        setReady(false);
        alignment = position;
        open = true;
        text = str;
        setVisibleLines(visibleLines);
        scrollPos = 0;
        renderedPos = -1;
        lastPos = -1;

        for (int i = 0; i < lineStarts.length; i++)
            lineStarts[i] = 0;
    }

    /**
     * Caps the count at 25 and derives boxHeight = 24 + (font height + 2) * lines; a 12-pixel font
     * with 3 lines gives 24 + 42 = 66.
     */
    private void setVisibleLines(int _lineCount) {
        if (_lineCount > 25)
            _lineCount = 25;
        lineCount = _lineCount;
        boxHeight = 10;
        boxHeight += 4;
        boxHeight += (font.getHeight() + 2)*lineCount + 10; // 2px space between lines
    }

    /**
     * A side area of sideWidth by sideHeight in the top-left corner narrows the lines beside it,
     * and a zero in either dimension disables it. spaceY is the height the text must clear, which
     * is the side height plus 4.
     */
    private void layoutLines(int _sideWidth, int _sideHeight) {
        sideWidth = _sideWidth;
        sideHeight = _sideHeight;
        int spaceY;
        if ((sideWidth == 0) || (sideHeight == 0)) {
            sideWidth = 0;
            sideHeight = 0;
            spaceY = 0;
        } else
            spaceY = sideHeight + 4;
        // Adapt text if there is not enough space for it
        for (int i = lineCount + 1; (i < 25) && (spaceY > boxHeight
                    - 10
                    - 10
            ); i++) {
            setVisibleLines(i);
        }

        // Lines whose top lies within spaceY start 4 pixels right of the side area, and the others
        // start at 2. For example, width 175 with lineX 2 gives lineWidth 172.
        for (int i = 0; i < lineCount; i++) {
            lineY[i] = 2 + (font.getHeight() + 2)*i;
            if (sideWidth > 0 && lineY[i] < spaceY)
                lineX[i] = 4 + sideWidth;
            else
                lineX[i] = 2;
            lineWidth[i] = width - 2 - lineX[i] + 1;
        }

        if (text != null) {
            wrapText();
            // When the text ends on this page, trailing empty lines are dropped and the box shrinks
            // to fit.
            if (scrollPos == lastPos) {
                for (int i = lineCount - 1; (i >= 0) && (lines[i].length() == 0); i--)
                    lineCount--;
                setVisibleLines(lineCount);
            }
        }
    }

    public final void setColors(int _borderColor, int _textColor) {
        borderColor = _borderColor;
        textColor = _textColor;
    }

    public final void setBandStyle(int style) {
        bandStyle = style;

    }

    /**
     * Back keys work only when scrolling is shown. Forward keys on the last page clear open
     * instead. Every accepted key blocks input until the next paint.
     */
    public final void handleKey(int key) {
        // Keys arriving before the current page has been painted are dropped.
        if (!ready) return;

        // On page 0 a back key is consumed with no change, and ready stays true.
        if ((key == '4' || canvas.getGameAction(key) == GameView.LEFT || key == '2' || canvas.getGameAction(key) == GameView.UP) && scrollEnabled) {
            if (scrollPos != 0) {
                scrollPos--;
                setReady(false);
            }

            return;
        }

        if (key == '5' || key == -5 || key == '6' || canvas.getGameAction(key) == GameView.RIGHT || key == '8' || canvas.getGameAction(key) == GameView.DOWN) {
            if (scrollPos != lastPos) {
                scrollPos++;
                setReady(false);
                return;
            }else{
                open = false;
                setReady(false);
            }
        }
    }

    /**
     * Draws 5 one-pixel lines. variantIdx (bandStyle) selects row 0 to 3 of the table.
     */
    private void drawHighlightBand(Graphics g, int ypos, int variantIdx, boolean top) {
        if (top) {
            for (int i = 0; i < 5; i++) {
                g.setColor(topBandColors[variantIdx][i]);
                g.drawLine(Resources.originX, ypos + i, Resources.originX + width, ypos + i);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                g.setColor(bottomBandColors[variantIdx][i]);
                g.drawLine(Resources.originX, ypos + i, Resources.originX + width, ypos + i);
            }
        }
    }

    /**
     * Positions the box, rewraps if the page changed, then draws the top band, the fill, the page
     * signs, the text and the bottom band. For alignment 2 with height 207 and boxHeight 66, y =
     * (207 - 66) >> 1 = 70 before originY is added; alignment 3 gives 207 - 66 - 15 = 126.
     */
    public final synchronized void paint(Graphics g, int y) {

        if (alignment == 1) {
            y = 16;
        } else if (alignment == 2){
            y = (height - boxHeight)>>1;
        } else if (alignment == 3){
            y = height - boxHeight - 15;
        }

        y += Resources.originY;
		drawHighlightBand(g, y, bandStyle, true);

        g.setColor(borderColor);
        // Runs when scrollPos no longer matches renderedPos, after a page change or after setText
        // set renderedPos to -1. ready is set only once the new lines exist.
        if (scrollPos != renderedPos) {
            wrapText();
            renderedPos = scrollPos;
            setReady(true);
        }

        g.setFont(font);

        // The border color fills the space between the two 5-pixel bands, from y + 5 to y +
        // boxHeight - 5.
        g.fillRect(Resources.originX, y + 5, width + 1, boxHeight - 10);

        // arrows
        if (scrollPos != 0 && scrollEnabled)
            drawSign(g, Resources.originX + 2, y + boxHeight - 5 - 2 - 10 + 1, 0);
        // last page shows the end sign
        if (scrollPos != lastPos)
            drawSign(g, Resources.originX + width - 2 - 8, y + boxHeight - 5 - 2 - 10 + 1, 1);
        else
            drawSign(g, Resources.originX + width - 2 - 8, y + boxHeight - 5 - 2 - 10 + 1, 2);

        if (sideWidth > 0) {
            g.setClip(Resources.originX, Resources.originY, width + 1, height + 1);
        }

        g.setColor(textColor);
        // Rows sit 5 pixels below y plus their lineY, and empty buffers, such as those past the
        // end of the text, are not drawn.
        for (int i = 0; i < lineCount; i++){
            if (lines[i].length() > 0) {
                g.drawString(lines[i].toString(), Resources.originX + lineX[i], y + 5 + lineY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
		drawHighlightBand(g, y+boxHeight -5, bandStyle, false);
        }

    	/**
    	 * Index 0 is drawn when earlier pages exist, 1 while later pages may follow, and 2 on the
    	 * end page; each index shifts the image 8 pixels.
    	 */
    	private void drawSign(Graphics g, int x, int y, int index){
        // Clips to one 8x8 cell and shifts the image so that cell lands at x,y.
        // The clip is restored to the full box afterwards.
        g.setClip(x, y, 8, 8);
        g.drawImage(signImage, x - signOffsetsX[index], y - signOffsetsY[index], Graphics.TOP | Graphics.LEFT);
        g.setClip(Resources.originX, Resources.originY, width + 1, height + 1);
    	}

    /**
     * Fills the lines of page scrollPos starting at lineStarts[scrollPos]. Each line takes whole
     * words while they fit, a word too wide for an empty line is split at the last letter that
     * fits, CR is skipped and LF ends the line. Reaching the end of the text sets lastPos to this
     * page.
     */
    private void wrapText() {
        int pos = lineStarts[scrollPos];
        for (int i = 0; i < lineCount; i++) {
            if (lines[i].length() > 0)
                lines[i].delete(0, lines[i].length());

            // A start of 0 on a later page means the text ended earlier, because the end page
            // stores 0 as the next start, so every line here stays empty.
            if (pos == 0 && scrollPos != 0)
                continue;

            int spaceLeft = lineWidth[i];
            for (;;) {
                findNextWord(pos);
                // Words and single spaces are placed here; CR and LF come back as one-character
                // words with wordSeparator set and take the else branch.
                if (wordLength > 0 && (wordSeparator == 0 || wordSeparator == ' ')) {
                    int substringWidth = font.substringWidth(text, pos, wordLength);
                    if (spaceLeft - substringWidth > 0) {
                        spaceLeft -= substringWidth;
                        lines[i].append(text.substring(pos, wordEnd));
                        pos = wordEnd;
                    } else {
                        // Counts how many leading letters fit. With 30 pixels left and 8-pixel
                        // letters the remainders are 22, 14, 6 and then -2, so letterCount stops
                        // at 4 and 3 letters fit.
                        int letterCount = 1;
                        while (letterCount <= wordLength) {
                            int tmpWidth = spaceLeft - font.substringWidth(text, pos, letterCount);
                            if (tmpWidth <= 0)
                                break;
                            letterCount++;
                        }

                        // A partial word goes only onto an otherwise empty line and only if at
                        // least one letter fits; otherwise the word, or a space that did not fit,
                        // starts the next line.
                        if (!(lines[i].length() != 0 || letterCount - 1 <= 0)) {
                            lines[i].append(text.substring(pos, pos + letterCount - 1));
                            pos += letterCount - 1;
                        }
                        break;
                    }
                } else {
                    if (wordLength > 0) {
                        pos = wordEnd;

                        if (wordSeparator == 0x0a)  // end (current) string
                            break;
                    } else {
                        // end of the text
                        lastPos = scrollPos;
                        break;
                    }
                }
            }
        }

        // Stores the next page's start for the forward key; on the end page it stores 0, which the
        // skip check above treats as past the text.
        if (scrollPos != lastPos)
            lineStarts[scrollPos + 1] = pos;
        else
            lineStarts[scrollPos + 1] = 0;
    }

    /**
     * Scans from pos to the first space, CR or LF. A separator at pos becomes a one-character word
     * with wordSeparator set; otherwise the word stops before it. For "ab cd", pos 0 gives length
     * 2 and wordEnd 2, pos 2 gives the space with wordEnd 3, and pos 5 gives length 0 and wordEnd
     * -1.
     */
    private void findNextWord(int pos) {
        wordLength = 0;
        wordSeparator = 0;
        wordEnd = -1;

        for (int i = pos; i < text.length(); i++) {
            wordLength++;
            if (text.charAt(i) == ' ' || text.charAt(i) == 0x0d || text.charAt(i) == 0x0a) {
                if (wordLength == 1) {
                    wordSeparator = text.charAt(i);
                } else {
                    wordLength--;
                }
                break;
            }
        }

        if (wordLength > 0) {
            wordEnd = pos + wordLength;
        }
    }

}
