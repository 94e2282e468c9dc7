/*
 * CfgNwkTTl command carrying one default TTL, 0 until set. withDefaultTtl returns this for
 * chaining.
 */
package jalvelix;

public class NwkTtlCommand extends MeshCommand
{
	private int defaultTtl;
	
	public NwkTtlCommand()
	{
		super(ConfigCommandType.CfgNwkTTl);
	}
	
	public NwkTtlCommand withDefaultTtl(int value)
	{
		defaultTtl = value;
		return this;
	}
	
	public int getDefaultTtl() {
		return defaultTtl;
	}
	public void setDefaultTtl(int value) {
		this.defaultTtl = value;
	}
}
