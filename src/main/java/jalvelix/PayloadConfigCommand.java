/*
 * Abstract base for configuration commands that carry an address, a sub-address and a raw payload,
 * with subclasses fixing only the command kind. The with-methods return this for chaining. The
 * payload array is kept by reference, so later changes to it show through.
 */
package jalvelix;

public abstract class PayloadConfigCommand extends MeshCommand
{
	private int address;
	private int subAddress;
	private byte[] payload;
	
	public PayloadConfigCommand(ConfigCommandType type)
	{
		super(type);
	}
	
	public PayloadConfigCommand withConfigAddress(int value)
	{
		address = value;
		return this;
	}
	
	public PayloadConfigCommand withSubAddress(int value)
	{
		subAddress = value;
		return this;
	}
	
	public PayloadConfigCommand withPayload(byte[] bytes)
	{
		payload = bytes;
		return this;
	}
	
	public int getConfigAddress() {
		return address;
	}
	public void setConfigAddress(int value) {
		this.address = value;
	}
	public int getSubAddress() {
		return subAddress;
	}
	public void setSubAddress(int value) {
		this.subAddress = value;
	}
	public byte[] getPayload() {
		return payload;
	}
	public void setPayload(byte[] value) {
		this.payload = value;
	}
}
