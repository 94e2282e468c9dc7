package jalvelix;

import java.util.HashMap;

import rogo.iot.module.utils.ArrayUtil;

/**
 * Attribute ids listed for each element id.
 */
public class ElementAttrsValue extends FlaggedValue {
    private HashMap<Integer, int[]> elementAttrs;

    public ElementAttrsValue(HashMap<Integer, int[]> elementAttrs) {
        this.elementAttrs = elementAttrs;
    }

    public HashMap<Integer, int[]> getElementAttrs() {
        return elementAttrs;
    }

    public void setElementAttrs(HashMap<Integer, int[]> elementAttrs) {
        this.elementAttrs = elementAttrs;
    }

    /**
     * Check Element whether contain all Attr IDs.
     */
    public boolean containsAllAttrs(int elementId, int[] attrIds) {
        // A null query gives false. An empty query gives true when the element is present, because
        // the loop never runs.
        if (attrIds == null) {
            // If attr IDs is null, it wouldn't be contained of all attr IDs.
            return false;
        }

        int[] currentAttrIds = elementAttrs.get(elementId);
        if (currentAttrIds == null) {
            // If elementAttrs without Element, it's not contained all attr IDs.
            return false;
        }

        for (int attrId : attrIds) {
            if (!ArrayUtil.hasIntValue(currentAttrIds, attrId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check Element whether this contain no Attr IDs.
     */
    public boolean containsNoAttrs(int elementId, int[] attrIds) {
        // e.g. element 3 with attributes {1,2}: the query {2,5} gives false and {5} gives true. A
        // null or empty query, or an unknown element, gives true.
        if (attrIds == null) {
            // If attr IDs is null, it does be contained no attr IDs.
            return true;
        }

        int[] currentAttrIds = elementAttrs.get(elementId);
        if (currentAttrIds == null) {
            // If elementAttrs without Element, it contains none of the attr IDs.
            return true;
        }

        for (int attrId : attrIds) {
            if (ArrayUtil.hasIntValue(currentAttrIds, attrId)) {
                return false;
            }
        }

        return true;
    }
}
