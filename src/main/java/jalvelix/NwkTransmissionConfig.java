/*
 * Command of kind CfgNwkTransmittion carrying a transmit count and interval. Each with-method sets
 * one field and returns the same object, so calls chain. Both values stay 0 until set, and neither
 * is range-checked.
 */
package jalvelix;

public class NwkTransmissionConfig extends MeshCommand
{
	private int transmitCount;
	private int transmitInterval;
			
	public NwkTransmissionConfig()
	{
		super(ConfigCommandType.CfgNwkTransmittion);
	}
	
	public NwkTransmissionConfig withTransmitCount(int value)
	{
		transmitCount = value;
		return this;
	}
	
	public NwkTransmissionConfig withTransmitInterval(int value)
	{
		transmitInterval = value;
		return this;
	}
	
	public int getTransmitCount() {
		return transmitCount;
	}
	public void setTransmitCount(int transmitCount) {
		this.transmitCount = transmitCount;
	}
	public int getTransmitInterval() {
		return transmitInterval;
	}
	public void setTransmitInterval(int transmitInterval) {
		this.transmitInterval = transmitInterval;
	}	

}
