/*
 * STAND-IN for Processing's DXF library, which no package registry reachable here serves. A small
 * recorder for PApplet.beginRaw("processing.dxf.RawDXF", file) ... endRaw(): P3D hands it each
 * triangle and line segment it renders, and it writes them to the file as DXF 3DFACE and LINE
 * entities, in the coordinates P3D hands on. Only the calls made by Processing 1.0.3's beginRaw,
 * endRaw and P3D's raw recording are implemented.
 */
package processing.dxf;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import processing.core.PGraphics;

public class RawDXF extends PGraphics {
  protected PrintWriter pWriter = null;
  protected int iShapeKind = 0;
  protected float[][] aafShapeVertex = new float[3][3];
  protected int iShapeVertexCount = 0;

  public RawDXF() {
  }

  /**
   * Raw recorders take vertices in three dimensions.
   */
  public boolean is3D() {
    return true;
  }

  public boolean displayable() {
    return false;
  }

  /**
   * Opens the file at the path given to beginRaw and starts the ENTITIES section.
   */
  public void beginDraw() {
    if (pWriter != null) return;
    try {
      pWriter = new PrintWriter(new FileWriter(path));
    } catch (IOException e) {
      throw new RuntimeException("RawDXF cannot write " + path, e);
    }
    writePair(0, "SECTION");
    writePair(2, "ENTITIES");
  }

  /**
   * Ends the ENTITIES section and closes the file.
   */
  public void endDraw() {
    if (pWriter == null) return;
    writePair(0, "ENDSEC");
    writePair(0, "EOF");
    pWriter.close();
    pWriter = null;
  }

  public void dispose() {
    endDraw();
  }

  public void beginShape(int iKind) {
    iShapeKind = iKind;
    iShapeVertexCount = 0;
  }

  /**
   * Collects the vertices of one triangle (TRIANGLES) or one line segment (LINES) and writes it as
   * soon as it is complete; other shapes are not handed on by P3D and are not written.
   */
  public void vertex(float x, float y, float z) {
    aafShapeVertex[iShapeVertexCount][0] = x;
    aafShapeVertex[iShapeVertexCount][1] = y;
    aafShapeVertex[iShapeVertexCount][2] = z;
    iShapeVertexCount++;
    if ((iShapeKind == TRIANGLES) && (iShapeVertexCount == 3)) {
      writePair(0, "3DFACE");
      writePair(8, "0");
      // A triangle repeats its third corner as the fourth.
      for (int i = 0; i < 4; i++) writePoint(i, aafShapeVertex[Math.min(i, 2)]);
      iShapeVertexCount = 0;
    } else if ((iShapeKind == LINES) && (iShapeVertexCount == 2)) {
      writePair(0, "LINE");
      writePair(8, "0");
      writePoint(0, aafShapeVertex[0]);
      writePoint(1, aafShapeVertex[1]);
      iShapeVertexCount = 0;
    } else if (iShapeVertexCount == 3) {
      iShapeVertexCount = 0;
    }
  }

  /**
   * Textured vertices are written by their position alone.
   */
  public void vertex(float x, float y, float z, float u, float v) {
    vertex(x, y, z);
  }

  public void endShape(int iMode) {
    iShapeVertexCount = 0;
  }

  protected void writePoint(int iCorner, float[] afPoint) {
    writePair(10 + iCorner, String.valueOf(afPoint[0]));
    writePair(20 + iCorner, String.valueOf(afPoint[1]));
    writePair(30 + iCorner, String.valueOf(afPoint[2]));
  }

  protected void writePair(int iCode, String strValue) {
    pWriter.println(iCode);
    pWriter.println(strValue);
  }
}
