/**
 * Holds one map tile's state in public fields: ground and overlay codes, the unit on the tile, and
 * two int arrays of object ids. Neither constructor sets any of them, so they start at zero or
 * null. Sprite treats a tile whose unit is non-null as blocked. The class also has two static
 * probes of the runtime. One names the handset maker from the platform property, vendor-only
 * classes and soft-key names. The other returns the raw platform or model string.
 */
public class MapCell
{
	public int ground;
	public int overlay;

	public Unit unit;

	public int[] frontObjects;
	public int[] backObjects;

	public MapCell(GameWorld world)
	{
	}

	public MapCell()
	{
		super();

	}

	public static String getPlatformName()
	{
		String platform;
		try
		{
			// If the property is missing, indexOf throws on null, and the catch falls through to
			// the class probes.
			platform = System.getProperty("microedition.platform");
			if (platform.indexOf("Nokia") != -1)
			{
				return "nokia";
			}
			if (platform.indexOf("SonyEricsson") != -1)
			{
				return "sonyericsson";
			}
		} catch (Exception e)
		{
		}
		try
		{
			// Each probe loads a class that only one vendor ships. A ClassNotFoundException moves
			// on to the next probe, so the order of the probes decides the result when several
			// would match.
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Exception e2)
		{
		}
		try
		{
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Exception e3)
		{
		}
		try
		{
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Exception e4)
		{
		}
		try
		{
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Exception e5)
		{
		}
		try
		{
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Exception e6)
		{
		}
		// The soft-key test needs the menu screen. It runs only when no Motorola class was found.
		if (GameState.menuScreen != null)
		{
			// each further key code is only tried when the previous lookup throws
			try
			{
				if (GameState.menuScreen.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0)
				{
					return "motorola";
				}
			} catch (Exception e7)
			{
				try
				{
					if (GameState.menuScreen.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)
					{
						return "motorola";
					}
				} catch (Exception e8)
				{
					try
					{
						if (GameState.menuScreen.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0)
						{
							return "motorola";
						}
					} catch (Exception e9)
					{
					}
				}
			}
		}
		try
		{
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Exception e10)
		{
		}
		try
		{
			Class.forName("mmpp.media.MediaPlayer");
			return "lg";
		} catch (Exception e11)
		{
		}
		try
		{
			Class.forName("mmpp.phone.Phone");
			return "lg";
		} catch (Exception e12)
		{
		}
		try
		{
			Class.forName("mmpp.lang.MathFP");
			return "lg";
		} catch (Exception e13)
		{
		}
		try
		{
			Class.forName("mmpp.media.BackLight");
			return "lg";
		} catch (Exception e14)
		{
		}
		// As a last resort the raw platform string is returned, with the generic value j2me
		// reported as null. Callers can get null here.
		platform = System.getProperty("microedition.platform");
		if (platform != null && platform.equals("j2me"))
		{
			platform = null;
		}
		return platform;
	}

	/**
	 * Prefers the platform property, treating j2me as unset, and falls back to device.model.
	 * Either one may be null.
	 */
	public static String getDeviceModel()
	{
		String device = System.getProperty("microedition.platform");
		if (device != null && device.equals("j2me"))
		{
			device = null;
		}
		String model = System.getProperty("device.model");
		return device == null ? model : device;
	}
}
