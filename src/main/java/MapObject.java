/**
 * Positions are in pixels; the map grid uses 30-pixel cells.
 */
public final class MapObject {

	public int x;
	public int y;
	public SpriteSheet sprite;
	public Animation entity;
	public byte kind;
	public int timer;
	public boolean visible;
	public boolean crowded;
	// A puddle: actors stepping onto its cell leave footprints for a while.
	public boolean wet;

	public MapObject(SpriteSheet sprite, byte kind, int x, int y, int delay) {
		// On a blocked cell the object stays empty and is not added to the world list.
		if (Unit.isBlocked(x / 30, y / 30)) {
			return;
		}
		this.sprite = sprite;
		this.x = x;
		this.y = y;
		timer = delay;
		this.kind = kind;
		visible = false;
		if (GameWorld.mapObjects != null) {
			int count = 0;
			// Every object after the first in the same cell is marked crowded, this one included.
			for (int i = 0; i < GameWorld.mapObjects.size(); i++) {
				if (((MapObject)GameWorld.mapObjects.elementAt(i)).x / 30 == x / 30
						&& ((MapObject)GameWorld.mapObjects.elementAt(i)).y / 30 == y / 30
						&& ++count >= 2) {
					((MapObject)GameWorld.mapObjects.elementAt(i)).crowded = true;
				}
			}
			crowded = count > 0;
		}
		if (GameWorld.mapObjects != null) {
			GameWorld.mapObjects.addElement(this);
		}
	}

	public MapObject(Animation entity, int x, int y, int delay, boolean visible) {
		this.entity = entity;
		this.x = x;
		this.y = y;
		timer = delay;
		this.visible = visible;
		if (GameWorld.mapObjects != null) {
			GameWorld.mapObjects.addElement(this);
		}
	}
}
