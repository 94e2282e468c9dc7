/*
 * CfgUnsubcribe command carrying one group address, 0 by default. withGroupAddress returns the
 * same instance, so construction and setting chain in one expression.
 */
package jalvelix;

public class UnsubscribeCommand extends MeshCommand
{
	private int groupAddress;
	
	public UnsubscribeCommand()
	{
		super(ConfigCommandType.CfgUnsubcribe);
	}
	
	public UnsubscribeCommand withGroupAddress(int value)
	{
		this.groupAddress = value;
		return this;
	}
	
	public int getGroupAddress() {
		return groupAddress;
	}
	public void setGroupAddress(int groupAddress) {
		this.groupAddress = groupAddress;
	}
}
