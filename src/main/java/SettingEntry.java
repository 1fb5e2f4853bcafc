public final class SettingEntry {
    public String name;
    public int age;

    /**
     * ctx is not used; age always starts at zero.
     */
    public SettingEntry(GameContext ctx, String s) {
        this.name = s;
        this.age = 0;
    }
}
