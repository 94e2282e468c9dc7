/*
 * Holds one mutable enabled flag, set at construction and changeable later.
 */
package jalvelix;

public class EnabledState
{
	private boolean enabled;
	
	public EnabledState(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
}
