import java.awt.FileDialog;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * PURPOSE: User interface library. Holds the widgets (buttons, popup menus, panels, sliders,
 * labels and images) that are drawn in screen coordinates over the sketch's 3D canvas, and turns
 * the sketch's pointer and key callbacks into widget events for its {@link EventHandlerInterface}.
 */
public class libGui
{
  /**
   * Callback functions in the user's sketch that handle the interface's events.
   */
  public interface EventHandlerInterface {
    public void handleDrawOverlay(PGraphics pCanvas);                  // Draw over the whole screen, after the widgets
    public void handleWidgetEvent(GWidget pWidget, int iEvent);        // A widget was clicked, chosen or changed
    public boolean handleKeyEvent(int iKeyCode);                       // A key was pressed
    public void handleMouseWheelEvent(int iRotations);                 // The mouse wheel was turned
    public void handleResizeEvent(PGraphics pCanvas, int iWidth, int iHeight);  // The canvas changed size
  }

  /**
   * The interface's colours for plain and highlighted text.
   */
  public static class DefaultColours {
    public static int TextNormal = 0xff202020;
    public static int TextActive = 0xff1040a0;
  }

  // Colours of the widget faces, frames and tool-tips (ARGB).
  private static final int COLOUR_Face = 0xffe8e8ec;
  private static final int COLOUR_Hover = 0xffd4e0f4;
  private static final int COLOUR_Checked = 0xffb4c8ec;
  private static final int COLOUR_Frame = 0xff808090;
  private static final int COLOUR_Panel = 0xf0f4f4f6;
  private static final int COLOUR_TitleBar = 0xffdcdce4;
  private static final int COLOUR_Disabled = 0xffa8a8a8;
  private static final int COLOUR_ToolTip = 0xffffffe0;

  // Processing's alignment numbers, and the extra horizontal one used for justified text.
  private static final int ALIGN_Left = PApplet.LEFT;
  private static final int ALIGN_Centre = PApplet.CENTER;
  private static final int ALIGN_Right = PApplet.RIGHT;
  private static final int ALIGN_Top = PApplet.TOP;
  private static final int ALIGN_Bottom = PApplet.BOTTOM;
  private static final int ALIGN_Justify = 99;

  // Mouse event numbers (java.awt.event.MouseEvent ids) and modifier key codes.
  private static final int EVENT_Clicked = MouseEvent.MOUSE_CLICKED;
  private static final int EVENT_Pressed = MouseEvent.MOUSE_PRESSED;
  private static final int EVENT_Released = MouseEvent.MOUSE_RELEASED;
  private static final int EVENT_Moved = MouseEvent.MOUSE_MOVED;
  private static final int EVENT_Dragged = MouseEvent.MOUSE_DRAGGED;
  private static final int KEY_Shift = KeyEvent.VK_SHIFT;
  private static final int KEY_Ctrl = KeyEvent.VK_CONTROL;
  private static final int KEY_Alt = KeyEvent.VK_ALT;

  protected PApplet pApplet = null;                           // The sketch, for pointer position, images, fonts and the draw loop
  protected PGraphics pCanvas = null;                         // The canvas the widgets are drawn on
  protected EventHandlerInterface pEventHandler = null;       // The sketch's callbacks

  /**
   * A number for the canvas's renderer: 1 Java2D, 2 P2D, 3 P3D, and 4 for any other renderer
   * (OpenGL and the like). Below 4 the interface uses image files and offers depth sorting; 4 and
   * above are renderers without depth sorting, which use libGui's built-in glyphs.
   */
  public int iCanvasType = 0;
  public int getCanvasType() {
    return iCanvasType;
  }

  /**
   * The small text renderer, whose fonts {@link #loadSmallFont} loads, and the main one, whose fonts
   * {@link #loadMainFont} loads, which draws every widget that has no other renderer. Both exist
   * from the start, so widgets can be given them before their fonts are loaded.
   */
  public GTextRenderer pTextSmall = new GTextRenderer();
  protected GTextRenderer pTextMain = new GTextRenderer();

  protected ArrayList<GWidget> pWidgetList = new ArrayList<GWidget>();   // Top-level widgets, in drawing order
  protected GWidget pHoverWidget = null;                      // The widget under the pointer
  protected GWidget pPressedWidget = null;                    // The widget a press landed on, until its release
  protected boolean bPressUsed = false;                       // The interface used the last press, so its drags and release too
  protected GWidget pFocusWidget = null;                      // The widget with the keyboard focus
  protected GMenu pOpenMenu = null;                           // The popup menu that is open, if any
  protected boolean bMenuFrameDrawn = false;                  // A frame has been drawn with the open menu
  protected boolean bShiftDown = false, bCtrlDown = false, bAltDown = false;
  protected int iLastWidth = -1, iLastHeight = -1;            // Canvas size at the last draw
  protected String strPendingImageFile = null;                // Set by saveImageAs, written at the next draw
  protected Thread pDrawThread = null;                        // The thread that draws the frames
  protected boolean bLooping = true;                          // Whether the draw loop runs (Processing starts it running)
  protected boolean bFrameRequested = false;                  // A frame was asked for while one was drawn

