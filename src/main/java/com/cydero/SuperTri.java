package com.cydero;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;

/** 
 * SuperTri is a model storage and render class. When you define a model, you first add points
 * (the un-unique points in a model file) and then add tris using those points (for example, a tri
 * may exist at points 5,6 and 7 in the model, you add the tri at points[5], points[6] and points[7]
 * by passing their returned id values from addPoint). Points added to a SuperTri model can be 
 * accompanied by an RGBA value and a surface normal value. Tris are simpler, 
 * and can only be added to a SuperTri, not edited or removed. When the user is done defining a 
 * model, it can be rendered using the draw() function. 
 */
public class SuperTri {
  
  private GL gl;
  private PApplet applet;
  private FloatBuffer vertexBuffer;
  private FloatBuffer colourBuffer;
  private FloatBuffer normalBuffer;
  private float pnts[];
  private int numPoints;
  private float cols[];
  private float norms[];
  private int tri[];
  private int numTris;
  private boolean updated;
  
  /**
   * Throws before any GL call if the sketch renderer is not OpenGL.
   */
  public SuperTri(PApplet applet) { 
    super();
    
    // make sure we are using openGL as a renderer
    if(!(applet.g instanceof PGraphicsOpenGL)) { throw new RuntimeException("This library requires OpenGL"); }
    
    this.applet = applet;
    updated = false;
    // Capacity of 10000 points. pnts, norms and cols are all indexed by the same point id, so they
    // must grow together.
    pnts = new float[10000 * 3]; // points stored in x,y,z
    numPoints = 0;
    cols = new float[10000 * 4]; // have to store way too much possible data! (RGBA)
    norms = new float[10000 * 3]; // normals stored in x,y,z
    // Holds 3333 whole tris (10000 / 3), not 10000; addTri grows it from there.
    tri = new int[10000]; // need to pre-allocate this memory! (each tri is 3 ints long)
    numTris = 0;
    
    // initialise pointers
    ((PGraphicsOpenGL)(applet.g)).gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
    ((PGraphicsOpenGL)(applet.g)).gl.glEnableClientState(GL.GL_COLOR_ARRAY);
    ((PGraphicsOpenGL)(applet.g)).gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
  }
  
  /** Adds a point with no colour or surface normal value to the SuperTri. 
    * 
    * Returns an int referring to the index points were added at - this can then be used to make tris
    */
  public int addPointPlain(float x, float y, float z) {
    // The default normal faces +z and the default colour is opaque white.
    return addPoint(x,y,z, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f); 
  }
  
  /** Adds a point with a colour defined to the SuperTri. 
    * 
    * Returns an int referring to the index points were added at - this can then be used to make tris
    */
  public int addPointWithColour(float x, float y, float z, float r, float g, float b, float a) {
    return addPoint(x,y,z, 0.0f, 0.0f, 1.0f,   r,g,b,a); 
  }
  
  /** Adds a point with a surface normal defined to the SuperTri. 
    * 
    * Returns an int referring to the index points were added at - this can then be used to make tris
    */
  public int addPointWithNormal(float x, float y, float z, float normX, float normY, float normZ) {
    return addPoint(x,y,z, normX, normY, normZ, 1.0f, 1.0f, 1.0f, 1.0f); 
  }
  
  /** Adds a point with a colour and surface normal defined to the SuperTri. 
    * 
    * Returns an int referring to the index points were added at - this can then be used to make tris
    */
  public int addPoint(float x, float y, float z, float normX, float normY, float normZ, float r, float g, float b, float a) {
    // Set before any growth so the next draw() rebuilds the buffers.
    updated = true; // something changed, need to update buffers when drawing

     // avoid crash due to user inputting too much data
    if(numPoints + 1 == pnts.length/3) { // next point added will overfill array
      // Grows while one slot is still free: with 10000 slots this runs when adding point 9999,
      // doubling to 20000 before that point is written.
      float tmp[] = new float[pnts.length * 2]; // make backup array that is twice as big
      System.arraycopy(pnts, 0, tmp, 0, pnts.length);
      pnts = null; // remove old points
      pnts = tmp; // copy tmp over
      
      // pnts has already been doubled here, so this gives norms the same new size, keeping 3
      // floats per point in step with pnts.
      tmp = new float[pnts.length]; // update to new length
      System.arraycopy(norms, 0, tmp, 0, norms.length);
      norms = null; // remove old normals
      norms = tmp; // copy tmp over
      
      tmp = new float[cols.length * 2]; // make backup array that is twice as big (must do for cols too)
      System.arraycopy(cols, 0, tmp, 0, cols.length);
      cols = null; // remove old colours
      cols = tmp; // copy tmp over
    }

    // add all info to arrays
    pnts[numPoints * 3 + 0] = x;  
    pnts[numPoints * 3 + 1] = y;
    pnts[numPoints * 3 + 2] = z;
    norms[numPoints * 3 + 0] = normX;  
    norms[numPoints * 3 + 1] = normY;
    norms[numPoints * 3 + 2] = normZ;
    cols[numPoints * 4 + 0] = r;  
    cols[numPoints * 4 + 1] = g;
    cols[numPoints * 4 + 2] = b;
    cols[numPoints * 4 + 3] = a;
    numPoints++;
    
    // Ids run consecutively from 0, so this is the slot just filled.
    return numPoints-1;
  }
  
