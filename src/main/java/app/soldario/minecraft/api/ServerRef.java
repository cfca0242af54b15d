package app.soldario.minecraft.api;

import java.util.Map;

/** A delivery server of the store, as the API names it. */
public final class ServerRef {

    public final String id;
    /** The display name; the id when the answer has none. */
    public final String name;

    private ServerRef(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Null when the map is missing or has no id. */
    static ServerRef from(Map<String, Object> json) {
        String id = Json.string(json, "id");
        if (id == null || id.isEmpty())
            return null;
        String name = Json.string(json, "name");
        return new ServerRef(id, name == null || name.isEmpty() ? id : name);
    }
}
