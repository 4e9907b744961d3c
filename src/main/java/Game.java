/**
 * The global game state that every object reads: the world (player, objects, level, map, camera,
 * input) and the rules and interface around it.
 */
final class Game {

    // ---- The world: player, objects, level file, map, camera, input, geometry, sheets ----

    // ---- end of the world ----

    // ---- The rules and the interface: modes, items, score, waves, events, panels, texts, effects ----

    // ---- end of the rules ----
}
