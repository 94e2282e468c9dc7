/*
 * Mesh command whose only setup is setting its type to CfgAppKeyToModel in the constructor.
 */
package jalvelix;

public class AppKeyToModelCommand extends MeshCommand {
    public AppKeyToModelCommand() {
        super(ConfigCommandType.CfgAppKeyToModel);
    }

}
