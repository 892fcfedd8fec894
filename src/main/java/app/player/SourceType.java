/*
 * Maps a wire index to a constant, 0 OTHER and 1 HLS; any other index throws.
 */
package app.player;

/** HLS, or OTHER for every other source. */
public enum SourceType {
    OTHER, HLS;

    static SourceType ofIndex(Object index) {
        return values()[((Number) index).intValue()];
    }
}
