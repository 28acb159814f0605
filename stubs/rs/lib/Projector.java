// Stand-in for the GL engine's projector: keeps the camera it is given and maps world x at a
// depth to screen x.
package rs.lib;

public class Projector {
    public float maxZ = 1000;
    private float cameraZ = -1;

    /** The focal length and ground level take no part in scaleAt. */
    public void setFocalLength(float v) { }
    public float getCameraZ() { return cameraZ; }
    public void setCameraZ(float v) { cameraZ = v; }
    public void setGroundY(float v) { }

    /** Screen size of one world unit at depth z: 1 at z = 0, 1/2 at z = -cameraZ. */
    public float scaleAt(float z) { return cameraZ / (cameraZ - z); }
}
