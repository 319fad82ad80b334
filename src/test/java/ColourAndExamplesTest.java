/*
 * Drives the sketch's Colour and Examples menus through SketchDriver, by menu choices, key presses
 * and clicks, and checks the state each leaves behind. That state is the spheroid's colour mode
 * and parameters, the menu buttons' glyphs and check marks, the sliders and the model's
 * DisplaySettings. Some steps depend on an earlier step in the same test: the key cycling starts
 * from mode 2 so that it wraps, and the luminosity map starts from mode 1 so that its restore can
 * be seen.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * The Colour menu, its keys and the luminosity map; the Examples menu's shapes and presets.
 */
public class ColourAndExamplesTest extends SketchTestBase {

  @Test
  public void colourMenuSetsEachModeAndTheButtonGlyphFollows() throws Exception {
    // Modes 0 to 3 are each chosen in turn; the choice must set both getColorMode() and the
    // iColorMode field, and the button must show the very image of the chosen menu item.
    for (int iMode = 0; iMode < 4; iMode++) {
      SketchDriver.choose(gui.buttonShading, gui.menuShading, iMode);
      assertEquals(iMode, gui.Spheroid.getColorMode());
      assertEquals(iMode, gui.Spheroid.iColorMode);
      assertSame(gui.menuShading.getItemImage(iMode), gui.buttonShading.pGlyph);
    }
    // Grey scale draws the middle of the spheroid in greys.
    SketchDriver.choose(gui.buttonShading, gui.menuShading, 0);
    // Reads x 512, y 350 of a frame taken as 1024 pixels wide.
    int iPixel = SketchDriver.frame()[350 * 1024 + 512];
    // A grey has equal red (bits 16 to 23), green (bits 8 to 15) and blue (low byte) channels.
    assertEquals((iPixel >> 16) & 0xff, iPixel & 0xff);
    assertEquals((iPixel >> 8) & 0xff, iPixel & 0xff);
  }

  @Test
  public void keysCycleTheModesAndOpenTheMenuOnTheCurrentOne() throws Exception {
    // From mode 2, one 'C' gives 3 and the next wraps round to 0.
    SketchDriver.choose(gui.buttonShading, gui.menuShading, 2);
    SketchDriver.key('C', 0);
    assertEquals(3, gui.Spheroid.getColorMode());
    SketchDriver.key('C', 0);
    assertEquals(0, gui.Spheroid.getColorMode());
    // F4 opens the menu with the current mode, 0, already selected, and a second F4 closes it.
    SketchDriver.key(KeyEvent.VK_F4, 0);
    assertTrue(gui.menuShading.isVisible());
    assertEquals(0, gui.menuShading.getSelectedItem());
    SketchDriver.key(KeyEvent.VK_F4, 0);
    assertFalse(gui.menuShading.isVisible());
  }

  @Test
  public void luminosityMapSwitchesOnAndBackToThePreviousMode() throws Exception {
    SketchDriver.choose(gui.buttonShading, gui.menuShading, 1);
    SketchDriver.key('M', 0);
    assertEquals(ajmSpheroidMode("COLOR_Illuminance"), gui.Spheroid.getColorMode());
    assertTrue(gui.buttonLuminosityMap.isChecked());
    // While the map is on, the shading button shows no glyph at all.
    assertNull(gui.buttonShading.pGlyph);
    // On the map every vertex lies on a sphere about the origin.
    float fRadius = gui.Spheroid.aaptVertex[5][5].mag();
    // The tolerance is 0.1% of the radius taken at [5][5].
    assertEquals(fRadius, gui.Spheroid.aaptVertex[30][40].mag(), fRadius * 0.001f);
    // Switching the map off restores mode 1 and gives back normals of unit length.
    SketchDriver.click(gui.buttonLuminosityMap);
    assertEquals(1, gui.Spheroid.getColorMode());
    assertFalse(gui.buttonLuminosityMap.isChecked());
    assertEquals(1, gui.Spheroid.aaptNormal[5][5].mag(), 0.01f);
    // F10 toggles the map just as the button does.
    SketchDriver.key(KeyEvent.VK_F10, 0);
    assertTrue(gui.buttonLuminosityMap.isChecked());
    SketchDriver.key(KeyEvent.VK_F10, 0);
    assertEquals(1, gui.Spheroid.getColorMode());
  }

