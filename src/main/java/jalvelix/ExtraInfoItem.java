/*
 * Gson-mapped record for one extra-info entry: type, linking and status codes, a label, a sync id,
 * and string arrays of locs, groups, cross entries and scenarios. It has no logic, and UserInfo
 * holds these records in a map keyed by string.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

public class ExtraInfoItem extends BaseEntity {

    /**
     * Int fields default to 0 when the JSON omits them, so 0 can't be told apart from absent.
     */
    @SerializedName("type")
    private int type;

    @SerializedName("label")
    private String label;

    @SerializedName("linking")
    private int linking;

    /**
     * Each array field stays null, not empty, when its key is missing from the JSON.
     */
    @SerializedName("locs")
    private String[] locs;

    /**
     * The JSON key grps maps to the field groups, so the stored key does not follow the field
     * name.
     */
    @SerializedName("grps")
    private String[] groups;

    @SerializedName("cross")
    private String[] cross;

    @SerializedName("scenarios")
    private String[] scenarios;

    @SerializedName("status")
    private int status;

    @SerializedName("syncId")
    private String syncId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getLinking() {
        return linking;
    }

    public void setLinking(int linking) {
        this.linking = linking;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this entry.
     */
    public String[] getLocs() {
        return locs;
    }

    public void setLocs(String[] locs) {
        this.locs = locs;
    }

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }

    public String[] getCross() {
        return cross;
    }

    public void setCross(String[] cross) {
        this.cross = cross;
    }

    public String[] getScenarios() {
        return scenarios;
    }

    public void setScenarios(String[] scenarios) {
        this.scenarios = scenarios;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }
}