  /**
   * Keeps the applet, its canvas and the event handler, and hooks the mouse wheel to the handler's
   * {@link EventHandlerInterface#handleMouseWheelEvent}.
   * @param p        The sketch.
   * @param canvas   The canvas the interface draws on.
   * @param pHandler The sketch's event callbacks.
   */
  public libGui(PApplet p, PGraphics canvas, EventHandlerInterface pHandler) {
    pApplet = p;
    pCanvas = canvas;
    pEventHandler = pHandler;
    String strRenderer = canvas.getClass().getName();
    if (strRenderer.equals(PApplet.JAVA2D)) iCanvasType = 1;
    else if (strRenderer.equals(PApplet.P2D)) iCanvasType = 2;
    else if (strRenderer.equals(PApplet.P3D)) iCanvasType = 3;
    else iCanvasType = 4;
    pApplet.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        if (pEventHandler != null) pEventHandler.handleMouseWheelEvent(e.getWheelRotation());
        redraw(0);
      }
    });
  }

  /**
   * Loads the small text renderer's fonts from data/.
   * @param strNormal The plain .vlw font.
   * @param strBold   The bold .vlw font.
   * @param iSize     The font size in pixels.
   * @param iLeading  Extra pixels between lines.
   */
  public void loadSmallFont(String strNormal, String strBold, int iSize, int iLeading) {
    pTextSmall.load(strNormal, strBold, iSize, iLeading);
  }

  /**
   * Loads the main text renderer's fonts from data/; it draws every widget that has no other
   * renderer.
   */
  public void loadMainFont(String strNormal, String strBold, int iSize, int iLeading) {
    pTextMain.load(strNormal, strBold, iSize, iLeading);
  }

  /**
   * True while a popup menu is open, from the frame after the one that opened it: that frame still
   * draws the model anew, so nothing drawn before it (a tool-tip) stays under the menu.
   */
  public boolean isModal() {
    return (pOpenMenu != null) && bMenuFrameDrawn;
  }

  /**
   * Asks the applet for another frame. Processing clears its redraw request when the frame being
   * drawn ends, so a request made while a frame is drawn (by the drawing thread) keeps the applet
   * looping for one more frame instead.
   * @param iSource Which caller asks (the sketch passes 0, 1 or 2); every request is served alike.
   */
  public void redraw(int iSource) {
    pApplet.redraw();
    if (Thread.currentThread() == pDrawThread) bFrameRequested = true;
  }

  /**
   * Runs the applet's draw loop.
   */
  public void loop() {
    bLooping = true;
    pApplet.loop();
  }

  /**
   * Stops the applet's draw loop; frames are then drawn only when asked for.
   */
  public void noLoop() {
    bLooping = false;
    pApplet.noLoop();
  }

  /**
   * Gives a widget the keyboard focus; null clears it.
   */
  public void setFocus(GWidget pWidget) {
    pFocusWidget = pWidget;
  }

  public void handleKeyPressedEvent(int iKeyCode, boolean bShift, boolean bCtrl, boolean bAlt) {
    bShiftDown = bShift; bCtrlDown = bCtrl; bAltDown = bAlt;
    if (pEventHandler != null) pEventHandler.handleKeyEvent(iKeyCode);
    redraw(0);
  }

  public void handleKeyReleasedEvent(int iKeyCode, boolean bShift, boolean bCtrl, boolean bAlt) {
    bShiftDown = bShift; bCtrlDown = bCtrl; bAltDown = bAlt;
  }

  /**
   * True while Shift (16), Ctrl (17) or Alt (18) is held.
   */
  public boolean isModifierKeyPressed(int iKeyCode) {
    switch (iKeyCode) {
      case KEY_Shift: return bShiftDown;
      case KEY_Ctrl: return bCtrlDown;
      case KEY_Alt: return bAltDown;
    }
    return false;
  }

  /**
   * True for a mouse click (500) or release (502).
   */
  public static boolean isEventMouseClickOrRelease(int iEvent) {
    return (iEvent == EVENT_Clicked) || (iEvent == EVENT_Released);
  }

  /**
   * Forgets all widgets.
   */
  public void clearWidgets() {
    pWidgetList.clear();
    pHoverWidget = pPressedWidget = pFocusWidget = null;
    pOpenMenu = null;
  }

  /**
   * Places a top-level widget at the given screen rectangle.
   */
  public void addWidget(GWidget pWidget, int iLeft, int iTop, int iRight, int iBottom) {
    pWidget.setBounds(iLeft, iTop, iRight, iBottom);
    pWidgetList.add(pWidget);
  }

  /**
   * Hands the event to the sketch's handler, as a click of that widget would.
   */
  public void callbackEventHandler(GWidget pWidget, int iEvent) {
    if (pEventHandler != null) pEventHandler.handleWidgetEvent(pWidget, iEvent);
  }

  /**
   * Called whenever a button opens its popup menu, with that button. Closes every other open menu;
   * a sketch may override it to close its own menus.
   */
  public void closeAllOtherMenus(GWidget pWidget) {
    if ((pOpenMenu != null) && (pOpenMenu.pOwner != pWidget)) pOpenMenu.hide();
  }

  /**
   * Shows a save (or open) file dialog.
   * @param strTitle     The dialog's title.
   * @param strExtension The extension (".png") added to a chosen name that has none.
   * @param bSave        True for a save dialog, false for an open dialog.
   * @return The chosen path, or null when cancelled.
   */
  public String getFileDialogSelection(String strTitle, String strExtension, boolean bSave) {
    // The dialog is shown directly, so it also works when called on the event thread.
    FileDialog pDialog = new FileDialog(pApplet.frame, strTitle, bSave ? FileDialog.SAVE : FileDialog.LOAD);
    pDialog.setVisible(true);
    if (pDialog.getFile() == null) return null;
    String strPath = new File(pDialog.getDirectory(), pDialog.getFile()).getAbsolutePath();
    if ((strExtension != null) && (strPath.lastIndexOf('.') <= strPath.lastIndexOf(File.separatorChar))) strPath += strExtension;
    return strPath;
  }

  /**
   * Writes the model view to that file as an image (PNG for ".png"). The file is written at the
   * start of the next {@link #draw}, after the model is drawn and before the interface is drawn
   * over it. Null or empty writes nothing.
   */
  public void saveImageAs(String strFile) {
    if ((strFile == null) || (strFile.length() == 0)) return;
    strPendingImageFile = strFile;
    redraw(0);
  }

  /**
   * Draws every visible widget in screen coordinates over the 3D model, then the open menu, the
   * hovered widget's tool-tip and the handler's overlay. Before that it writes an image asked for
   * by {@link #saveImageAs}, and tells the handler when the canvas size has changed.
   */
  public void draw() {
    pDrawThread = Thread.currentThread();
    if (strPendingImageFile != null) {
      pCanvas.save(strPendingImageFile);
      strPendingImageFile = null;
    }
    if ((pCanvas.width != iLastWidth) || (pCanvas.height != iLastHeight)) {
      // The first draw only records the size.
      if ((iLastWidth >= 0) && (pEventHandler != null)) pEventHandler.handleResizeEvent(pCanvas, pCanvas.width, pCanvas.height);
      iLastWidth = pCanvas.width;
      iLastHeight = pCanvas.height;
    }
    pCanvas.pushStyle();
    pCanvas.pushMatrix();
    // Whatever the model left: no depth sorting or testing, no lights, and the default camera, which
    // maps z = 0 onto screen pixels.
    if (iCanvasType == 3) {
      pCanvas.hint(PApplet.DISABLE_DEPTH_SORT);
      pCanvas.hint(PApplet.DISABLE_DEPTH_TEST);
      // P3D starts each shape at the vertex where the last depth sorted one began, until a frame
      // begins: begin one here, so the widgets' shapes start at the first vertex.
      pCanvas.beginDraw();
      pCanvas.noLights();
      pCanvas.camera();
      pCanvas.perspective();
    } else pCanvas.resetMatrix();
    pCanvas.rectMode(PApplet.CORNER);
    pCanvas.strokeWeight(1);
    for (GWidget pWidget : pWidgetList) {
      if ((pWidget != pOpenMenu) && pWidget.isShown()) pWidget.draw();
    }
    if (pOpenMenu != null) pOpenMenu.draw();
    else if ((pHoverWidget != null) && (pHoverWidget.strToolTip != null) && (pPressedWidget == null) && pHoverWidget.isShown()) drawToolTip(pHoverWidget);
    pCanvas.popMatrix();
    pCanvas.popStyle();
    if (pEventHandler != null) pEventHandler.handleDrawOverlay(pCanvas);
    bMenuFrameDrawn = (pOpenMenu != null);
    if (bFrameRequested) pApplet.loop();
    else if (!bLooping) pApplet.noLoop();
    bFrameRequested = false;
  }

  /**
   * Draws the widget's tool-tip below the pointer, kept inside the canvas.
   */
  protected void drawToolTip(GWidget pWidget) {
    GTextRenderer pText = pTextSmall;
    float[] afSize = pText.draw(pWidget.strToolTip, 0, 0, 0, -1, 0, 0, false);
    int iWidth = (int) afSize[0] + 10, iHeight = (int) afSize[1] + 6;
    int x = PApplet.min(pApplet.mouseX + 4, pCanvas.width - iWidth - 2);
    int y = pApplet.mouseY + 20;
    if (y + iHeight > pCanvas.height) y = pApplet.mouseY - iHeight - 4;
    drawBox(x, y, iWidth, iHeight, COLOUR_ToolTip, COLOUR_Frame);
    pText.draw(pWidget.strToolTip, x + 5, y + 3, iWidth - 10, ALIGN_Left, DefaultColours.TextNormal, 0, false);
  }

  /**
   * Draws a rectangle with the given fill and frame; a colour of 0 leaves that part out.
   */
  protected void drawBox(float x, float y, float w, float h, int iFill, int iFrame) {
    if (iFill != 0) pCanvas.fill(iFill); else pCanvas.noFill();
    if (iFrame != 0) pCanvas.stroke(iFrame); else pCanvas.noStroke();
    pCanvas.rect(x, y, w, h);
  }

  /**
   * Draws a tick mark in the box whose top left corner is given.
   */
  protected void drawTick(float x, float y, float fSize, int iColour) {
    pCanvas.stroke(iColour);
    pCanvas.strokeWeight(2);
    pCanvas.line(x + fSize * 0.2f, y + fSize * 0.5f, x + fSize * 0.42f, y + fSize * 0.75f);
    pCanvas.line(x + fSize * 0.42f, y + fSize * 0.75f, x + fSize * 0.82f, y + fSize * 0.22f);
    pCanvas.strokeWeight(1);
  }

  /**
   * The deepest shown and enabled widget at the given point, the open menu first; null for none.
   */
  protected GWidget findWidgetAt(int x, int y) {
    if (pOpenMenu != null) return pOpenMenu.contains(x, y) ? pOpenMenu : null;
    return findWidgetIn(pWidgetList, x, y);
  }

  /**
   * The deepest shown and enabled widget of the list (the last drawn first) or of its children at
   * the given point; null for none.
   */
  protected GWidget findWidgetIn(ArrayList<GWidget> pList, int x, int y) {
    for (int i = pList.size() - 1; i >= 0; i--) {
      GWidget pWidget = pList.get(i);
      if (pWidget.isShown() && pWidget.contains(x, y)) {
        GWidget pHit = pWidget.findChildAt(x, y);
        if (pHit != null) return pHit;
        if (pWidget.bEnabled) return pWidget;
      }
    }
    return null;
  }

  /**
   * Handles a pointer event at the applet's mouse position: hover and tool-tips on moves (503),
   * and presses (501), drags (506) and releases (502) on widgets. A press on a button with a
   * popup menu opens that menu; a press outside an open menu closes it.
   * @param iEvent  The java.awt.event.MouseEvent id.
   * @param iButton The mouse button (Processing's LEFT, CENTER or RIGHT), or -1 for moves.
   * @return True when the interface used the event; false lets the sketch use it.
   */
  public boolean handlePointerEvent(int iEvent, int iButton) {
    int x = pApplet.mouseX, y = pApplet.mouseY;
    GWidget pWidget = findWidgetAt(x, y);
    switch (iEvent) {
      case EVENT_Moved:
        if (pWidget != pHoverWidget) {
          pHoverWidget = pWidget;
          redraw(0);
        }
        if (pOpenMenu != null) {
          if (pOpenMenu.hover(y)) redraw(0);
          return true;
        }
        return (pWidget != null);
      case EVENT_Pressed:
        pHoverWidget = null;
        bPressUsed = (pOpenMenu != null) || (pWidget != null);
        if (pOpenMenu != null) {
          GMenu pMenu = pOpenMenu;
          pPressedWidget = null;
          if (pWidget == pMenu) {
            pPressedWidget = pMenu;
          } else {
            // A press on another menu's button opens that menu instead; any other press outside
            // the menu, its own button included, closes it.
            pOpenMenu = null;
            GWidget pUnder = findWidgetAt(x, y);
            pOpenMenu = pMenu;
            if ((pUnder instanceof GButton) && (((GButton) pUnder).pPopupMenu != null) && (((GButton) pUnder).pPopupMenu != pMenu)) ((GButton) pUnder).invokePopupMenu();
            else pMenu.hide();
          }
          redraw(0);
          return true;
        }
        pPressedWidget = pWidget;
        if (pWidget == null) return false;
        if ((pWidget instanceof GButton) && (((GButton) pWidget).pPopupMenu != null)) {
          ((GButton) pWidget).invokePopupMenu();
          pPressedWidget = null;
        } else {
          pWidget.press(x, y);
        }
        redraw(0);
        return true;
      case EVENT_Dragged:
        if (pOpenMenu != null) {
          if (pOpenMenu.hover(y)) redraw(0);
          return true;
        }
        if (pPressedWidget == null) return bPressUsed;
        pPressedWidget.drag(x, y);
        redraw(0);
        return true;
      case EVENT_Released:
        if (pOpenMenu != null) {
          // A press that opened the menu can be dragged onto an item and released to choose it.
          if (pWidget == pOpenMenu) pOpenMenu.choose(y);
          pPressedWidget = null;
          redraw(0);
          return true;
        }
        if (pPressedWidget == null) return bPressUsed;
        GWidget pPressed = pPressedWidget;
        pPressedWidget = null;
        pPressed.release(x, y, pPressed.contains(x, y));
        redraw(0);
        return true;
    }
    return (pWidget != null);
  }

  /**
   * The value moved onto the nearest step from fMin (a step of 0: none) and kept within fMin..fMax.
   */
  protected static float onStep(float fValue, float fMin, float fMax, float fStep) {
    if (fStep > 0) fValue = fMin + Math.round((fValue - fMin) / fStep) * fStep;
    return PApplet.constrain(fValue, fMin, fMax);
  }

  /**
   * A text renderer: a plain and a bold font of one size. Texts may hold \b (bold on and off), \t
   * (next tab stop) and \n (new line); other control characters such as \f are not drawn.
   */
  public class GTextRenderer {
    protected PFont pFontNormal = null, pFontBold = null;
    protected int iSize = 12, iLeading = 2;

    protected void load(String strNormal, String strBold, int iSize, int iLeading) {
      pFontNormal = pApplet.loadFont(strNormal);
      pFontBold = pApplet.loadFont(strBold);
      this.iSize = iSize;
      this.iLeading = iLeading;
    }

    protected int lineHeight() {
      return iSize + iLeading;
    }

    /**
     * The width of the widest line of the text, without tab stops.
     */
    protected float measureWidth(String strText) {
      return draw(strText, 0, 0, 0, -1, 0, 0, false)[0];
    }

    /**
     * Draws (or, with an alignment of -1, only measures) the text with its top left corner at x, y.
     * @param fWidth  The width to align, justify and wrap in.
     * @param iAlign  37 left, 3 centre, 39 right, 99 justified: a line that ends in a space runs
     *                on into the next, and each line broken by wrapping is spread to the full
     *                width.
     * @param iColour The text colour.
     * @param iTab    The distance between tab stops; 0 makes a tab a space.
     * @param bWrap   Whether lines longer than the width are wrapped at spaces.
     * @return The width of the widest line and the height of all lines.
     */
    protected float[] draw(String strText, float x, float y, float fWidth, int iAlign, int iColour, int iTab, boolean bWrap) {
      boolean bDraw = (iAlign >= 0);
      boolean[] abBold = new boolean[] { false };
      float fMaxWidth = 0;
      int iLines = 0;
      if (iAlign == ALIGN_Justify) strText = strText.replace(" \n", " ");
      if (bDraw) {
        pCanvas.textMode(PApplet.SCREEN);
        pCanvas.fill(iColour);
      }
      for (String strLine : strText.split("\n", -1)) {
        ArrayList<String> pLines = new ArrayList<String>();
        if (bWrap && (fWidth > 0)) {
          String strCurrent = "";
          for (String strWord : strLine.split(" ", -1)) {
            String strTry = (strCurrent.length() == 0) ? strWord : strCurrent + " " + strWord;
            if ((strCurrent.length() > 0) && (strWord.length() > 0) && (lineWidth(strTry, iTab, new boolean[] { abBold[0] }) > fWidth)) {
              pLines.add(strCurrent + " ");
              strCurrent = strWord;
            } else strCurrent = strTry;
          }
          pLines.add(strCurrent);
        } else pLines.add(strLine);
        for (String strPart : pLines) {
          boolean bBoldAtStart = abBold[0];
          float fLineWidth = lineWidth(strPart, iTab, abBold);
          fMaxWidth = PApplet.max(fMaxWidth, fLineWidth);
          if (bDraw) {
            float fX = x, fGap = 0;
            if (iAlign == ALIGN_Centre) fX = x + (fWidth - fLineWidth) / 2;
            else if (iAlign == ALIGN_Right) fX = x + fWidth - fLineWidth;
            else if ((iAlign == ALIGN_Justify) && strPart.endsWith(" ")) {
              String strTrim = strPart.trim();
              int iSpaces = strTrim.length() - strTrim.replace(" ", "").length();
              if (iSpaces > 0) fGap = (fWidth - lineWidth(strTrim, iTab, new boolean[] { bBoldAtStart })) / iSpaces;
              strPart = strTrim;
            }
            drawLine(strPart, fX, y + (iLines * lineHeight()) + iSize, x, iTab, fGap, new boolean[] { bBoldAtStart }, true);
          }
          iLines++;
        }
      }
      return new float[] { fMaxWidth, iLines * lineHeight() };
    }

    /**
     * The width of one line; abBold holds the bold state, which the line's \b marks change.
     */
    protected float lineWidth(String strLine, int iTab, boolean[] abBold) {
      return drawLine(strLine, 0, 0, 0, iTab, 0, abBold, false);
    }

    protected float charWidth(char c, boolean bBold) {
      pCanvas.textFont(bBold ? pFontBold : pFontNormal, iSize);
      return pCanvas.textWidth(c);
    }

    /**
     * Draws (or with bDraw false only measures) one line from its left end; tab stops are measured
     * from fTabOrigin, fGap is added to every space, and abBold holds the bold state, which the
     * line's \b marks change.
     * @return The line's width.
     */
    protected float drawLine(String strLine, float x, float fBaseline, float fTabOrigin, int iTab, float fGap, boolean[] abBold, boolean bDraw) {
      float fX = x;
      for (char c : strLine.toCharArray()) {
        if (c == '\b') abBold[0] = !abBold[0];
        else if (c == '\t') fX = (iTab > 0) ? fTabOrigin + (((int) ((fX - fTabOrigin) / iTab)) + 1) * iTab : fX + charWidth(' ', abBold[0]);
        else if (c >= ' ') {
          float fCharWidth = charWidth(c, abBold[0]);
          if (bDraw && (c != ' ')) pCanvas.text(c, (int) fX, (int) fBaseline);
          fX += fCharWidth + ((c == ' ') ? fGap : 0);
        }
      }
      return fX - x;
    }
  }

  /**
   * An image with one or more states side by side, loaded from data/, or one of libGui's own
   * numbered glyphs: 1 an empty check box, 3 a ticked one, 4 the slider's knob; other numbers draw
   * a framed square.
   */
  public class GStateImage {
    protected PImage pImage = null;
    protected PImage[] apStates = null;                        // The state pictures, cut from the image
    protected int iGlyph = 0;
    protected int iDefaultState = 0;

    /**
     * @param strFile       The image file in data/.
     * @param iStates       How many state pictures stand side by side in the image (0 or 1: one).
     * @param iDefaultState The state picture drawn when no other is asked for.
     */
    public GStateImage(String strFile, int iStates, int iDefaultState) {
      pImage = pApplet.loadImage(strFile);
      this.iDefaultState = iDefaultState;
      if (pImage == null) return;
      apStates = new PImage[PApplet.max(1, iStates)];
      int w = pImage.width / apStates.length;
      for (int i = 0; i < apStates.length; i++) apStates[i] = pImage.get(i * w, 0, w, pImage.height);
    }

    public GStateImage(int iGlyph) {
      this.iGlyph = iGlyph;
    }

    protected int getWidth() {
      return (pImage != null) ? apStates[0].width : 14;
    }

    protected int getHeight() {
      return (pImage != null) ? pImage.height : 14;
    }

    /**
     * Draws the image centred on the point; iState picks the picture (0 normal, 1 hover, 2 checked,
     * 3 disabled) where the image has that many, else its default one.
     */
    protected void draw(float x, float y, int iState) {
      float fLeft = x - getWidth() / 2, fTop = y - getHeight() / 2;
      if (pImage != null) {
        int iPicture = (iState < apStates.length) ? iState : PApplet.min(iDefaultState, apStates.length - 1);
        pCanvas.image(apStates[iPicture], (int) fLeft, (int) fTop);
      } else if (iGlyph == 4) {
        drawBox(x - 5, y - 7, 10, 14, (iState == 3) ? COLOUR_Face : COLOUR_Checked, COLOUR_Frame);
      } else {
        drawBox(fLeft, fTop, 12, 12, 0xffffffff, COLOUR_Frame);
        if (iGlyph == 3) drawTick(fLeft, fTop, 12, DefaultColours.TextNormal);
      }
    }
  }

  /**
   * The base of all widgets: a screen rectangle that can be shown, hidden, enabled and disabled,
   * with a tool-tip and a drawing style.
   */
  public class GWidget {
    public int Left = 0, Top = 0, Right = 0, Bottom = 0;       // Screen rectangle
    protected boolean bVisible = true;
    protected boolean bEnabled = true;
    protected String strToolTip = null;
    protected GWidget pParent = null;
    protected GTextRenderer pText = null;                      // null: the main text renderer
    protected int iFillStyle = -1;                             // -1 no face, 0 the plain face
    protected int iFrameStyle = 0;                             // 0 no frame, 1 a thin frame
    protected int iCaptionX = 0, iCaptionY = 0, iCaptionRight = 0;

    public int Width() {
      return Right - Left;
    }

    protected void setBounds(int iLeft, int iTop, int iRight, int iBottom) {
      Left = iLeft; Top = iTop; Right = iRight; Bottom = iBottom;
    }

    public void setVisible(boolean bFlag) {
      bVisible = bFlag;
    }
    public boolean isVisible() {
      return bVisible;
    }
    public void hide() {
      setVisible(false);
    }

    /**
     * Shown when this widget and its owner (see {@link #setParent}) are visible.
     */
    protected boolean isShown() {
      return bVisible && ((pParent == null) || pParent.isShown());
    }

    /**
     * A disabled widget takes no input and is drawn dimmed.
     */
    public void setEnabled(boolean bFlag) {
      bEnabled = bFlag;
    }

    /**
     * The tool-tip shown while the pointer is over this widget; it may hold \n.
     */
    public void setToolTip(String strText) {
      strToolTip = strText;
    }

    /**
     * @param iFill  -1 draws no face, 0 the plain button face.
     * @param iFrame 0 draws no frame, 1 a thin frame.
     */
    public void setBackgroundStyle(int iFill, int iFrame) {
      iFillStyle = iFill;
      iFrameStyle = iFrame;
    }

    public void copyStyleFrom(GWidget pWidget) {
      copyStyleFrom(pWidget, 3);
    }

    /**
     * Copies the parts of another widget's style named by the bits of iParts: 1 the face and
     * frame, 2 the text renderer and caption offset.
     */
    public void copyStyleFrom(GWidget pWidget, int iParts) {
      if ((iParts & 1) != 0) setBackgroundStyle(pWidget.iFillStyle, pWidget.iFrameStyle);
      if ((iParts & 2) != 0) {
        pText = pWidget.pText;
        setCaptionOffset(pWidget.iCaptionX, pWidget.iCaptionY, pWidget.iCaptionRight);
      }
    }

    /**
     * The widget this one belongs to: it is shown only while its owner is shown, and a panel that
     * has an owner can be closed from its title bar.
     */
    public void setParent(GWidget pWidget) {
      pParent = pWidget;
    }

    public void setTextRenderer(GTextRenderer pRenderer) {
      pText = pRenderer;
    }

    /**
     * Moves the caption by x, y pixels, and the right-aligned part (a slider's value) in from the
     * right edge by iRight pixels.
     */
    public void setCaptionOffset(int x, int y, int iRight) {
      iCaptionX = x; iCaptionY = y; iCaptionRight = iRight;
    }

    protected GTextRenderer text() {
      return (pText != null) ? pText : pTextMain;
    }

    protected boolean contains(int x, int y) {
      return (x >= Left) && (x < Right) && (y >= Top) && (y < Bottom);
    }

    /**
     * The deepest enabled child at the point; null for a widget without children.
     */
    protected GWidget findChildAt(int x, int y) {
      return null;
    }

    /**
     * Draws the face and frame: checked, hovered or plain.
     */
    protected void drawBackground(boolean bChecked) {
      int iFill = 0;
      if (iFillStyle >= 0) iFill = bChecked ? COLOUR_Checked : (((this == pHoverWidget) && bEnabled) ? COLOUR_Hover : COLOUR_Face);
      drawBox(Left, Top, Width(), Bottom - Top, iFill, (iFrameStyle > 0) ? COLOUR_Frame : 0);
    }

    protected int textColour(int iColour) {
      return bEnabled ? iColour : COLOUR_Disabled;
    }

    protected void draw() {
    }
    protected void press(int x, int y) {
    }
    protected void drag(int x, int y) {
    }
    protected void release(int x, int y, boolean bInside) {
    }
  }

  /**
   * A push button with a caption and an optional glyph; it can toggle its checked state and open a
   * popup menu.
   */
  public class GButton extends GWidget {
    protected String strCaption = "";
    protected GStateImage pGlyph = null;
    protected int iAlignH = ALIGN_Centre, iAlignV = ALIGN_Centre, iMarginH = 0, iMarginV = 0;
    protected boolean bChecked = false;
    protected boolean bAutoToggle = false;
    protected GMenu pPopupMenu = null;

    /**
     * @param strCaption The caption; a leading \f and \b marks are formatting only.
     * @param iAlignH    Horizontal alignment of the glyph and caption (37 left, 3 centre, 39 right).
     * @param iAlignV    Vertical alignment (101 top, 3 centre, 102 bottom).
     * @param iMarginH   Pixels between the aligned edge and the glyph (or the caption).
     * @param iMarginV   Pixels the caption and glyph are moved down.
     */
    public GButton(String strCaption, int iAlignH, int iAlignV, int iMarginH, int iMarginV) {
      this(strCaption, null, iAlignH, iAlignV, iMarginH, iMarginV);
    }

    public GButton(String strCaption, GStateImage pGlyph, int iAlignH, int iAlignV, int iMarginH, int iMarginV) {
      this.strCaption = strCaption;
      setGlyph(pGlyph, iAlignH, iAlignV, iMarginH, iMarginV);
    }

    /**
     * Sets (or with null removes) the glyph drawn before the caption, and the layout as in the
     * constructor.
     */
    public void setGlyph(GStateImage pGlyph, int iAlignH, int iAlignV, int iMarginH, int iMarginV) {
      this.pGlyph = pGlyph;
      this.iAlignH = iAlignH; this.iAlignV = iAlignV; this.iMarginH = iMarginH; this.iMarginV = iMarginV;
    }

    public void setPopupMenu(GMenu pMenu) {
      pPopupMenu = pMenu;
    }

    /**
     * Opens this button's popup menu under it, closing the other menus; when it is open already it
     * is closed.
     */
    public void invokePopupMenu() {
      if (pPopupMenu == null) return;
      if (pOpenMenu == pPopupMenu) {
        pPopupMenu.hide();
      } else {
        closeAllOtherMenus(this);
        pPopupMenu.open(Left, Bottom + 1);
      }
      redraw(0);
    }

    public void setChecked(boolean bFlag) {
      bChecked = bFlag;
    }
    public boolean isChecked() {
      return bChecked;
    }

    /**
     * An auto-toggle button flips its checked state on each click, before its event fires.
     */
    public void setAutoToggle(boolean bFlag) {
      bAutoToggle = bFlag;
    }

    protected void release(int x, int y, boolean bInside) {
      if (!bInside) return;
      if (bAutoToggle) bChecked = !bChecked;
      callbackEventHandler(this, EVENT_Released);
    }

    protected void draw() {
      // A button without a face that toggles shows its state as a check box.
      boolean bCheckBox = bAutoToggle && (iFillStyle < 0);
      drawBackground(bChecked || (this == pPressedWidget));
      GTextRenderer pRenderer = text();
      float fGlyphWidth = (pGlyph != null) ? pGlyph.getWidth() + 4 : 0;
      if (bCheckBox) fGlyphWidth = PApplet.max(fGlyphWidth, 18);
      float fTextWidth = pRenderer.measureWidth(strCaption);
      float fContentX = Left + iMarginH;
      if (iAlignH == ALIGN_Centre) fContentX = Left + (Width() - fGlyphWidth - fTextWidth) / 2;
      else if (iAlignH == ALIGN_Right) fContentX = Right - iMarginH - fGlyphWidth - fTextWidth;
      float fMiddle = Top + (Bottom - Top) / 2 + iMarginV;
      if (iAlignV == ALIGN_Top) fMiddle = Top + pRenderer.lineHeight() / 2 + iMarginV;
      else if (iAlignV == ALIGN_Bottom) fMiddle = Bottom - pRenderer.lineHeight() / 2 + iMarginV;
      int iState = !bEnabled ? 3 : (bChecked ? 2 : ((this == pHoverWidget) ? 1 : 0));
      if (pGlyph != null) pGlyph.draw(fContentX + pGlyph.getWidth() / 2, fMiddle, iState);
      if (bCheckBox) {
        drawBox(fContentX + 2, fMiddle - 6, 12, 12, 0xffffffff, COLOUR_Frame);
        if (bChecked) drawTick(fContentX + 2, fMiddle - 6, 12, textColour(DefaultColours.TextNormal));
      }
      pRenderer.draw(strCaption, fContentX + fGlyphWidth + iCaptionX, fMiddle - pRenderer.lineHeight() / 2 + iCaptionY, fTextWidth, ALIGN_Left, textColour(DefaultColours.TextNormal), 0, false);
    }
  }

  /**
   * A popup menu owned by a button. Items are chosen with a click; separators take an index but
   * cannot be chosen. A text ending in {...} shows that shortcut apart, at the right.
   */
  public class GMenu extends GWidget {
    protected GButton pOwner = null;
    protected ArrayList<String> pItemText = new ArrayList<String>();
    protected ArrayList<GStateImage> pItemImage = new ArrayList<GStateImage>();
    protected ArrayList<Integer> pItemType = new ArrayList<Integer>();
    protected ArrayList<Integer> pItemHeight = new ArrayList<Integer>();
    protected ArrayList<Boolean> pItemChecked = new ArrayList<Boolean>();
    protected int iSelectedItem = -1;

    public GMenu(GButton pOwner) {
      this.pOwner = pOwner;
      bVisible = false;
    }

    /**
     * Adds an item and returns its index.
     * @param pImage       The image drawn before the text, or null.
     * @param strText      The text, with an optional {shortcut} at its end.
     * @param iType        0 a normal item, 1 a separator.
     * @param iItemHeight  The item's height in pixels.
     */
    public int addItem(GStateImage pImage, String strText, int iType, int iItemHeight) {
      pItemImage.add(pImage);
      pItemText.add(strText);
      pItemType.add(iType);
      pItemHeight.add(iItemHeight);
      pItemChecked.add(false);
      Bottom += iItemHeight;
      return pItemText.size() - 1;
    }

    public int addItem(String strText, int iType, int iItemHeight) {
      return addItem(null, strText, iType, iItemHeight);
    }

    protected void setBounds(int iLeft, int iTop, int iRight, int iBottom) {
      // The height follows the items: 2 pixels above and below them.
      int iItemsHeight = 0;
      for (int iHeight : pItemHeight) iItemsHeight += iHeight;
      super.setBounds(iLeft, iTop, iRight, iTop + 4 + iItemsHeight);
    }

    public void setItemChecked(int iItem, boolean bFlag) {
      if ((iItem >= 0) && (iItem < pItemChecked.size())) pItemChecked.set(iItem, bFlag);
    }

    public GStateImage getItemImage(int iItem) {
      return ((iItem >= 0) && (iItem < pItemImage.size())) ? pItemImage.get(iItem) : null;
    }

    public int getSelectedItem() {
      return iSelectedItem;
    }
    public void setSelectedItem(int iItem) {
      iSelectedItem = iItem;
    }

    /**
     * Opens the menu with its top left corner at the point, keeping its width.
     */
    protected void open(int x, int y) {
      setBounds(x, y, x + Width(), 0);
      bVisible = true;
      pOpenMenu = this;
      bMenuFrameDrawn = false;
    }

    public void setVisible(boolean bFlag) {
      if (bFlag && (pOpenMenu != this)) pOwner.invokePopupMenu();
      else if (!bFlag) {
        bVisible = false;
        if (pOpenMenu == this) pOpenMenu = null;
      }
    }

    /**
     * The item that can be chosen at the screen height y, or -1 (none, or a separator).
     */
    protected int itemAt(int y) {
      int iTop = Top + 2;
      for (int i = 0; i < pItemHeight.size(); i++) {
        if ((y >= iTop) && (y < iTop + pItemHeight.get(i))) return (pItemType.get(i) == 1) ? -1 : i;
        iTop += pItemHeight.get(i);
      }
      return -1;
    }

    /**
     * Selects the item under the pointer; true when the selection changed.
     */
    protected boolean hover(int y) {
      int iItem = itemAt(y);
      if ((iItem < 0) || (iItem == iSelectedItem)) return false;
      iSelectedItem = iItem;
      return true;
    }

    /**
     * Chooses the item under the pointer: selects it, closes the menu and fires one event.
     */
    protected void choose(int y) {
      int iItem = itemAt(y);
      if (iItem < 0) return;
      iSelectedItem = iItem;
      hide();
      callbackEventHandler(this, EVENT_Released);
    }

    protected void draw() {
      drawBox(Left, Top, Width(), Bottom - Top, COLOUR_Face, COLOUR_Frame);
      GTextRenderer pRenderer = text();
      int iTop = Top + 2;
      for (int i = 0; i < pItemText.size(); i++) {
        int iHeight = pItemHeight.get(i);
        float fMiddle = iTop + iHeight / 2;
        if (pItemType.get(i) == 1) {
          pCanvas.stroke(COLOUR_Frame);
          pCanvas.line(Left + 6, fMiddle, Right - 6, fMiddle);
        } else {
          if (i == iSelectedItem) drawBox(Left + 2, iTop, Width() - 4, iHeight, COLOUR_Hover, 0);
          GStateImage pImage = pItemImage.get(i);
          if (pImage != null) pImage.draw(Left + 18, fMiddle, pItemChecked.get(i) ? 2 : 0);
          if (pItemChecked.get(i)) drawTick(Left + 10, fMiddle - 8, 16, DefaultColours.TextNormal);
          String strText = pItemText.get(i), strShortcut = null;
          int iBrace = strText.lastIndexOf('{');
          if (strText.endsWith("}") && (iBrace >= 0)) {
            strShortcut = strText.substring(iBrace + 1, strText.length() - 1);
            strText = strText.substring(0, iBrace).trim();
          }
          float fTextTop = fMiddle - pRenderer.lineHeight() / 2;
          pRenderer.draw(strText, Left + 36, fTextTop, Width() - 40, ALIGN_Left, DefaultColours.TextNormal, 0, false);
          if (strShortcut != null) pRenderer.draw(strShortcut, Left + 36, fTextTop, Width() - 44, ALIGN_Right, COLOUR_Disabled, 0, false);
        }
        iTop += iHeight;
      }
    }
  }

  /**
   * A panel with a title bar, holding child widgets placed relative to it. A panel with an owner
   * (see {@link #setParent}) has a close box in its title bar, which hides the panel and fires
   * the panel's own event.
   */
  public class GSimplePanel extends GWidget {
    protected String strTitle = "";
    protected ArrayList<GWidget> pChildList = new ArrayList<GWidget>();
    protected static final int TITLE_HEIGHT = 20;

    public GSimplePanel(String strTitle) {
      this.strTitle = strTitle;
    }

    /**
     * Adds a child at the rectangle given relative to the panel's top left corner.
     */
    public void addChild(GWidget pWidget, int iLeft, int iTop, int iRight, int iBottom) {
      pWidget.setBounds(Left + iLeft, Top + iTop, Left + iRight, Top + iBottom);
      pWidget.setParent(this);
      pChildList.add(pWidget);
    }

    /**
     * Adds a child at the point given relative to the panel, sized by the child itself (an image).
     */
    public void addChild(GWidget pWidget, int x, int y) {
      int iWidth = 0, iHeight = 0;
      if ((pWidget instanceof GImage) && (((GImage) pWidget).pImage != null)) {
        iWidth = ((GImage) pWidget).pImage.width;
        iHeight = ((GImage) pWidget).pImage.height;
      }
      addChild(pWidget, x, y, x + iWidth, y + iHeight);
    }

    protected boolean inCloseBox(int x, int y) {
      return (pParent != null) && (y < Top + TITLE_HEIGHT) && (x >= Right - TITLE_HEIGHT);
    }

    protected GWidget findChildAt(int x, int y) {
      return findWidgetIn(pChildList, x, y);
    }

    protected void release(int x, int y, boolean bInside) {
      if (bInside && inCloseBox(x, y)) {
        hide();
        callbackEventHandler(this, EVENT_Released);
      }
    }

    protected void draw() {
      drawBox(Left, Top, Width(), Bottom - Top, COLOUR_Panel, COLOUR_Frame);
      drawBox(Left, Top, Width(), TITLE_HEIGHT, COLOUR_TitleBar, COLOUR_Frame);
      GTextRenderer pRenderer = text();
      pRenderer.draw(strTitle, Left + 6, Top + (TITLE_HEIGHT - pRenderer.lineHeight()) / 2, Width() - 12, ALIGN_Left, DefaultColours.TextNormal, 0, false);
      if (pParent != null) {
        pCanvas.stroke(DefaultColours.TextNormal);
        pCanvas.line(Right - 14, Top + 6, Right - 6, Top + 14);
        pCanvas.line(Right - 14, Top + 14, Right - 6, Top + 6);
      }
      for (GWidget pChild : pChildList) {
        if (pChild.bVisible) pChild.draw();
      }
    }
  }

  /**
   * A horizontal slider: dragging sets fValue within min..max on the step and fires an event on
   * each change. Its label is String.format(format, fValue).
   */
  public class GSlider extends GWidget {
    public float fValue = 0;
    public boolean bShowLabel = true;                          // Draw the label
    public boolean bShowHint = false;                          // Draw the value over the knob while dragging
    protected float fMin = 0, fMax = 1, fStep = 0;
    protected int iLabelAlignH = ALIGN_Centre, iLabelAlignV = ALIGN_Bottom, iHintDecimals = 0;
    protected String strFormat = "%.2f";
    protected float fPrecision = 0;
    protected int iColourNormal = DefaultColours.TextNormal, iColourActive = DefaultColours.TextActive;
    protected GStateImage pKnob = null;

    /**
     * @param iLabelAlignH  Horizontal alignment of the label (37, 3 or 39).
     * @param fMin          The lowest value.
     * @param fMax          The highest value.
     * @param fStep         The step values are snapped to (0: none).
     * @param iHintDecimals Decimal places of the hint.
     * @param iLabelAlignV  101 puts the label above the track, 102 below it.
     */
    public GSlider(int iLabelAlignH, float fMin, float fMax, float fStep, int iHintDecimals, int iLabelAlignV) {
      this.iLabelAlignH = iLabelAlignH;
      this.fMin = fMin; this.fMax = fMax; this.fStep = fStep;
      this.iHintDecimals = iHintDecimals;
      this.iLabelAlignV = iLabelAlignV;
      fValue = fMin;
    }

    /**
     * @param strFormat     The label's format, given fValue.
     * @param fPrecision    The smallest change of value that fires an event.
     * @param iColourNormal The label's colour.
     * @param iColourActive The label's colour while dragging.
     */
    public void setFormat(String strFormat, float fPrecision, int iColourNormal, int iColourActive) {
      this.strFormat = strFormat;
      this.fPrecision = fPrecision;
      this.iColourNormal = iColourNormal;
      this.iColourActive = iColourActive;
    }

    /**
     * The knob's image.
     */
    public void setStateImage(GStateImage pImage) {
      pKnob = pImage;
    }

    public void setValue(float fNewValue) {
      fValue = PApplet.constrain(fNewValue, fMin, fMax);
    }

    public void enable(boolean bFlag) {
      setEnabled(bFlag);
    }

    protected float trackLeft() {
      return Left + 8;
    }
    protected float trackRight() {
      return Right - 8;
    }
    protected float trackY() {
      return (iLabelAlignV == ALIGN_Top) ? Bottom - 10 : Top + 10;
    }

    protected void press(int x, int y) {
      drag(x, y);
    }

    /**
     * Sets the value at the pointer, on the step, and fires an event when it changed.
     */
    protected void drag(int x, int y) {
      float fNew = onStep(PApplet.map(x, trackLeft(), trackRight(), fMin, fMax), fMin, fMax, fStep);
      if ((fNew != fValue) && (Math.abs(fNew - fValue) >= fPrecision / 2)) {
        fValue = fNew;
        callbackEventHandler(this, EVENT_Dragged);
      }
    }

    protected void draw() {
      GTextRenderer pRenderer = text();
      float fY = trackY();
      float fKnobX = PApplet.map(fValue, fMin, fMax, trackLeft(), trackRight());
      boolean bActive = (this == pPressedWidget);
      pCanvas.stroke(bEnabled ? COLOUR_Frame : COLOUR_Disabled);
      pCanvas.line(trackLeft(), fY, trackRight(), fY);
      if (pKnob != null) pKnob.draw(fKnobX, fY, bEnabled ? (bActive ? 2 : 0) : 3);
      if (bShowLabel) {
        float fLabelTop = (iLabelAlignV == ALIGN_Top) ? Top : fY + 9;
        pRenderer.draw(String.format(strFormat, fValue), trackLeft(), fLabelTop, trackRight() - trackLeft(), iLabelAlignH, textColour(bActive ? iColourActive : iColourNormal), 0, false);
      }
      if (bShowHint && bActive) {
        String strHint = String.format("%." + iHintDecimals + "f", fValue);
        pRenderer.draw(strHint, fKnobX - 30, fY - 10 - pRenderer.lineHeight(), 60, ALIGN_Centre, iColourActive, 0, false);
      }
    }
  }

  /**
   * A captioned value that the user drags left and right within min..max on the step, or clicks:
   * a click on the right half adds the small increment, on the left half takes it away, and with
   * Shift held the large increment is used. Each change fires an event.
   */
  public class GButtonSlider extends GWidget {
    protected String strCaption = "", strFormat = "%.1f";
    protected float fValue = 0, fMin = 0, fMax = 1, fStep = 0, fSmallStep = 1, fLargeStep = 10;
    protected boolean bWrap = false;
    protected float fPressValue = 0;
    protected int iPressX = 0;
    protected boolean bDragged = false;

    /**
     * @param fSmallStep The change of one click.
     * @param fLargeStep The change of one click with Shift held.
     * @param bWrap      Whether clicks past one end wrap round to the other.
     */
    public GButtonSlider(String strCaption, String strFormat, float fValue, float fMin, float fMax, float fStep, float fSmallStep, float fLargeStep, boolean bWrap) {
      this.strCaption = strCaption;
      this.strFormat = strFormat;
      this.fStep = fStep;
      this.fSmallStep = fSmallStep;
      this.fLargeStep = fLargeStep;
      this.bWrap = bWrap;
      setRange(fValue, fMin, fMax);
    }

    public void setRange(float fValue, float fMin, float fMax) {
      this.fMin = fMin;
      this.fMax = fMax;
      setValue(fValue);
    }

    public void setValue(float fNewValue) {
      fValue = PApplet.constrain(fNewValue, fMin, fMax);
    }
    public float getValue() {
      return fValue;
    }

    /**
     * Sets a new value, on the step and within the range, and fires an event when it changed.
     */
    protected void change(float fNew) {
      if (bWrap && (fNew > fMax)) fNew = fMin;
      else if (bWrap && (fNew < fMin)) fNew = fMax;
      fNew = onStep(fNew, fMin, fMax, fStep);
      if (fNew != fValue) {
        fValue = fNew;
        callbackEventHandler(this, EVENT_Dragged);
      }
    }

    protected void press(int x, int y) {
      fPressValue = fValue;
      iPressX = x;
      bDragged = false;
    }

    /**
     * The whole width of the widget spans the whole range.
     */
    protected void drag(int x, int y) {
      if (Math.abs(x - iPressX) > 2) bDragged = true;
      if (bDragged) change(fPressValue + (x - iPressX) * (fMax - fMin) / PApplet.max(1, Width()));
    }

    protected void release(int x, int y, boolean bInside) {
      if (bDragged || !bInside) return;
      float fIncrement = bShiftDown ? fLargeStep : fSmallStep;
      change(fValue + ((x >= Left + Width() / 2) ? fIncrement : -fIncrement));
    }

    protected void draw() {
      drawBackground(false);
      // The part of the face up to the value shows the value's place in the range.
      if (fMax > fMin) drawBox(Left + 1, Bottom - 4, (Width() - 2) * (fValue - fMin) / (fMax - fMin), 3, bEnabled ? COLOUR_Checked : COLOUR_Face, 0);
      GTextRenderer pRenderer = text();
      float fTextTop = Top + ((Bottom - Top) - pRenderer.lineHeight()) / 2 + iCaptionY;
      int iColour = textColour((this == pPressedWidget) ? DefaultColours.TextActive : DefaultColours.TextNormal);
      pRenderer.draw(strCaption, Left + iCaptionX, fTextTop, Width() - iCaptionX, ALIGN_Left, iColour, 0, false);
      pRenderer.draw(String.format(strFormat, fValue), Left, fTextTop, Width() - 6 - iCaptionRight, ALIGN_Right, iColour, 0, false);
    }
  }

  /**
   * A text label: \b switches bold on and off, \t moves to the next tab stop and \n starts a line.
   */
  public class GLabel extends GWidget {
    protected String strText = "";
    protected int iColour = 0, iAlignH = ALIGN_Left, iAlignV = ALIGN_Top, iTab = 0;
    protected boolean bWrap = false;

    /**
     * @param iAlignH 37 left, 3 centre, 39 right, 99 justified.
     * @param iAlignV 101 top, 3 centre, 102 bottom, within the label's rectangle.
     * @param iTab    The distance between tab stops in pixels.
     * @param bWrap   Whether lines wider than the label wrap at spaces.
     */
    public GLabel(String strText, int iColour, int iAlignH, int iAlignV, int iTab, boolean bWrap) {
      this.strText = strText;
      this.iColour = iColour;
      this.iAlignH = iAlignH;
      this.iAlignV = iAlignV;
      this.iTab = iTab;
      this.bWrap = bWrap;
    }

    protected void draw() {
      GTextRenderer pRenderer = text();
      float fTop = Top;
      if (iAlignV != ALIGN_Top) {
        int iHeight = (int) pRenderer.draw(strText, 0, 0, Width(), -1, 0, iTab, bWrap)[1];
        fTop = (iAlignV == ALIGN_Bottom) ? Bottom - iHeight : Top + ((Bottom - Top) - iHeight) / 2;
      }
      pRenderer.draw(strText, Left, fTop, Width(), iAlignH, textColour(iColour), iTab, bWrap);
    }
  }

  /**
   * An image from data/.
   */
  public class GImage extends GWidget {
    protected PImage pImage = null;

    public GImage(String strFile) {
      pImage = pApplet.loadImage(strFile);
    }

    protected void draw() {
      if (pImage != null) pCanvas.image(pImage, Left, Top);
    }
  }
}
