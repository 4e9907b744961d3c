/**
 * The weapon table: one row of five values per weapon slot (0..19), read at slot * 5 + column.
 * Columns: 0 magazine size, 1 table maximum, 2 attack range, 3 ammo used per shot, 4 total ammo
 * (magazine included). The rows are GameTables.weaponTable, which holds exactly this layout.
 */
final class WeaponTable {

    private WeaponTable() {
    }

    /**
     * The same array as GameTables.weaponTable, so a write through either changes both.
     */
    static final int[] data = GameTables.weaponTable;
}
