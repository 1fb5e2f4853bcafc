/**
 * Saves the current game progress to the persistent store named "autosave" on its own thread. It
 * writes the scalar totals first, then three counted groups (14 weapon counts with known flags, 11
 * stat levels, 6 item counts with known flags), each preceded by a byte holding its entry count.
 * Equipped weapons and the time limit come last, then the store is saved and disposed.
 */
final class AutoSaveThread extends Thread
{
  public final void run()
  {
    PersistentStore rs = new PersistentStore("autosave", false);
    rs.setLong("levels completed", GameState.mode);
    rs.setLong("cur level", GameState.subMode);
    rs.setLong("xpn", GameState.seed);
    rs.setLong("coins", GameState.gold);
    
    rs.setByte("wtypes", (byte) 14);//number of entries that follow
    for(int i = 0; i < 14; i++) {
    	rs.setLong("wcount"+i, GameState.weaponCounts[i]);
    	rs.setBoolean("wknown"+i, GameState.weaponKnown[i]);
    }
    rs.setByte("sks", (byte) 11);//number of entries that follow
    for(int i = 0; i < 11; i++) rs.setLong("sk"+i, GameState.statLevels[i]);

    rs.setByte("pitypes", (byte) 6);//number of entries that follow
    for(int i = 0; i < 6; i++)  {
    	rs.setLong("picount"+i, GameState.itemCounts[i]);
    	rs.setBoolean("piknown"+i, GameState.itemKnown[i]);
    }

    rs.setLong("primr", GameState.primaryWeapon);
    rs.setLong("secnd", GameState.secondaryWeapon);
    rs.setLong("lc", GameState.timeLimit);
    rs.save();
    rs.dispose();
  }
}
