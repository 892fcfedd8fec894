/*
 * Reads Dart's request to replace a player's source from a positional list, casting on each read;
 * the id is taken as any Number and widened to long, and a null autoPlay throws
 * NullPointerException on unboxing.
 */
package app.player;

import java.util.List;
import java.util.Map;

/** Crosses from Dart as [player id, uri, source type index, headers, autoPlay]. */
public final class SetDataSourceMessage {
    private final List<Object> list;

    SetDataSourceMessage(List<Object> list) {
        this.list = list;
    }

    public long getPlayerId() {
        return ((Number) list.get(0)).longValue();
    }

    public String getUri() {
        return (String) list.get(1);
    }

    public SourceType getSourceType() {
        return SourceType.ofIndex(list.get(2));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        return (Map<String, String>) list.get(3);
    }

    public boolean getAutoPlay() {
        return (Boolean) list.get(4);
    }
}
