package ObdaRel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//! Class for text drawing.
public final class TextRenderer
{
  public int spacing = 0; //!< spacing between chars.
  public GlyphSet glyphs     ; //!< glyph set.
  public int fontHeight      ; //!< proportional font height.
  public int lineHeight      ; //!< line space.
  public int lastWidth       ; //!< width of last label or line (last as in most recent).
  public int firstWidth      ; //!< width of most recently drawn label or first line if wrapped (first as in top of the wrapped lines).
  private boolean proportional = true; //!< whether the font is proportional.

  public static int clipTop;	//!< top of the clip, used to know if text is not in clipping, so it will not be drawn.
  public static int clipBottom;	//!< bottom of the clip, used to know if text is not in clipping, so it will not be drawn.

  //! Text renderer constructor.
    /*!
      \param fh The font's height.
      \param lh The line height.
    */
  public TextRenderer(int fh, int lh)
  {
    fontHeight = fh;
    lineHeight = lh;
    lastWidth = 0;
  }

  //! Returns the index into the glyph set for a given character, 0 if it has none.
  private final int charIndex(char c)
  {
    // Codes 32..95 map to glyphs 0..63 (e.g. 'A' = 65 gives 33); the 19 listed characters map to
    // 64..82; anything else, lowercase included, maps to glyph 0.
    int i = 0;
    if (c >= 32)
    {
      if (c < 32 + 64) i = c - 32;
      else
      {
        // Do the upper-ascii characters:
        String special = ""
	  + (char)192  + (char)193 + (char)194  + (char)196
	  + (char)200  + (char)201 + (char)204  + (char)205
	  + (char)209  + (char)211 + (char)214  + (char)217
	  + (char)218  + (char)219 + (char)220  + (char)161
	  + (char)176  + (char)186 + (char)191;

        int index = special.indexOf(c);
        if (index >= 0)
	       i = 64 + index;
      }
    }
    return i;
  }

  //! Get the string width from the glyph set, or from a system font when there is none.
    /*!
      \param s String whose width is desired.
      \return The string's pixel width.
     */
  public final int stringWidth(String s)
  {
    // Without glyphs, width is measured with the large system font.
    if (glyphs == null)
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).stringWidth(s);

    int w = 0;
    for (int i = 0; i < s.length(); i++)
    {
      int g = charIndex(s.charAt(i));
      // Each glyph takes 6 ints in data and index 3 is its width, e.g. glyph 33 reads data[201].
      int gw = glyphs.data[(g * 6) + 3];
      if (proportional)
      {
	// Allow a half-space into the next gap for proportional fonts:
	if (gw == 0)
	  w += (fontHeight / 2) + spacing;
	else
	  w += gw + spacing;
      }
      else
      {
	// Fixed pitch fonts are easier:
	w += gw + spacing;
      }
    }

