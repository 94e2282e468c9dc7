/*
 * CfgSubcribe command carrying one group address, 0 until set. withGroupAddress returns this so it
 * chains after construction.
 */
package jalvelix;

public class SubscribeCommand extends MeshCommand
{
	private int groupAddress;
	
	public SubscribeCommand()
	{
		super(ConfigCommandType.CfgSubcribe);
	}
	
	public SubscribeCommand withGroupAddress(int value)
	{
		groupAddress = value;
		return this;
	}
	
	public int getGroupAddress() {
		return groupAddress;
	}
	public void setGroupAddress(int value) {
		this.groupAddress = value;
	}
}
