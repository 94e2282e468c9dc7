package jalvelix;

public class NwkTtlCommand extends MeshCommand
{
	private int ttl2;
	
	public NwkTtlCommand()
	{
		super(ConfigCommandType.CfgNwkTTl);
	}
	
	public NwkTtlCommand withTtl2(int value)
	{
		ttl2 = value;
		return this;
	}
	
	public int getTtl2() {
		return ttl2;
	}
	public void setTtl2(int value) {
		this.ttl2 = value;
	}
}
