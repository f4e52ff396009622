package nl.torrotec.apps;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
