import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;

import processing.core.PApplet;

/**
 * Starts the sketch as its main() does, in its own window, and drives it with AWT mouse and key
 * events sent to the applet, as a user's would be. Frames are read back after they are complete.
 */
public class SketchDriver {
  static SphericalHarmonics sketch = null;
  static volatile int[] aiLastFrame = null;
  static volatile int iSnapshotFrame = -1;
  /**
   * Set when a frame is drawn while the spheroid animates; tests clear it.
   */
  static volatile boolean bSawAnimation = false;

  /**
   * Copies the canvas at the end of each frame, called by the sketch through registerDraw().
   */
  public static class Snapshot {
    public void draw() {
      if (sketch.gui.Spheroid.isAnimating()) bSawAnimation = true;
      aiLastFrame = sketch.g.pixels.clone();
      iSnapshotFrame = sketch.frameCount;
    }
  }

  public static synchronized SphericalHarmonics start() throws Exception {
    if (sketch != null) return sketch;
    SphericalHarmonics.main(new String[0]);
    long lEnd = System.currentTimeMillis() + 60000;
    while (sketch == null || sketch.gui == null || sketch.frameCount < 3) {
      if (System.currentTimeMillis() > lEnd) throw new IllegalStateException("The sketch did not start.");
      for (Frame pFrame : Frame.getFrames()) {
        if ((pFrame.getComponentCount() > 0) && (pFrame.getComponent(0) instanceof SphericalHarmonics)) sketch = (SphericalHarmonics) pFrame.getComponent(0);
      }
      Thread.sleep(100);
    }
    sketch.registerDraw(new Snapshot());
    settle();
    return sketch;
  }

  static void dispatch(final java.awt.AWTEvent pEvent) throws Exception {
    EventQueue.invokeAndWait(new Runnable() { public void run() { sketch.dispatchEvent(pEvent); } });
  }

  static int buttonMask(int iButton) {
    return (iButton == PApplet.LEFT) ? InputEvent.BUTTON1_MASK : ((iButton == PApplet.RIGHT) ? InputEvent.BUTTON3_MASK : InputEvent.BUTTON2_MASK);
  }

  static void mouse(int iId, int x, int y, int iModifiers) throws Exception {
    dispatch(new MouseEvent(sketch, iId, System.currentTimeMillis(), iModifiers, x, y, (iId == MouseEvent.MOUSE_MOVED) ? 0 : 1, false));
  }

  public static void move(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    settle();
  }

  public static void press(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
    settle();
  }

