public final class SettingEntry {
    public String name;
    public int hits;

    /**
     * ctx is not used; hits always starts at zero.
     */
    public SettingEntry(GameContext ctx, String s) {
        this.name = s;
        this.hits = 0;
    }
}
