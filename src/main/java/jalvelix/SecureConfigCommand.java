/*
 * Payload config command whose only setup is setting its type to CfgCfmSercure in the constructor.
 */
package jalvelix;

public class SecureConfigCommand extends PayloadConfigCommand {
    public SecureConfigCommand() {
        super(ConfigCommandType.CfgCfmSercure);
    }

}
