package Coral;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Key state is static, so it is shared by every canvas instance; the constructor resets it.
 */
public abstract class GameCanvasBase extends GameCanvas implements Runnable {
  public int softKeyState = 0;

  public int currentPage = 0;

  // Key codes of 1-9, *, 0 and #.
  public int[] digitKeys = {KEY_NUM1, KEY_NUM2, KEY_NUM3,
                            KEY_NUM4, KEY_NUM5, KEY_NUM6,
                            KEY_NUM7, KEY_NUM8, KEY_NUM9,
                            KEY_STAR, KEY_NUM0, KEY_POUND};

  public static int keyMask = 0; // Last key hit or last joystick direction

  // This is a count incremented on each key press or repeat.
  // It is reset when all keys are released.
  public static int keyPressCount = 0;

  // Set on key press; cleared once the game handles the press, or when all keys are released.
  public static int keyPressPending = 0;

  // Key code of the last key press; cleared on release.
  public static int lastKeyCode = 0;

  // Thread started by startThread().
  protected Thread gameThread = null;

  protected int screenHeight;
  protected int screenWidth;

  public int pageNumber = 0; // current page
  protected int imageCount = 0;

  protected Font largeFont;
  protected int largeFontHeight;
  protected Font mediumFont;
  protected int mediumFontHeight;
  protected Font smallFont;
  protected int smallFontHeight;

  // The text of the current language, one entry per label.
  public String[] keyLabels;
  public Image[] images;

  public GameCanvasBase() {
    super(false); // Key events are not suppressed
    keyMask = 0;
    keyPressCount = 0;
    keyPressPending = 0;
    lastKeyCode = 0;
    setFullScreenMode(true);
  }

  // Empty; subclasses may override it to run in the thread.
  public void run() { }

  /**
   * Each call starts a new thread that runs run(); a thread started earlier is not stopped.
   */
  public synchronized final void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * This only drops the reference; a running thread keeps going until run() returns.
   */
  public synchronized final void stopThread() {
    gameThread = null;
  }

  protected void onHide() { }

  protected void onShow() { }

  /**
   * Final, so subclasses hook visibility through onShow() and onHide() instead.
   */
  protected final void showNotify() {
    onShow();
  }

  protected final void hideNotify() {
    onHide();
  }

  /**
   * Only the first four points are used, as two triangles 0-1-3 and 1-2-3 split along the diagonal
   * from point 1 to point 3, each moved by offx and offy.
   */
  protected final void drawQuad(Graphics g, int[] x, int offx, int[] y, int offy, int n, int c) {
    g.setColor(c);
    g.fillTriangle(x[0] + offx, y[0] + offy, x[1] + offx, y[1] + offy, x[3] + offx, y[3] + offy);
    g.fillTriangle(x[1] + offx, y[1] + offy, x[2] + offx, y[2] + offy, x[3] + offx, y[3] + offy);
  }

  /**
   * Handle a key press: records the key code and sets the matching
   * bits in keyMask.
   * @param kc The key pressed.
   */
  public final void keyPressed(int kc) {

    if (kc == -4) {
      softKeyState = 1;
    }
    System.out.println("keyCode" + softKeyState);

    // Only the newest key is kept: the mask is zeroed here, so each branch below leaves just its
    // own bits.
    keyMask = 0;
    lastKeyCode = kc;

    getGameAction(kc);

    // Bit layout: 1 up, 2 down, 4 left, 8 right, 0x10 key 5 or -26, 0x20 star, 0x40 zero, 0x80
    // pound, 256 for -1, 512 for -4.
    if (lastKeyCode == digitKeys[4] || lastKeyCode == -26 )
    {
      keyMask |= 0x10;
    } else if (lastKeyCode == digitKeys[9])
    {
      keyMask |= 0x20;
    } else if (lastKeyCode == digitKeys[10])
    {
      keyMask |= 0x40;
    } else if (lastKeyCode == digitKeys[11])
    {
      keyMask |= 0x80;
    }
    // Directions; the corner digits set two direction bits
    else if (lastKeyCode == digitKeys[1] || lastKeyCode == -59) // UP
    {
      keyMask &= 0xfffd;
      keyMask |= 1;
    } else if (lastKeyCode == digitKeys[7] || lastKeyCode == -60) // Down
    {
      keyMask &= 0xfffe;
      keyMask |= 2;
    } else if (lastKeyCode == digitKeys[3] || lastKeyCode == -61) // Left
    {
      keyMask &= 0xfff7;
      keyMask |= 4;
    } else if (lastKeyCode == digitKeys[5] || lastKeyCode == -62) //right
    {
      keyMask &= 0xfffb;
      keyMask |= 8;
    } else if (lastKeyCode == digitKeys[0]) { // Up-left
      keyMask &= 0xfff5;
      keyMask |= 5;
    } else if (lastKeyCode == digitKeys[2]) { // Up-right
      keyMask &= 0xfff9;
      keyMask |= 9;
    } else if (lastKeyCode == digitKeys[6]) { // Down-left
      keyMask &= 0xfff6;
      keyMask |= 6;
    } else if (lastKeyCode == digitKeys[8]) { // Down-right
      keyMask &= 0xfffa;
      keyMask |= 0xa;
    }
    else if (lastKeyCode == -1) {
      keyMask = 256;
    } 
    else if (lastKeyCode == -4 || softKeyState == -4 ) {
      keyMask = 512;
    }


    keyPressCount++;
    if (keyPressCount > Integer.MAX_VALUE) {
      keyPressCount = Integer.MAX_VALUE;
    }

    keyPressPending = 1;

    repaint();
  }

