/*
 * Drives the running sketch through SketchDriver key, wheel, menu and mouse events and checks the
 * View3D behind gui.Model: its projection index, zoom factor, camera azimuth and altitude, and the
 * model origin's screen position. The static View field is filled once before any test, so all
 * tests share one view and its state can carry over; most tests therefore press '1' first to start
 * from projection 0.
 */
import static org.junit.Assert.*;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/**
 * The View menu, its keys, and turning, zooming and panning the view with the mouse and keys.
 */
public class ViewTest extends SketchTestBase {
  /**
   * Shared by all tests; set only by findView.
   */
  static lib3D.View3D View;

  @BeforeClass
  public static void findView() {
    View = gui.Model.View;
  }

  @Test
  public void viewMenuAnimatesToTheProjectionAndTheGlyphFollows() throws Exception {
    // Once choose returns, the view is expected to have finished animating to item 2's projection,
    // and the button shows that item's image.
    SketchDriver.choose(gui.buttonView, gui.menuView, 2);
    assertEquals(2, View.getProjection());
    assertFalse(View.isAnimating());
    assertSame(gui.menuView.getItemImage(2), gui.buttonView.pGlyph);
    // Choosing item 8 is expected to leave projection 0 at camera altitude 0, with item 0's image
    // on the button.
    SketchDriver.choose(gui.buttonView, gui.menuView, 8);
    assertEquals(0, View.getProjection());
    assertEquals(0, View.getCameraAltitude(), 0.0001f);
    assertSame(gui.menuView.getItemImage(0), gui.buttonView.pGlyph);
  }

  @Test
  public void numberKeysSelectTheViews() throws Exception {
    // Digit keys are one-based: '4' gives projection 3, '7' gives 6, '1' gives 0.
    SketchDriver.key('4', 0);
    assertEquals(3, View.getProjection());
    assertSame(gui.menuView.getItemImage(3), gui.buttonView.pGlyph);
    SketchDriver.key('7', 0);
    assertEquals(6, View.getProjection());
    SketchDriver.key('1', 0);
    assertEquals(0, View.getProjection());
    // 'V' opens the menu with the current projection 0 selected; F6 closes it.
    SketchDriver.key('V', 0);
    assertTrue(gui.menuView.isVisible());
    assertEquals(0, gui.menuView.getSelectedItem());
    SketchDriver.key(KeyEvent.VK_F6, 0);
    assertFalse(gui.menuView.isVisible());
  }

  @Test
  public void fitViewAndCtrlFResetTheZoom() throws Exception {
    SketchDriver.key('1', 0);
    float fZoom = View.getZoomFactor();
    // Each notch takes 0.05 off the zoom, so 3 notches give -0.15; later, two notches back from 1
    // give 1.1.
    SketchDriver.wheel(3);
    assertEquals(fZoom - 0.15f, View.getZoomFactor(), 0.0001f);
    SketchDriver.key('F', 0);
    assertEquals(1, View.getZoomFactor(), 0.0001f);
    SketchDriver.wheel(-2);
    assertEquals(1.1f, View.getZoomFactor(), 0.0001f);
    SketchDriver.key('F', InputEvent.CTRL_MASK);
    assertEquals(1, View.getZoomFactor(), 0.0001f);
    // With Shift held a notch zooms a quarter step.
    SketchDriver.keyDown(KeyEvent.VK_SHIFT, InputEvent.SHIFT_MASK);
    // Two Shift notches: 1 - 2 × 0.0125 = 0.975.
    SketchDriver.wheel(2);
    SketchDriver.keyUp(KeyEvent.VK_SHIFT);
    assertEquals(0.975f, View.getZoomFactor(), 0.0001f);
  }

  @Test
  public void draggingTheModelTurnsZoomsAndPansTheView() throws Exception {
    SketchDriver.key('1', 0);
    float fAzimuth = View.getCameraAzimuth();
    // A 50 px drag turns the azimuth by 50 × 0.004 = 0.2; the right-button drag back undoes it.
    SketchDriver.drag(PApplet.LEFT, 0, 600, 300, 650, 300);
    assertEquals(fAzimuth + 50 * 0.004f, View.getCameraAzimuth(), 0.0001f);
    SketchDriver.drag(PApplet.RIGHT, 0, 650, 300, 600, 300);
    assertEquals(fAzimuth, View.getCameraAzimuth(), 0.0001f);
    // With Shift held the drag zooms, with Ctrl it pans.
    float fZoom = View.getZoomFactor();
    SketchDriver.keyDown(KeyEvent.VK_SHIFT, InputEvent.SHIFT_MASK);
    SketchDriver.drag(PApplet.RIGHT, InputEvent.SHIFT_MASK, 600, 300, 640, 300);
    SketchDriver.keyUp(KeyEvent.VK_SHIFT);
    // A 40 px Shift drag adds 40 × 0.0025 = 0.1 to the zoom.
    assertEquals(fZoom + 40 * 0.0025f, View.getZoomFactor(), 0.0001f);
    assertEquals(fAzimuth, View.getCameraAzimuth(), 0.0001f);
    // Panning moves the model's origin on the screen the way the pointer went.
    float fOriginX = View.ptOriginScreenCoords.x;
    SketchDriver.keyDown(KeyEvent.VK_CONTROL, InputEvent.CTRL_MASK);
    SketchDriver.drag(PApplet.RIGHT, InputEvent.CTRL_MASK, 600, 300, 640, 300);
    SketchDriver.keyUp(KeyEvent.VK_CONTROL);
    // The 5 px margin checks only the direction, not the amount.
    assertTrue(View.ptOriginScreenCoords.x > fOriginX + 5);
    fOriginX = View.ptOriginScreenCoords.x;
    // A middle-button drag pans without Ctrl, here 40 px to the left.
    SketchDriver.drag(PApplet.CENTER, 0, 600, 300, 560, 300);
    assertTrue(View.ptOriginScreenCoords.x < fOriginX - 5);
    assertEquals(fAzimuth, View.getCameraAzimuth(), 0.0001f);
    assertEquals(fZoom + 40 * 0.0025f, View.getZoomFactor(), 0.0001f);
  }

  @Test
  public void otherKeysReachTheView() throws Exception {
    SketchDriver.key('1', 0);
    float fAltitude = View.getCameraAltitude();
    SketchDriver.key(KeyEvent.VK_DOWN, 0);
    assertTrue(View.getCameraAltitude() > fAltitude);
    float fZoom = View.getZoomFactor();
    // '=' multiplies the zoom by 1.05 and '-' brings it back.
    SketchDriver.key(KeyEvent.VK_EQUALS, 0);
    assertEquals(fZoom * 1.05f, View.getZoomFactor(), 0.0001f);
    SketchDriver.key(KeyEvent.VK_MINUS, 0);
    assertEquals(fZoom, View.getZoomFactor(), 0.0001f);
  }
}
