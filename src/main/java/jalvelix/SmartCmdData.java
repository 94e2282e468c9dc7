/*
 * Holds a smart id and a map from integer keys to int arrays; Gson reads and writes them under the
 * short names smid and cmds.
 */
package jalvelix;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SmartCmdData {
    @SerializedName("smid")
    private int smartId;

    /**
     * Stays null unless it is set through the two-argument constructor or setCommands.
     */
    @SerializedName("cmds")
    private HashMap<Integer, int[]> commands;

    /**
     * Leaves smartId at 0 and commands null.
     */
    public SmartCmdData() {
    }

    public SmartCmdData(int smartId) {
        this.smartId = smartId;
    }

    public SmartCmdData(int smartId, HashMap<Integer, int[]> commands) {
        this.smartId = smartId;
        this.commands = commands;
    }

    public int getSmartId() {
        return smartId;
    }

    public void setSmartId(int smartId) {
        this.smartId = smartId;
    }

    public HashMap<Integer, int[]> getCommands() {
        return commands;
    }

    public void setCommands(HashMap<Integer, int[]> commands) {
        this.commands = commands;
    }
}
