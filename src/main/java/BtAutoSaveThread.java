/**
 * Writes the coin, weapon, skill, item and bm values to the "btautosave" store on its own thread,
 * then saves and disposes it.
 */
final class BtAutoSaveThread extends Thread
{
  public final void run()
  {
    PersistentStore rs = new PersistentStore("btautosave", false);
    rs.setLong("btcoins", GameState.btCoins);
    rs.setByte("wtypes", (byte) 14);//number of entries that follow
    // Loop bounds must match the count byte above and the length read back, or entries go missing
    // or are read stale.
    for(int i = 0; i < 14; i++) rs.setLong("wcount"+i, GameState.btWeaponCounts[i]);
    rs.setByte("sks", (byte) 11);//number of entries that follow
    for(int i = 0; i < 11; i++) rs.setLong("sk"+i, GameState.btStatLevels[i]);
    rs.setByte("pitypes", (byte) 6);//number of entries that follow
    for(int i = 0; i < 6; i++) rs.setLong("picount"+i, GameState.btItemCounts[i]);
    rs.setLong("bm", GameState.btBm);
    rs.save();
    rs.dispose();
  }
}
