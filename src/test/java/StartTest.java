import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start: the window, the spheroid and the interface drawn over it.
 */
public class StartTest extends SketchTestBase {

  @Test
  public void opensTheTitledWindowWithTheSpheroidAndTheInterface() throws Exception {
    assertEquals("Spherical Harmonics Demo - © Dr. Jane Doe, 2011", sketch.frame.getTitle());
    assertEquals(1024, sketch.width);
    assertEquals(700, sketch.height);
    assertEquals("processing.core.PGraphics3D", sketch.g.getClass().getName());
    int[] aiPixels = SketchDriver.frame();
    // The spheroid (a random shape at start) fills much of the middle of the window.
    assertTrue(SketchDriver.countNot(aiPixels, 0xffffff, 300, 60, 900, 650) > 20000);
    // The toolbar buttons, the bottom bar and the parameters panel are drawn, with text in them.
    assertEquals(0xe8e8ec, aiPixels[12 * 1024 + 10] & 0xffffff);
    assertTrue(SketchDriver.countNot(aiPixels, 0xe8e8ec, 30, 14, 80, 30) > 20);
    assertTrue(SketchDriver.countNot(aiPixels, 0xe8e8ec, 140, 672, 240, 690) > 20);
    assertTrue(sketch.gui.panelSliders.isVisible());
    assertTrue(SketchDriver.countNot(aiPixels, 0xf4f4f6, 60, 345, 180, 360) > 20);
  }

  @Test
  public void hoveringAButtonShowsItsToolTip() throws Exception {
    SketchDriver.move(700, 200);
    int iBefore = SketchDriver.countNot(SketchDriver.frame(), 0xffffe0, 40, 40, 320, 100);
    SketchDriver.move(50, 20);
    int[] aiPixels = SketchDriver.frame();
    // The pale tool-tip box below the pointer, with its two lines of text.
    assertTrue(iBefore - SketchDriver.countNot(aiPixels, 0xffffe0, 40, 40, 320, 100) > 2000);
    SketchDriver.move(700, 200);
  }
}
