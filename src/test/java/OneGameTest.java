import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Rule tests that share one game for the whole class: by default idle at the sound question. */
abstract class OneGameTest {

    static GameDriver game;

    @BeforeAll
    static void start() throws Exception {
        game = GameDriver.startIdle();
    }

    @AfterAll
    static void stop() throws Exception {
        game.stop();
    }
}
