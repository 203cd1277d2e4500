/** Build-time generator of the game's data packs (not part of the game jar). */
public class DataGen {
    public static void main(String[] args) throws Exception {
    }
}
