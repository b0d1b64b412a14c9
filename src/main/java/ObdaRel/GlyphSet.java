package ObdaRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//! Bitmap font: one image holding every glyph, and six shorts per glyph.
public final class GlyphSet
{
  //! Per glyph: x and y in the image, height, width (index 3), and the x and y offset to draw at.
  public short[] data;
  private Image image; //!< the glyph image.

  //! Glyph set constructor.
    /*!
      \param img The glyph image.
      \param d Six shorts per glyph.
    */
  public GlyphSet(Image img, short[] d)
  {
    image = img;
    data = d;
  }

  //! Draw glyph i with its top left at x,y; the clip is left as it was found.
  public final void drawGlyph(Graphics g, int x, int y, int i)
  {
    int k = i * 6;
    int w = data[k + 3];
    int h = data[k + 2];
    if (w == 0 || h == 0)
      return;

    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    x += data[k + 4];
    y += data[k + 5];
    g.clipRect(x, y, w, h);
    g.drawImage(image, x - data[k], y - data[k + 1], Graphics.TOP | Graphics.LEFT);
    g.setClip(cx, cy, cw, ch);
  }
}
