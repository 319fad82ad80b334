/*
 * Checks how the popup menus interact while the sketch runs, driving it through SketchDriver.
 * Opening one menu closes any other, a press outside an open menu only closes it, and the model's
 * picture stays frozen while a menu is open. Each click or key waits in settle() for frames and
 * animations to finish, so every assertion reads a settled state.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * How the popup menus behave together and over the model.
 */
public class MenuBehaviourTest extends SketchTestBase {

  @Test
  public void openingAMenuClosesTheOthers() throws Exception {
    SketchDriver.click(gui.buttonOptions);
    assertTrue(gui.menuOptions.isVisible());
    assertTrue(gui.isModal());
    SketchDriver.click(gui.buttonShading);
    assertTrue(gui.menuShading.isVisible());
    assertFalse(gui.menuOptions.isVisible());
    // The key opens a menu without its button, and it still closes the one already open.
    SketchDriver.key('E', 0);
    assertTrue(gui.menuExamples.isVisible());
    assertFalse(gui.menuShading.isVisible());
    // A click on the open menu's own button closes it.
    SketchDriver.click(gui.buttonExamples);
    assertFalse(gui.menuExamples.isVisible());
    assertFalse(gui.isModal());
  }

  @Test
  public void aPressOutsideAnOpenMenuClosesItAndDoesNothingElse() throws Exception {
    float fAzimuth = gui.Model.View.getCameraAzimuth();
    SketchDriver.key(KeyEvent.VK_F3, 0);
    assertTrue(gui.menuOptions.isVisible());
    // The left-button drag starts outside the open menu; the tolerance of 0 fails on any change to
    // the azimuth.
    SketchDriver.drag(processing.core.PApplet.LEFT, 0, 700, 300, 760, 300);
    assertFalse(gui.menuOptions.isVisible());
    assertEquals(fAzimuth, gui.Model.View.getCameraAzimuth(), 0);
  }

  @Test
  public void theModelIsNotRedrawnWhileAMenuIsOpen() throws Exception {
    SketchDriver.click(gui.buttonView);
    // A copy of the frame drawn just after the menu opened, kept as the reference.
    int[] aiOpen = SketchDriver.frame().clone();
    // Zooming changes the view, but the picture of the model stays as it was.
    SketchDriver.key(KeyEvent.VK_EQUALS, 0);
    SketchDriver.key(KeyEvent.VK_EQUALS, 0);
    int[] aiZoomed = SketchDriver.frame();
    // countNot with colour 0 over the whole 1024 by 700 window counts the non-black pixels, and
    // that count must not change.
    assertEquals(0, SketchDriver.countNot(aiZoomed, 0, 0, 0, 1024, 700) - SketchDriver.countNot(aiOpen, 0, 0, 0, 1024, 700));
    for (int i = 0; i < aiOpen.length; i++) if (aiOpen[i] != aiZoomed[i]) fail("pixel " + i + " changed");
    // The point lies outside the menu, so the click closes it, and the zoom made meanwhile now
    // shows in more than 1000 changed pixels.
    SketchDriver.click(700, 600);
    int[] aiClosed = SketchDriver.frame();
    int iChanged = 0;
    for (int i = 0; i < aiOpen.length; i++) if (aiOpen[i] != aiClosed[i]) iChanged++;
    assertTrue(iChanged > 1000);
  }
}
