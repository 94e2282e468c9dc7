/*
 * Payload command fixed to kind CfgSetHubAddr; its address and payload come from the inherited
 * setters.
 */
package jalvelix;

public class SetHubAddressCommand extends PayloadConfigCommand
{
	public SetHubAddressCommand()
	{
		super(ConfigCommandType.CfgSetHubAddr);
	}
}
