/*
 * Shared mutable game state: stage, overlay animation counters, cloud position and randomness.
 */
import java.util.Random;

public class GameState {
    public int stage;
    public int[] waveFrame = new int[1];
    public int[] cloudX = new int[1];
    public int[] cloudY = new int[1];
    public Random random = new Random();
    public int redWaveFrame;
}