  /**
   * Reflection looks up a public static int constant of the spheroid class by its name, and
   * getInt(null) works because the field is static; a wrong name throws.
   */
  static int ajmSpheroidMode(String strName) throws Exception {
    return SphericalHarmonics.ajmSpheroid.class.getField(strName).getInt(null);
  }

  @Test
  public void examplesAnimateToTheirShapes() throws Exception {
    // The flag is cleared first, so the assertion sees only the animation of this choice.
    SketchDriver.bSawAnimation = false;
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, 3);
    assertTrue(SketchDriver.bSawAnimation);
    assertArrayEquals(new float[] { 3, 1.25f, 1, 5, 3, 1, 0, 1 }, gui.Spheroid.afParams, 0);
    // 'E' opens the Examples menu, and the click lands 40 pixels inside its left edge at item 7's
    // height.
    SketchDriver.key('E', 0);
    SketchDriver.click(gui.menuExamples.Left + 40, SketchDriver.itemY(gui.menuExamples, 7));
    assertArrayEquals(new float[] { 4, 2, 2, 6, 4, 7, 2, 7 }, gui.Spheroid.afParams, 0);
    // Slider 7 follows the new value of parameter 7.
    assertEquals(7, gui.pSliderList[7].fValue, 0);
  }

  @Test
  public void displayPresetsSetTheDisplaySettings() throws Exception {
    lib3D.DisplaySettings pSettings = gui.Model.DefaultSettings;
    // Display presets follow iMenuItemExamplesDisplay, so the offsets 0, 1, 3 and 4 pick presets
    // and never shapes.
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, gui.iMenuItemExamplesDisplay + 3);
    assertEquals(96, pSettings.getGlobalTransparency());
    assertTrue(pSettings.getDepthSort());
    // The interface is still drawn over the depth sorted model: the Options button keeps its face.
    libGui.GButton pButton = gui.buttonOptions;
    // countNot counts the pixels that are not the button's face colour inside a rectangle inset
    // from its edges; zero means the model drew nothing over it.
    assertEquals(0, SketchDriver.countNot(SketchDriver.frame(), 0xe8e8ec, pButton.Left + 2, pButton.Top + 3, pButton.Left + 10, pButton.Bottom - 3));
    assertFalse(pSettings.getShowSilhouette());
    assertFalse(pSettings.getShowDraftOutline());
    assertEquals(96, gui.sliderGlobalTransparency.getValue(), 0);
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, gui.iMenuItemExamplesDisplay + 1);
    assertFalse(pSettings.getDepthSort());
    assertEquals(153, pSettings.getLightIntensityDirect());
    assertEquals(0, pSettings.getStrokeWeight());
    assertTrue(pSettings.getDraftOutlinesAsOverlay());
    assertEquals(0, gui.Spheroid.getColorMode());
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, gui.iMenuItemExamplesDisplay);
    assertEquals(1, pSettings.getStrokeWeight());
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, gui.iMenuItemExamplesDisplay + 4);
    assertEquals(204, pSettings.getLightIntensityDirect());
    assertEquals(102, pSettings.getLightIntensityAmbient());
    assertEquals(0x20000000, pSettings.getDraftOutlineColor());
    assertFalse(pSettings.getDraftOutlinesAsOverlay());
  }

  @Test
  public void theSeparatorCannotBeChosen() throws Exception {
    // A copy is needed, since afParams itself would change along with any choice.
    float[] afBefore = gui.Spheroid.afParams.clone();
    // Item 8 is the separator: choosing it leaves the menu open and the parameters unchanged.
    SketchDriver.choose(gui.buttonExamples, gui.menuExamples, 8);
    assertTrue(gui.menuExamples.isVisible());
    assertArrayEquals(afBefore, gui.Spheroid.afParams, 0);
    // A click elsewhere closes the menu without choosing anything.
    SketchDriver.click(700, 400);
    assertFalse(gui.menuExamples.isVisible());
  }
}
