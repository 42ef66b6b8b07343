/*
 * Builds a four-faced pyramid once in setup, adding each face through a different SuperTri point
 * method and joining the indices those calls return into tris. Each frame then clears, lights,
 * centres and spins the view before drawing the model.
 */
import com.cydero.SuperTri;

import processing.core.PApplet;

/** Draws a small pyramid with SuperTri, one side for each way of adding points, turning under lights. */
public class SuperTriExample extends PApplet {

  SuperTri model;

  public void setup() {
    // SuperTri throws unless the renderer is OpenGL, so size must choose it before the model is
    // made.
    size(400, 400, OPENGL);
    model = new SuperTri(this);
    // front: red, with its normal
    model.addTri(model.addPoint(0, -100, 0, 0, -0.45f, 0.89f, 1, 0, 0, 1),
        model.addPoint(-80, 60, 80, 0, -0.45f, 0.89f, 1, 0, 0, 1),
        model.addPoint(80, 60, 80, 0, -0.45f, 0.89f, 1, 0, 0, 1));
    // right: white, with its normal
    model.addTri(model.addPointWithNormal(0, -100, 0, 0.89f, -0.45f, 0),
        model.addPointWithNormal(80, 60, 80, 0.89f, -0.45f, 0),
        model.addPointWithNormal(80, 60, -80, 0.89f, -0.45f, 0));
    // back: green, with the default normal
    model.addTri(model.addPointWithColour(0, -100, 0, 0, 1, 0, 1),
        model.addPointWithColour(80, 60, -80, 0, 1, 0, 1),
        model.addPointWithColour(-80, 60, -80, 0, 1, 0, 1));
    // left: white, with the default normal
    model.addTri(model.addPointPlain(0, -100, 0), model.addPointPlain(-80, 60, -80), model.addPointPlain(-80, 60, 80));
  }

  public void draw() {
    background(0);
    lights();
    translate(width / 2, height / 2);
    // Turns 0.02 radians per frame, so a full turn takes about 314 frames.
    rotateY(frameCount * 0.02f);
    model.draw();
  }

  public static void main(String[] args) {
    PApplet.main(new String[] { "SuperTriExample" });
  }
}
