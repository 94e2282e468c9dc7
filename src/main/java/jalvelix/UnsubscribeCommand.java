package jalvelix;

public class UnsubscribeCommand extends MeshCommand
{
	private int address;
	
	public UnsubscribeCommand()
	{
		super(ConfigCommandType.CfgUnsubcribe);
	}
	
	public UnsubscribeCommand withAddress4(int value)
	{
		this.address = value;
		return this;
	}
	
	public int getAddress4() {
		return address;
	}
	public void setAddress4(int address) {
		this.address = address;
	}
}
