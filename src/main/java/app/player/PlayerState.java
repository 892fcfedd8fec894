/*
 * The ordinal crosses to Dart, so reordering the constants changes the wire values.
 */
package app.player;

public enum PlayerState {
    IDLE, INITIALIZING, BUFFERING, READY, PLAYING, PAUSED, ENDED, ERROR
}
