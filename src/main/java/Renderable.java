/**
 * Constants shared through the Actor. thresholds holds the kind-21 boss's health marks, in
 * descending order and below its starting health2 of 900: each time health2 falls to the next
 * mark, updateAi counts it in GameState.cursorY2 and sends the boss to state 25.
 */
public interface Renderable {
    int[] thresholds = { 600, 300 };
}
