/*
 * Checks that each Options menu item, picked by index, does its job. Every test opens the menu
 * with its button and clicks the item at the height SketchDriver.itemY sums from the item heights.
 * It then checks the spheroid, the slider panel, the toolbar buttons or a saved image. The sketch
 * is started once for the class, so each test sees whatever state the tests before it left.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The Options menu: each item does its case in the handler.
 */
public class OptionsMenuTest extends SketchTestBase {

  /**
   * Item indices count from the top of the menu, separators included if they have heights, since
   * itemY adds every item's height.
   */
  void choose(int iItem) throws Exception {
    SketchDriver.choose(gui.buttonOptions, gui.menuOptions, iItem);
  }

  @Test
  public void showShapeParametersTogglesThePanelAndItsCheck() throws Exception {
    // The first pick hides the panel, so the test expects it to be showing beforehand, as it is
    // after start.
    choose(0);
    assertFalse(gui.panelSliders.isVisible());
    assertFalse(gui.menuOptions.pItemChecked.get(0));
    assertFalse(gui.buttonSliders.isChecked());
    assertFalse(gui.menuOptions.isVisible());
    choose(0);
    assertTrue(gui.panelSliders.isVisible());
    assertTrue(gui.menuOptions.pItemChecked.get(0));
  }

  @Test
  public void randomValuesAnimateToANewShapeWithinTheirRange() throws Exception {
    // Items 2 and 3 give values below 4 and below 10, as the range check below uses.
    for (int iItem : new int[] { 2, 3 }) {
      float[] afBefore = gui.Spheroid.afParams.clone();
      // Snapshot sets this flag whenever a frame is drawn while the spheroid animates, so it must
      // be cleared before each pick.
      SketchDriver.bSawAnimation = false;
      choose(iItem);
      assertTrue(SketchDriver.bSawAnimation);
      // The animation blends from the old values (new ones may repeat them: the seed is the clock's).
      assertArrayEquals(afBefore, gui.Spheroid.afOldParams, 0);
      // Each of the eight parameters must be a whole number (3.0 passes because (int) 3.0 equals
      // it), lie in its range, and match its slider to within 0.0001.
      for (int i = 0; i < 8; i++) {
        float fValue = gui.Spheroid.getParameter(i);
        assertEquals((int) fValue, fValue, 0);
        assertTrue(fValue >= 0 && fValue < ((iItem == 2) ? 4 : 10));
        assertEquals(fValue, gui.pSliderList[i].fValue, 0.0001f);
      }
    }
  }

  @Test
  public void highResolutionModelTurnsOnAndOffWithItsCheck() throws Exception {
    choose(5);
    assertTrue(gui.Spheroid.isHighResolution());
    // The vertex grid has 128 rows in high resolution and 72 otherwise.
    assertEquals(128, gui.Spheroid.aaptVertex.length);
    assertTrue(gui.menuOptions.pItemChecked.get(5));
    choose(5);
    assertFalse(gui.Spheroid.isHighResolution());
    assertEquals(72, gui.Spheroid.aaptVertex.length);
    assertFalse(gui.menuOptions.pItemChecked.get(5));
  }

  @Test
  public void fullWidthSlidersStretchToTheWindowAndBack() throws Exception {
    choose(6);
    // The panel stretches to the window's 1024 pixels, and the last slider ends 8 pixels inside
    // it, at 1016; when narrow, the values are 250 and 242.
    assertEquals(1024, gui.panelSliders.Right);
    assertEquals(1016, gui.pSliderList[7].Right);
    assertTrue(gui.menuOptions.pItemChecked.get(6));
    assertTrue(gui.buttonWidth.isChecked());
    choose(6);
    assertEquals(250, gui.panelSliders.Right);
    assertEquals(242, gui.pSliderList[7].Right);
  }

  @Test
  public void resetModelCentresTheSpheroid() throws Exception {
    // The centre is moved off the origin first, so a reset that did nothing would fail the
    // zero-length check.
    gui.Spheroid.setCentre(300, 20, 10);
    choose(7);
    assertEquals(0, gui.Spheroid.getCentre().mag(), 0.0001f);
  }

  @Test
  public void saveAsImageWritesThePngOfTheModelAtTheChosenPath() throws Exception {
    File pDir = new File("target/saved-images");
    pDir.mkdirs();
    File pFile = new File(pDir, "model.png");
    // Removed beforehand so that the file existing afterwards proves a new save.
    pFile.delete();
    // The release is posted with invokeLater, so a modal dialog opened by the item cannot block
    // the test thread.
    SketchDriver.chooseWithDialog(gui.buttonOptions, gui.menuOptions, 9);
    // The chosen name has no extension, so ".png" is added.
    SketchDriver.answerFileDialog(new File(pDir, "model").getAbsolutePath());
    // Frames are requested while polling for the file, for at most 10 seconds.
    long lEnd = System.currentTimeMillis() + 10000;
    while (!pFile.exists() && System.currentTimeMillis() < lEnd) SketchDriver.frame();
    SketchDriver.settle();
    BufferedImage pImage = ImageIO.read(pFile);
    assertEquals(1024, pImage.getWidth());
    assertEquals(700, pImage.getHeight());
    // The model is in the picture, the interface over it is not.
    assertTrue((pImage.getRGB(512, 350) & 0xffffff) != 0xffffff);
    // On screen this pixel is 0xe8e8ec in StartTest, so finding white here shows the toolbar is
    // left out of the image.
    assertEquals(0xffffff, pImage.getRGB(10, 12) & 0xffffff);
    // Cancelling the dialog writes nothing.
    pFile.delete();
    SketchDriver.chooseWithDialog(gui.buttonOptions, gui.menuOptions, 9);
    // With null the dialog is hidden without setting a file, which cancels it.
    SketchDriver.answerFileDialog(null);
    SketchDriver.settle();
    assertFalse(pFile.exists());
    // The directory must be empty, so no file under another name was written either.
    assertEquals(0, pDir.list().length);
  }
}