  /** Adds a tri to the SuperTri using the points supplied. 
    *
    * Requires 3 points values (created with addPoint)
    */
  public void addTri(int point1, int point2, int point3) {
    // avoid crash due to user inputting too much data
    if(numTris + 1 == tri.length/3) { // next tri added will overfill array
      // For the first array this runs at 3332 tris, while the 3333rd still fits; doubling to 20000
      // ints allows 6666 tris.
      int[] tmp = new int[ tri.length * 2 ]; // make backup array that is twice as big (must do for tris too)
      System.arraycopy(tri, 0, tmp, 0, tri.length);
      tri = null; // remove old tris
      tri = tmp; // copy tmp over
    }
  
    // Ids are stored as given; each must be a value returned by addPoint, since draw() reads pnts,
    // cols and norms at these ids.
    tri[numTris * 3 + 0] = point1;  
    tri[numTris * 3 + 1] = point2;
    tri[numTris * 3 + 2] = point3;
    
    numTris++;
    updated = true;
  }
  
  /** Renders the Model to the screen, rebuilding the buffers first if anything was added 
    * since the last draw.
    */
  public void draw() {
  
    // Retreive a GL object and store it -- in JOGL
    gl = ((PGraphicsOpenGL)(applet.g)).beginGL(); 
    
    if(updated) { // something has changed and we need to rebuild the buffers
      // Data is unrolled per corner so glDrawArrays can draw without an index buffer, and a point
      // shared by several tris is copied once per use. For 10 tris this is 30 corners, 90 vertex
      // floats and 360 bytes.
      float[] newVerts = new float[numTris * 3 * 3]; // 3 points per tri, 3 values per point
      float[] newCols = new float[numTris * 3 * 4]; // 3 points per tri, 4 values per point
      float[] newNorms = new float[numTris * 3 * 3]; // 3 points per tri, 3 values per point
      
      // go through tris and build arrays (rearrange them)
      for(int i = 0; i < numTris * 3; i++) {
        // tri[i] is the point id of corner i, so that point's x sits at pnts[id * 3].
        newVerts[i*3 + 0] = pnts[tri[i] * 3 + 0];
        newVerts[i*3 + 1] = pnts[tri[i] * 3 + 1];
        newVerts[i*3 + 2] = pnts[tri[i] * 3 + 2];
        
        newCols[i*4 + 0] = cols[tri[i] * 4 + 0];
        newCols[i*4 + 1] = cols[tri[i] * 4 + 1];
        newCols[i*4 + 2] = cols[tri[i] * 4 + 2];
        newCols[i*4 + 3] = cols[tri[i] * 4 + 3];
        
        newNorms[i*3 + 0] = norms[tri[i] * 3 + 0];
        newNorms[i*3 + 1] = norms[tri[i] * 3 + 1];
        newNorms[i*3 + 2] = norms[tri[i] * 3 + 2];
      }
      
      // assemble buffers (only reassembled when something has changed)
      ByteBuffer vbb = ByteBuffer.allocateDirect(4 * newVerts.length); // bytes, so multiply by 4
      // GL reads the data from native memory, so the buffer is direct and in the platform's byte
      // order.
      vbb.order(ByteOrder.nativeOrder());
      vertexBuffer = vbb.asFloatBuffer();
      vertexBuffer.put(newVerts, 0, newVerts.length); // place all floats into buffer from pos 0 to end
      // put() leaves the position at the end, and GL reads from the current position, so it must
      // go back to 0.
      vertexBuffer.rewind(); // must return to start
      
      ByteBuffer cbb = ByteBuffer.allocateDirect(4 * newCols.length); // bytes, so multiply by 4
      cbb.order(ByteOrder.nativeOrder());
      colourBuffer = cbb.asFloatBuffer();
      colourBuffer.put(newCols, 0, newCols.length);
      colourBuffer.rewind();
      
      ByteBuffer nbb = ByteBuffer.allocateDirect(4 * newNorms.length); // bytes, so multiply by 4
      nbb.order(ByteOrder.nativeOrder());
      normalBuffer = nbb.asFloatBuffer();
      normalBuffer.put(newNorms, 0, newNorms.length);
      normalBuffer.rewind();
      
      // Later draws skip the rebuild and reuse these buffers, relying on the client
      // states enabled in the constructor.
      updated = false; // we have done our update, it is now up to date
    }
    
    // assign to openGL on every draw, as another model may have pointed GL at its own buffers
    // Point to our buffers that hold data -- in JOGL
    gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertexBuffer);
    gl.glColorPointer(4, GL.GL_FLOAT, 0, colourBuffer);
    gl.glNormalPointer(GL.GL_FLOAT, 0, normalBuffer);
    
    // draw
    gl.glDrawArrays(GL.GL_TRIANGLES, 0, numTris * 3);
    
    // Quit using the GL object --  in JOGL
    ((PGraphicsOpenGL)(applet.g)).endGL();  
  }
}
