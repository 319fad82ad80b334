/*
 * Tests the Display panel's toggles and sliders, and the Help panel that takes its place. The
 * toggles and sliders write into the DisplaySettings the model uses, read here as
 * Model.DefaultSettings. The sketch runs once for the class, so each test first shows the panel,
 * sets the settings it relies on directly, and calls updateInterfaceItems so that the widgets
 * match. Only then does it click and compare the widget, the setting and, for some toggles, the
 * redrawn frame.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/**
 * The Display and Help panels.
 */
public class PanelsTest extends SketchTestBase {
  static lib3D.DisplaySettings pSettings;

  /**
   * JUnit runs the base class's startSketch first, so gui is already set here.
   */
  @BeforeClass
  public static void findSettings() {
    pSettings = gui.Model.DefaultSettings;
  }

  static void showDisplayPanel() throws Exception {
    // 'D' toggles the panel, so it is pressed only while the panel is hidden.
    if (!gui.panelDisplay.isVisible()) SketchDriver.key('D', 0);
    assertTrue(gui.panelDisplay.isVisible());
  }

  @Test
  public void displayPanelOpensFromItsButtonAndKeys() throws Exception {
    // The panel is hidden first so that the button click opens it.
    if (gui.panelDisplay.isVisible()) SketchDriver.key('D', 0);
    SketchDriver.click(gui.buttonDisplay);
    assertTrue(gui.panelDisplay.isVisible());
    assertTrue(gui.buttonDisplay.isChecked());
    SketchDriver.key(KeyEvent.VK_F2, 0);
    assertFalse(gui.panelDisplay.isVisible());
    assertFalse(gui.buttonDisplay.isChecked());
    SketchDriver.key('D', 0);
    assertTrue(gui.panelDisplay.isVisible());
  }

  @Test
  public void everyToggleChangesItsSetting() throws Exception {
    showDisplayPanel();
    // Draft outlines are turned on because the overlay toggle takes no input while drafting is
    // off; the dependent-slider test shows this.
    pSettings.setShowDraftOutline(true).setShowSketchLines(false);
    gui.updateInterfaceItems();
    // Toggles and getter names pair up by index. The overlay comes before drafting, so it is
    // clicked while drafting is still on.
    libGui.GButton[] apToggle = { gui.toggleDepth, gui.toggleOpacity, gui.toggleLights, gui.toggleSilhouette, gui.toggleDraftOverlay, gui.toggleDrafting, gui.toggleSketch, gui.toggleGndGrid };
    String[] astrGetter = { "getDepthSort", "getBetterOpacity", "getUseLights", "getShowSilhouette", "getDraftOutlinesAsOverlay", "getShowDraftOutline", "getShowSketchLines", "getShowGroundGrid" };
    for (int i = 0; i < apToggle.length; i++) {
      java.lang.reflect.Method pGetter = lib3D.DisplaySettings.class.getMethod(astrGetter[i]);
      // Each getter is called by reflection, and its Boolean result is compared after the click.
      boolean bBefore = (Boolean) pGetter.invoke(pSettings);
      int[] aiBefore = SketchDriver.frame().clone();
      SketchDriver.click(apToggle[i]);
      assertEquals(astrGetter[i], !bBefore, pGetter.invoke(pSettings));
      assertEquals(astrGetter[i], !bBefore, apToggle[i].isChecked());
      // The model is drawn anew with the setting.
      if (apToggle[i] == gui.toggleSilhouette || apToggle[i] == gui.toggleGndGrid || apToggle[i] == gui.toggleLights) {
        int[] aiAfter = SketchDriver.frame();
        int iChanged = 0;
        for (int p = 0; p < aiAfter.length; p++) if (aiAfter[p] != aiBefore[p]) iChanged++;
        assertTrue(astrGetter[i], iChanged > 500);
      }
    }
  }