    return w;
  }

  //! Draw a character at x,y.
    /*!
      \param g Graphics object to draw in.
      \param x Left edge of the character.
      \param y Top of the character.
      \param c Character to draw.
      \return The width of the character.
     */
  private final int drawChar(Graphics g, int x, int y, char c)
  {
    if(glyphs == null)
    {
      return 0;
    }

    int i = charIndex(c);
    int w = glyphs.data[(i * 6) + 3];
    glyphs.drawGlyph(g, x, y, i);
    // Fixed pitch advances one fontHeight per character, with no spacing added.
    if (proportional)
    {
      if (w == 0)
	w = fontHeight / 2;
      return w + spacing;
    }
    else return fontHeight;
  }

  //! Draw a button label at x,y.
    /*!
      \param g Graphics object to draw in.
      \param x Left edge of the button label.
      \param y Top of the button label.
      \param s Button label to draw.
      \return The y of the next line.
     */
  public final int drawButtonLabel(Graphics g, int x, int y, String s)
  {
    if(glyphs == null)
    {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // Resets the clip to the whole 132x176 screen, replacing any clip the caller set.
      g.setClip(0,0,132,176);

      g.setColor(0x808080);

      // Grey shadow one pixel down and right, with both passes drawn 3 pixels above y.
      g.drawString(s, x+1, y+1-3, Graphics.TOP | Graphics.LEFT);

      g.setColor(0xffffff);

      g.drawString(s, x, y-3, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      for (int i = 0; i < s.length(); i++)
	      x += drawChar(g, x, y, s.charAt(i));
    }

    return y + lineHeight;
  }

  //! Draw a centered label at x,y.
    /*!
      \param g Graphics object to draw in.
      \param x Horizontal center of the label.
      \param y Top of the label.
      \param s Label to draw.
      \return The y of the next line.
     */
  public final int drawCenteredLabel(Graphics g, int x, int y, String s)
  {
    if(glyphs == null)
    {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setClip(0,0,132,176);

      g.setColor(0x808080);

      g.drawString(s, x+1, y+1-3, Graphics.TOP | Graphics.HCENTER);

      g.setColor(0xffffff);

      g.drawString(s, x, y-3, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      // Starts half the label width left of x and 25 pixels below y.
      drawButtonLabel(g , x - (stringWidth(s) >> 1), y + 25, s);
    }

    return y + lineHeight;
  }

  //! Draw a word-wrapped string at x,y.
    /*!
      \param g Graphics object to draw in.
      \param x Horizontal position of the wrapped string (left edge for button labels, center otherwise).
      \param y Top of the wrapped string.
      \param s String to draw.
      \param w Width to wrap at.
      \param draw Whether to draw the string; if false, just return y of the next line.
      \param buttonLabel Indicates the string should be drawn as a button label, not a centered label.
      \return The y of the next line.
     */
  public final int drawWrapped(Graphics g, int x, int y, String s, int w, boolean draw, boolean buttonLabel)
  {
    int n = 0;
    int nY = y;
    int linecount = 0;
    // Characters per line from the font height, e.g. w 120 and fontHeight 10 give 12; fontHeight 0
    // throws ArithmeticException.
    int maxchars = w/fontHeight;
    boolean firstSet = false;

    if (s.length() <= maxchars)
    {
      // A line is drawn only when it lies fully between clipTop and clipBottom.
      if (draw && nY >= clipTop && nY+lineHeight < clipBottom)
      {
	if (buttonLabel)
	  drawButtonLabel(g, x, nY, s);
	else
	{
	  drawCenteredLabel(g, x, nY, s);
	  lastWidth = stringWidth(s);
	  firstWidth = lastWidth;
	}
      }
    }
    else
    {
      while (n < s.length())
      {
	int maxn = n+maxchars;
	// Break at the last space within the next maxchars characters; positions past the end count as
	// spaces, and with no space the line is cut at maxchars.
	for (int c = n; c < n+maxchars; c++)
	{
	  char ch = (c >= s.length()) ? ' ' : s.charAt(c);
	  if (ch == ' ')
	    maxn = c;
	}

	String line = "";
	for (int c = n; c < maxn; c++)
	  if (c < s.length())
	    line += s.charAt(c);

	n = maxn;

	// One space at the break is skipped so the next line does not start with it.
	if (n < s.length() && s.charAt(n) == ' ')
	  n++;

	// Wrapped lines are lineHeight + 1 apart.
	nY = y + (lineHeight+1) * linecount;

	if (draw && nY >= clipTop && nY+lineHeight < clipBottom)
	{
	  if (buttonLabel)
	    drawButtonLabel(g, x, nY, line);
	  else
	  {
	    drawCenteredLabel(g, x, nY, line);

	    if (!firstSet)
	    {
	      firstWidth = stringWidth(line);
	      firstSet = true;
	    }

	    lastWidth = stringWidth(line);
	  }
	}

	linecount++;
      }
    }

    // With draw false nothing is drawn, but the y of the next line is still computed.
    return nY + lineHeight;
  }
}
