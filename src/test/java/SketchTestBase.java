import org.junit.BeforeClass;

/**
 * Starts the sketch once for a test class, which then drives it through SketchDriver.
 */
public abstract class SketchTestBase {
  static SphericalHarmonics sketch;
  static SphericalHarmonics.myGui gui;

  @BeforeClass
  public static void startSketch() throws Exception {
    sketch = SketchDriver.start();
    gui = sketch.gui;
  }
}
