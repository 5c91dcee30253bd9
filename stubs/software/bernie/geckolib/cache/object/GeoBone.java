// Stand-in for GeckoLib 4: baked model bone. Not GeckoLib's code; written from equipmentlib's calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named bone of a baked geo model: its pivot and cubes as read from the geo file (model pixels),
 * plus a position offset (pixels) that renderers add to every cube, and a hidden flag.
 */
public class GeoBone {
    /** A cube of the bone: origin corner and size, in model pixels. */
    public record Cube(float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ) {}

    private final String name;
    private final float pivotX, pivotY, pivotZ;
    private final List<Cube> cubes;
    private float posX, posY, posZ;
    private boolean hidden;

    public GeoBone(String name, float pivotX, float pivotY, float pivotZ, List<Cube> cubes) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.cubes = Collections.unmodifiableList(new ArrayList<>(cubes));
    }

    public String getName() { return this.name; }

    public float getPivotX() { return this.pivotX; }
    public float getPivotY() { return this.pivotY; }
    public float getPivotZ() { return this.pivotZ; }

    public List<Cube> getCubes() { return this.cubes; }

    public float getPosX() { return this.posX; }
    public float getPosY() { return this.posY; }
    public float getPosZ() { return this.posZ; }

    public void setPosX(float posX) { this.posX = posX; }
    public void setPosY(float posY) { this.posY = posY; }
    public void setPosZ(float posZ) { this.posZ = posZ; }

    public boolean isHidden() { return this.hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
