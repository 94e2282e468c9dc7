package jalvelix;

import java.util.HashMap;

/**
 * Body of a Google Assistant sync: the linking of each location that has one.
 */
public final class AssistantSyncRequest {
    public static String toJsonBody(HashMap<String, Integer> locationLinkings) {
        return new GsonJsonUtil().toJson(locationLinkings);
    }
}
