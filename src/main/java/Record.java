/**
 * Holds a grid position, a type byte and a payload array, and building a type-3 record increments
 * GameWorld.typeThreeCount. findByXY scans GameWorld.records in order and returns the first entry
 * at x, y. It returns null when nothing matches or the list is null or empty.
 */
public final class Record {
    public Record(byte type, byte x, byte y, byte data[])
    {
        this.type = type;
        this.x = x;
        this.y = y;
        this.data = data;
        if(this.type == 3)
            GameWorld.typeThreeCount++;
    }

    public static Record findByXY(byte x, byte y)
    {
        if(GameWorld.records != null && GameWorld.records.size() > 0)
        {
            for(int i = 0; i < GameWorld.records.size(); i++)
                if(((Record)GameWorld.records.elementAt(i)).x == x && ((Record)GameWorld.records.elementAt(i)).y == y)
                    return (Record)GameWorld.records.elementAt(i);

        }
        return null;
    }

    public byte x;
    public byte y;
    public byte type;
    public byte data[];
}
