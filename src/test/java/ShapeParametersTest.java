/*
 * Tests the shape-parameter sliders, their panel and the random-shape controls by dragging,
 * clicking and pressing keys. They check the spheroid's parameters and vertices, the sliders'
 * enabled state, and the panel's visibility and width. A slider disabled by a zero exponent must
 * ignore drags. Random shapes must animate from the old values to new ones below each control's
 * bound.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * The shape parameter sliders and their panel, the Wide button and the random shape buttons.
 */
public class ShapeParametersTest extends SketchTestBase {

  /**
   * Drags the slider's knob to the value.
   */
  static void dragSlider(int iSlider, float fValue) throws Exception {
    libGui.GSlider pSlider = gui.pSliderList[iSlider];
    // Values 0..10 map onto the slider inset 8 pixels from each end, so a 10 lands at Right - 8,
    // which is 234 for a slider ending at 242. The drag starts at the knob's current position.
    int x = (int) PApplet.map(pSlider.fValue, 0, 10, pSlider.Left + 8, pSlider.Right - 8);
    int x1 = Math.round(PApplet.map(fValue, 0, 10, pSlider.Left + 8, pSlider.Right - 8));
    SketchDriver.drag(PApplet.LEFT, 0, x, pSlider.Top + 10, x1, pSlider.Top + 10);
  }

  @Test
  public void draggingASliderChangesItsHarmonicAndTheSurface() throws Exception {
    // 'P' toggles the panel, so it is pressed only while the panel is hidden.
    if (!gui.panelSliders.isVisible()) SketchDriver.key('P', 0);
    dragSlider(0, 2);
    dragSlider(1, 1);
    // PVector.get() returns a copy, so the later comparison sees the vertex as it was before the
    // drag.
    PVector ptBefore = gui.Spheroid.aaptVertex[10][20].get();
    dragSlider(0, 5);
    assertEquals(5, gui.Spheroid.getParameter(0), 0);
    // After the settle that follows a drag, the surface has already been rebuilt.
    assertFalse(gui.Spheroid.getUpdateRequired());
    assertTrue(ptBefore.dist(gui.Spheroid.aaptVertex[10][20]) > 1);
    // Modifiers move on quarter steps.
    dragSlider(1, 2.3f);
    // Slider 1 moves on quarter steps, so 2.3 becomes 2.25.
    assertEquals(2.25f, gui.Spheroid.getParameter(1), 0);
  }

  @Test
  public void aModifierSliderIsDisabledWhileTheExponentAboveIsZero() throws Exception {
    if (!gui.panelSliders.isVisible()) SketchDriver.key('P', 0);
    // Slider 2 is an exponent and slider 3 the modifier below it.
    dragSlider(2, 2);
    dragSlider(3, 3);
    assertTrue(gui.pSliderList[3].bEnabled);
    dragSlider(2, 0);
    assertEquals(0, gui.Spheroid.getParameter(2), 0);
    assertFalse(gui.pSliderList[3].bEnabled);
    // The drag on the disabled slider leaves the value at 3.
    dragSlider(3, 7);
    assertEquals(3, gui.Spheroid.getParameter(3), 0);
    dragSlider(2, 1);
    assertTrue(gui.pSliderList[3].bEnabled);
  }

  @Test
  public void shapeParamsAndWideShowHideAndStretchThePanel() throws Exception {
    if (!gui.panelSliders.isVisible()) SketchDriver.key('P', 0);
    SketchDriver.click(gui.buttonSliders);
    assertFalse(gui.panelSliders.isVisible());
    assertFalse(gui.buttonSliders.isChecked());
    SketchDriver.key('P', 0);
    assertTrue(gui.panelSliders.isVisible());
    SketchDriver.key(KeyEvent.VK_F7, 0);
    assertFalse(gui.panelSliders.isVisible());
    SketchDriver.key(KeyEvent.VK_F7, 0);
    assertTrue(gui.panelSliders.isVisible());
    SketchDriver.click(gui.buttonWidth);
    assertEquals(1024, gui.panelSliders.Right);
    assertTrue(gui.buttonWidth.isChecked());
    // A drag along a wide slider reaches the far end.
    dragSlider(4, 10);
    assertEquals(10, gui.Spheroid.getParameter(4), 0);
    SketchDriver.key('W', 0);
    assertEquals(250, gui.panelSliders.Right);
    assertFalse(gui.buttonWidth.isChecked());
  }

  @Test
  public void randomButtonsAndKeysBlendToNewShapes() throws Exception {
    // Each case pairs a trigger with an exclusive upper bound for the new values. Widgets are
    // clicked and integers are sent as key codes; (int) 'R' equals KeyEvent.VK_R.
    Object[][] aaCases = { { gui.buttonRandomSimple, 4 }, { gui.buttonRandomComplex, 10 }, { (int) 'R', 4 }, { KeyEvent.VK_F9, 10 } };
    for (Object[] aCase : aaCases) {
      float[] afBefore = gui.Spheroid.afParams.clone();
      SketchDriver.bSawAnimation = false;
      if (aCase[0] instanceof libGui.GWidget) SketchDriver.click((libGui.GWidget) aCase[0]);
      else SketchDriver.key((Integer) aCase[0], 0);
      assertTrue(SketchDriver.bSawAnimation);
      assertArrayEquals(afBefore, gui.Spheroid.afOldParams, 0);
      // Every parameter must be at least 0 and below the case's bound.
      for (float fValue : gui.Spheroid.afParams) assertTrue(fValue >= 0 && fValue < (Integer) aCase[1]);
    }
  }
}
