package jalvelix;

public class SubscribeCommand extends MeshCommand
{
	private int address;
	
	public SubscribeCommand()
	{
		super(ConfigCommandType.CfgSubcribe);
	}
	
	public SubscribeCommand withAddress3(int value)
	{
		address = value;
		return this;
	}
	
	public int getAddress3() {
		return address;
	}
	public void setAddress3(int value) {
		this.address = value;
	}
}
