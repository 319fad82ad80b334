/*
 * Saves the spheroid as DXF through the Options menu and a file dialog, then checks the file
 * against gui.Spheroid's vertex grid. It waits for the finished file, reads each 3DFACE's corners
 * from their group codes, and compares the face count and total area with the grid's triangles.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import processing.core.PVector;

/**
 * Options > Save as DXF File: the file holds the spheroid's surface as 3DFACE entities.
 */
public class DxfExportTest extends SketchTestBase {

  /**
   * Half the cross product's length: (0,0,0), (2,0,0), (0,3,0) gives 6 / 2 = 3.
   */
  static float area(PVector a, PVector b, PVector c) {
    return PVector.sub(b, a).cross(PVector.sub(c, a)).mag() / 2;
  }

  @Test
  public void saveAsDxfWritesOneFaceForEachTriangleOfTheSurface() throws Exception {
    File pFile = new File("target/dxf/spheroid.dxf");
    pFile.getParentFile().mkdirs();
    // An old file is removed, so the wait cannot pass on it.
    pFile.delete();
    SketchDriver.chooseWithDialog(gui.buttonOptions, gui.menuOptions, 10);
    SketchDriver.answerFileDialog(pFile.getAbsolutePath());
    List<String> pLines = null;
    // Polls every 100 ms for up to 20 seconds until the last line is EOF, since the file may exist
    // before it is complete.
    long lEnd = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < lEnd) {
      if (pFile.exists()) {
        pLines = Files.readAllLines(pFile.toPath());
        if (!pLines.isEmpty() && pLines.get(pLines.size() - 1).trim().equals("EOF")) break;
      }
      Thread.sleep(100);
    }
    SketchDriver.settle();
    // A DXF file is pairs of lines: a group code, then its value.
    assertEquals(0, pLines.size() % 2);
    assertEquals("SECTION", pLines.get(1).trim());
    assertEquals("ENTITIES", pLines.get(3).trim());
    // ENDSEC sits third from the end, before its closing 0 and EOF.
    assertEquals("ENDSEC", pLines.get(pLines.size() - 3).trim());
    int iFaces = 0;
    float fFaceArea = 0;
    for (int i = 0; i < pLines.size(); i += 2) {
      if (!pLines.get(i).trim().equals("0") || !pLines.get(i + 1).trim().equals("3DFACE")) continue;
      iFaces++;
      PVector[] apCorner = new PVector[4];
      // Reads the 13 code and value pairs after the entity; codes below 10 are skipped, and the
      // code's last digit names the corner, so 32 sets corner 2's z.
      for (int j = i + 2; j < i + 2 + 26; j += 2) {
        int iCode = Integer.parseInt(pLines.get(j).trim());
        float fValue = Float.parseFloat(pLines.get(j + 1).trim());
        if (iCode < 10) continue;
        int iCorner = iCode % 10;
        if (apCorner[iCorner] == null) apCorner[iCorner] = new PVector();
        if (iCode < 20) apCorner[iCorner].x = fValue;
        else if (iCode < 30) apCorner[iCorner].y = fValue;
        else apCorner[iCorner].z = fValue;
      }
      // Triangles repeat their third corner as the fourth.
      assertEquals(0, apCorner[2].dist(apCorner[3]), 0.001f);
      fFaceArea += area(apCorner[0], apCorner[1], apCorner[2]);
    }
    int iResolution = gui.Spheroid.aaptVertex.length;
    // Each grid cell makes two triangles: a resolution of 50 gives 2 × 49 × 49 = 4802.
    assertEquals(2 * (iResolution - 1) * (iResolution - 1), iFaces);
    // The faces cover the surface: their area is the area of its quads.
    PVector[][] aaptVertex = gui.Spheroid.aaptVertex;
    float fSurfaceArea = 0;
    for (int iRev = 0; iRev < iResolution - 1; iRev++) {
      for (int i = 0; i < iResolution - 1; i++) {
        // Each cell is split along its diagonal from [i][iRev+1] to [i+1][iRev].
        fSurfaceArea += area(aaptVertex[i][iRev], aaptVertex[i][iRev + 1], aaptVertex[i + 1][iRev]);
        fSurfaceArea += area(aaptVertex[i + 1][iRev], aaptVertex[i][iRev + 1], aaptVertex[i + 1][iRev + 1]);
      }
    }
    assertEquals(fSurfaceArea, fFaceArea, fSurfaceArea * 0.01f);
  }
}