  public static void release(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK);
    settle();
  }

  public static void click(int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON1_MASK);
    settle();
  }

  public static void click(libGui.GWidget pWidget) throws Exception {
    click((pWidget.Left + pWidget.Right) / 2, (pWidget.Top + pWidget.Bottom) / 2);
  }

  /**
   * The screen height of the middle of a menu item, once the menu is open.
   */
  public static int itemY(libGui.GMenu pMenu, int iItem) {
    int y = pMenu.Top + 2;
    for (int i = 0; i < iItem; i++) y += pMenu.pItemHeight.get(i);
    return y + pMenu.pItemHeight.get(iItem) / 2;
  }

  /**
   * Opens the menu with a click on its button, then clicks the item.
   */
  public static void choose(libGui.GButton pButton, libGui.GMenu pMenu, int iItem) throws Exception {
    click(pButton);
    click(pMenu.Left + 40, itemY(pMenu, iItem));
  }

  /**
   * Like choose(), but the item's click is sent without waiting, for items that open a dialog.
   */
  public static void chooseWithDialog(libGui.GButton pButton, libGui.GMenu pMenu, int iItem) throws Exception {
    click(pButton);
    final int x = pMenu.Left + 40, y = itemY(pMenu, iItem);
    mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
    mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_MASK);
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, 1, false));
      }
    });
  }

  /**
   * Holds a modifier key down (KeyEvent.VK_SHIFT with SHIFT_MASK, VK_CONTROL with CTRL_MASK).
   */
  public static void keyDown(int iKeyCode, int iKeyMask) throws Exception {
    dispatch(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), iKeyMask, iKeyCode, KeyEvent.CHAR_UNDEFINED));
    settle();
  }

  public static void keyUp(int iKeyCode) throws Exception {
    dispatch(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, iKeyCode, KeyEvent.CHAR_UNDEFINED));
    settle();
  }

  /**
   * Presses at the first point, drags in steps to the second and releases there.
   */
  public static void drag(int iButton, int iKeyMask, int x0, int y0, int x1, int y1) throws Exception {
    int iMask = buttonMask(iButton) | iKeyMask;
    mouse(MouseEvent.MOUSE_MOVED, x0, y0, iKeyMask);
    mouse(MouseEvent.MOUSE_PRESSED, x0, y0, iMask);
    for (int i = 1; i <= 8; i++) mouse(MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, iMask);
    mouse(MouseEvent.MOUSE_RELEASED, x1, y1, iMask);
    settle();
  }

  public static void wheel(int iRotations) throws Exception {
    dispatch(new MouseWheelEvent(sketch, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 500, 300, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, iRotations));
    settle();
  }

  /**
   * Presses and releases a key; iKeyMask holds InputEvent.SHIFT_MASK or CTRL_MASK.
   */
  public static void key(int iKeyCode, int iKeyMask) throws Exception {
    if ((iKeyMask & InputEvent.CTRL_MASK) != 0) dispatch(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), iKeyMask, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    dispatch(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), iKeyMask, iKeyCode, KeyEvent.CHAR_UNDEFINED));
    dispatch(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), iKeyMask, iKeyCode, KeyEvent.CHAR_UNDEFINED));
    if ((iKeyMask & InputEvent.CTRL_MASK) != 0) dispatch(new KeyEvent(sketch, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    settle();
  }

  /**
   * Waits for two frames, which handle the queued events, then until any animation they started
   * has ended and two more frames are drawn.
   */
  public static void settle() throws Exception {
    frame();
    frame();
    long lEnd = System.currentTimeMillis() + 20000;
    while (sketch.gui.Spheroid.isAnimating() || sketch.gui.Model.View.isAnimating()) {
      if (System.currentTimeMillis() > lEnd) break;
      Thread.sleep(20);
    }
    frame();
    frame();
  }

  /**
   * Asks for a frame and returns its pixels once it is complete.
   */
  public static int[] frame() throws Exception {
    int iAfter = sketch.frameCount;
    sketch.redraw();
    long lEnd = System.currentTimeMillis() + 5000;
    while (iSnapshotFrame <= iAfter && System.currentTimeMillis() < lEnd) {
      Thread.sleep(10);
      sketch.redraw();
    }
    return aiLastFrame;
  }

  /**
   * Counts the pixels in the rectangle of the last frame that differ from the colour.
   */
  public static int countNot(int[] aiPixels, int iColour, int iLeft, int iTop, int iRight, int iBottom) {
    int iCount = 0;
    for (int y = iTop; y < iBottom; y++) {
      for (int x = iLeft; x < iRight; x++) {
        if ((aiPixels[y * sketch.width + x] & 0xffffff) != (iColour & 0xffffff)) iCount++;
      }
    }
    return iCount;
  }

  /**
   * Waits for the sketch's file dialog and answers it with the path, or cancels it with null.
   */
  public static void answerFileDialog(final String strPath) throws Exception {
    long lEnd = System.currentTimeMillis() + 20000;
    FileDialog pFound = null;
    while (pFound == null && System.currentTimeMillis() < lEnd) {
      for (Window pWindow : Window.getWindows()) {
        if ((pWindow instanceof FileDialog) && pWindow.isShowing()) pFound = (FileDialog) pWindow;
      }
      Thread.sleep(50);
    }
    if (pFound == null) throw new IllegalStateException("No file dialog was shown.");
    final FileDialog pDialog = pFound;
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        if (strPath != null) {
          pDialog.setDirectory(new File(strPath).getParent());
          pDialog.setFile(new File(strPath).getName());
        }
        pDialog.setVisible(false);
      }
    });
  }
}
