/**
 * Follows an owner, if one is set, and on a fixed tick interval spawns a Particle copied from a
 * template, with randomized height and horizontal speed. Each new Effect adds itself to
 * GameWorld.effectList, where findAt looks effects up by tile. move does all per-tick work and
 * counts down an optional lifetime that sets expired.
 */
public final class Effect extends WorldObject
{
	private WorldObject	owner;
	private int			offsetX;
	private int			offsetY;
	private byte		fireInterval;
	private byte		fireCountdown;
	private int			lifeTicks;
	private WorldObject	shotTemplate;
	boolean			spreadShot;
	public boolean		expired;
	public boolean		frozen;
	private int			altitude;

	public Effect(WorldObject owner, int x, int y, int offsetX, int offsetY, int interval, int lifeTicks, WorldObject shotTemplate)
	{
		super((byte) -1, (byte) -1, x, y);
		this.owner = owner;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		// The interval is stored as a byte, so values above 127 wrap.
		fireCountdown = fireInterval = (byte) interval;
		// -1 means no lifetime limit.
		this.lifeTicks = lifeTicks;
		this.shotTemplate = shotTemplate;
		spreadShot = true;
		if (GameWorld.effectList != null)
		{
			GameWorld.effectList.addElement(this);
		}
	}

	/**
	 * Skips null and expired entries, and returns an empty array when nothing matches.
	 */
	public static Effect[] findAt(byte tileX, byte tileY)
	{
		Effect[] result = null;
		// first pass counts the matches, second pass fills the array
		for (int pass = 0; pass < 2; pass++)
		{
			int count = 0;
			for (int index = 0; index < GameWorld.effectList.size(); index++)
			{
				Effect effect;
				if ((effect = (Effect) GameWorld.effectList.elementAt(index)) == null || effect.expired || effect.tileX != tileX || effect.tileY != tileY)
				{
					continue;
				}
				if (pass == 1)
				{
					result[count] = effect;
				}
				count++;
			}
			if (pass == 0)
			{
				result = new Effect[count];
			}
		}
		return result;
	}

	public final void move()
	{
		if (frozen)
		{
			return;
		}
		if (lifeTicks != -1)
		{
			if (--lifeTicks <= 0)
			{
				expired = true;
			}
		}
		super.move();
		if (owner != null)
		{
			pixelX = owner.pixelX;
			pixelY = owner.pixelY;
			if (owner instanceof Actor)
			{
				// The owner's energy or knockbackLevel lifts the spawn point; pixel positions are
				// divided by 10 when spawning.
				altitude = ((Actor) owner).energy;
			}
			else if (owner instanceof Sprite)
			{
				altitude = ((Sprite) owner).knockbackLevel;
			}
		}
		if (--fireCountdown <= 0)
		{
			int spawnX = pixelX / 10 + offsetX;
			int spawnY = pixelY / 10 - altitude / 10 + offsetY;
			if (shotTemplate != null && shotTemplate instanceof Particle)
			{
				Particle template;
				int startY = (template = (Particle) shotTemplate).originY;
				if (spreadShot && startY >= 4)
				{
					// For example, originY 10 becomes a value from 6 to 10.
					startY -= GameState.rng.nextInt(startY / 2);
				}
				int velocityX = template.velocityX;
				int velocityY = template.velocityY;
				if (Math.abs(velocityX) > 2)
				{
					// Speeds beyond 2 become the difference of two draws from 0 to the absolute
					// speed, so -4 yields -4 to 4, with 0 most likely.
					velocityX = GameState.rng.nextInt((velocityX = Math.abs(velocityX)) + 1) - GameState.rng.nextInt(velocityX + 1);
				}
				new Particle(template.type, template.sprite3.sheet, startY, spawnX, spawnY, velocityX, velocityY);
			}
			fireCountdown = fireInterval;
		}
	}
}
