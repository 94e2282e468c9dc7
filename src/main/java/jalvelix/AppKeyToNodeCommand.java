/*
 * Mesh command whose only setup is setting its type to CfgAppKeyToNode in the constructor.
 */
package jalvelix;

public class AppKeyToNodeCommand extends MeshCommand {

    public AppKeyToNodeCommand() {
        super(ConfigCommandType.CfgAppKeyToNode);
    }

}