  /**
   * Repeats only raise the count; keyMask and lastKeyCode keep their values from the press.
   */
  public final void keyRepeated(int kc) {
    keyPressCount++;
    if (keyPressCount > Integer.MAX_VALUE) {
      keyPressCount = Integer.MAX_VALUE;
    }
  }

  public final void keyReleased(int kc) {

    // With the mask zeroed first, the clears below leave it zero, so every release resets
    // keyPressCount and keyPressPending.
    keyMask = 0;

    if (kc == digitKeys[4] || kc == -26 ) {
      keyMask &= 0xffef;
    } else if (kc == digitKeys[9]) {
      keyMask &= 0xffdf;
    } else if (kc == digitKeys[10]) {
      keyMask &= 0xffbf;
    } else if (kc == digitKeys[11]) {
      keyMask &= 0xff7f;

    }
    // Directions; the corner digits clear two direction bits
    else if (kc == digitKeys[1] || kc == -59) // UP
    {
      keyMask &= 0xfffe;
    } else if (kc == digitKeys[7] || kc == -60) // DOWN
    {
      keyMask &= 0xfffd;
    } else if (kc == digitKeys[3] || kc == -61) // LEFT
    {
      keyMask &= 0xfffb;
    } else if (kc == digitKeys[5] || kc == -62) // RIGHT
    {
      keyMask &= 0xfff7;
    } else if (kc == digitKeys[0]) {
      keyMask &= 0xfffa;
    } else if (kc == digitKeys[2]) {
      keyMask &= 0xfff6;
    } else if (kc == digitKeys[6]) {
      keyMask &= 0xfff9;
    } else if (kc == digitKeys[8]) {
      keyMask &= 0xfff5;
    } else if (kc == -1) {
      keyMask &= 0xfeff;
    }
    else if (kc == -4) {
      keyMask &= 0xfdff;
    }



    lastKeyCode = 0;
    if (keyMask == 0) {
      keyPressCount = 0;
      keyPressPending = 0;
    }
  }

  /**
   * Allocates the image array and loads the fonts.
   * @param theImageCount The number of image slots.
   */
  public final void initResources(int theImageCount) {
    // Must run before clearImages() fills any slot or any font is used; a negative count throws
    // NegativeArraySizeException.
    imageCount = theImageCount;

    images = new Image[imageCount];

    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    largeFontHeight = largeFont.getHeight();
    mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    mediumFontHeight = mediumFont.getHeight();
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    smallFontHeight = smallFont.getHeight();
  }

  /**
   * Clears all image references. Fonts are kept.
   */
  public final void clearImages() {
    // Before initResources() imageCount is 0, so this does nothing.
    for (int i = 0; i < imageCount; i++) {
      images[i] = null;
    }
  }

  /**
   * Get the current page and store it in currentPage.
   * @return The current page number.
   */
  public final int getPage() {
    currentPage = pageNumber;
    System.out.println(" mypage " + currentPage);
    return pageNumber;
  }

  /* Some utility methods for drawing things. */

  /**
   * Draws a string horizontally centered at y with the specified color.
   * @param g The graphics object with which to draw.
   * @param s The string to be drawn.
   * @param y The position in the y axis at which to draw the string.
   * @param color The color in which the string should be drawn.
   */
  public final void drawCenteredString(Graphics g, String s, int y, int color) {
    Font f = g.getFont();
    g.setColor(color);
    // Anchor 0 is TOP|LEFT; e.g. screenWidth 128 and text width 40 give x = 44, and text wider
    // than the screen gets a negative x.
    g.drawString(s, (screenWidth - f.stringWidth(s))/2, y, 0);
  }

  /**
   * Draws a string at x, y.
   * @param g The graphics object with which to draw.
   * @param s The string to be drawn.
   * @param x The position in the x axis at which to draw the string.
   * @param y The position in the y axis at which to draw the string.
   * @param color The color in which the string should be drawn.
   */
  public static final void drawString(Graphics g, String s, int x, int y, int color) {
    g.setColor(color);
    g.drawString(s, x, y, 0);
  }

  public final void setSmallFont(Graphics g) {
    g.setFont(smallFont);
  }

  public final int getSmallFontHeight() {
    return smallFontHeight;
  }




}