  @Test
  public void slidersChangeTheirSettings() throws Exception {
    showDisplayPanel();
    // Lights are turned on because the direct-light slider is disabled while they are off.
    pSettings.setUseLights(true);
    gui.updateInterfaceItems();
    libGui.GButtonSlider pSlider = gui.sliderDirect;
    float fValue = pSlider.getValue();
    // A click on the right half adds the small step, on the left half takes it away.
    // The value moves on half steps and is kept as 0..255.
    SketchDriver.click(pSlider.Right - 10, (pSlider.Top + pSlider.Bottom) / 2);
    // Expected stored intensity: add the step of 5, round to a half step, and scale by 2.55. For
    // example, 40 gives 45 and then 114.75, truncated to 114, so the slider reads 114 / 2.55.
    int iDirect = (int) (Math.round((fValue + 5) * 2) / 2.0f * 2.55f);
    assertEquals(iDirect, pSettings.getLightIntensityDirect());
    assertEquals(iDirect / 2.55f, pSlider.getValue(), 0.0001f);
    SketchDriver.click(pSlider.Left + 10, (pSlider.Top + pSlider.Bottom) / 2);
    // The tolerance of 0.6 allows for the truncation to whole 0..255 values on the way out and
    // back.
    assertEquals(fValue, pSlider.getValue(), 0.6f);
    // A drag across the whole slider spans the whole range.
    SketchDriver.drag(PApplet.LEFT, 0, pSlider.Left + 20, pSlider.Top + 5, pSlider.Left + 20 - pSlider.Width(), pSlider.Top + 5);
    assertEquals(0, pSlider.getValue(), 0);
    assertEquals(0, pSettings.getLightIntensityDirect());
    SketchDriver.drag(PApplet.LEFT, 0, gui.sliderGlobalTransparency.Left + 20, gui.sliderGlobalTransparency.Top + 5, gui.sliderGlobalTransparency.Left + 20 + gui.sliderGlobalTransparency.Width() / 2, gui.sliderGlobalTransparency.Top + 5);
    // Transparency is stored exactly as the slider reads, unlike the light intensity, which is
    // scaled by 2.55.
    assertEquals(gui.sliderGlobalTransparency.getValue(), pSettings.getGlobalTransparency(), 0);
    assertTrue(pSettings.getGlobalTransparency() > 100);
    // The drag ends far left of the slider, so the value must stop at 0.
    SketchDriver.drag(PApplet.LEFT, 0, gui.sliderGlobalTransparency.Left + 20, gui.sliderGlobalTransparency.Top + 5, gui.sliderGlobalTransparency.Left - 500, gui.sliderGlobalTransparency.Top + 5);
    assertEquals(0, pSettings.getGlobalTransparency());
  }

  @Test
  public void dependentSlidersTakeInputOnlyWhileTheirToggleIsOn() throws Exception {
    showDisplayPanel();
    // Lights, grid and drafting start on and sketch lines off, so every dependent slider starts in
    // a known enabled state.
    pSettings.setUseLights(true).setShowSketchLines(false).setShowGroundGrid(true).setShowDraftOutline(true);
    gui.updateInterfaceItems();
    assertTrue(gui.sliderDirect.bEnabled);
    assertFalse(gui.sliderSegments.bEnabled);
    assertTrue(gui.sliderGndGrid.bEnabled);
    SketchDriver.click(gui.toggleLights);
    assertFalse(gui.sliderDirect.bEnabled);
    assertFalse(gui.sliderAmbient.bEnabled);
    int iDirect = pSettings.getLightIntensityDirect();
    // A click on a disabled slider leaves its setting unchanged.
    SketchDriver.click(gui.sliderDirect.Right - 10, gui.sliderDirect.Top + 5);
    assertEquals(iDirect, pSettings.getLightIntensityDirect());
    SketchDriver.click(gui.toggleSketch);
    assertTrue(gui.sliderSegments.bEnabled);
    assertTrue(gui.sliderJitter.bEnabled);
    float fSegments = pSettings.getSketchSegmentSize();
    SketchDriver.click(gui.sliderSegments.Right - 10, gui.sliderSegments.Top + 5);
    // A click near the right end adds about 50 to the segment size; a tolerance of 5 allows for
    // rounding.
    assertEquals(fSegments + 50, pSettings.getSketchSegmentSize(), 5);
    SketchDriver.click(gui.toggleGndGrid);
    assertFalse(gui.sliderGndGrid.bEnabled);
    // Drafting was on, so this click turns it off and disables the overlay toggle, whose click
    // then changes nothing.
    SketchDriver.click(gui.toggleDrafting);
    assertFalse(gui.toggleDraftOverlay.bEnabled);
    boolean bOverlay = pSettings.getDraftOutlinesAsOverlay();
    SketchDriver.click(gui.toggleDraftOverlay);
    assertEquals(bOverlay, pSettings.getDraftOutlinesAsOverlay());
  }

  @Test
  public void helpPanelShowsAndHidesAndSwapsWithTheDisplayPanel() throws Exception {
    showDisplayPanel();
    // 'H' opens Help and hides the Display panel, so only one of the two shows at a time.
    SketchDriver.key('H', 0);
    assertTrue(gui.panelHelp.isVisible());
    assertFalse(gui.panelDisplay.isVisible());
    assertTrue(gui.buttonHelp.isChecked());
    // The help text is drawn in the panel.
    assertTrue(SketchDriver.countNot(SketchDriver.frame(), 0xf4f4f6, gui.panelHelp.Left + 8, gui.panelHelp.Top + 30, gui.panelHelp.Right - 8, gui.panelHelp.Top + 140) > 1000);
    SketchDriver.key('D', 0);
    assertFalse(gui.panelHelp.isVisible());
    assertTrue(gui.panelDisplay.isVisible());
    SketchDriver.click(gui.buttonHelp);
    assertTrue(gui.panelHelp.isVisible());
    // The close box in the title bar hides the panel, and the toolbar follows.
    SketchDriver.click(gui.panelHelp.Right - 10, gui.panelHelp.Top + 10);
    assertFalse(gui.panelHelp.isVisible());
    assertFalse(gui.buttonHelp.isChecked());
    // F1 toggles the panel, so two presses open it and close it again.
    SketchDriver.key(KeyEvent.VK_F1, 0);
    assertTrue(gui.panelHelp.isVisible());
    SketchDriver.key(KeyEvent.VK_F1, 0);
    assertFalse(gui.panelHelp.isVisible());
  }
}
