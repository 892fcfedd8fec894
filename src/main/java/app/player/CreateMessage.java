/*
 * Reads Dart's create request from a positional list, casting on each read: index 0 the URI, 1 the
 * source type as an enum index, 2 the header map.
 */
package app.player;

import java.util.List;
import java.util.Map;

/** Crosses from Dart as [uri, source type index, headers]. */
public final class CreateMessage {
    private final List<Object> list;

    CreateMessage(List<Object> list) {
        this.list = list;
    }

    public String getUri() {
        return (String) list.get(0);
    }

    public SourceType getSourceType() {
        return SourceType.ofIndex(list.get(1));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        return (Map<String, String>) list.get(2);
    }
}
