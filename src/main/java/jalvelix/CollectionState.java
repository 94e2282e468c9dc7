/*
 * Pairs the inherited enabled flag with a collection of integers, which is stored and returned as
 * given, not copied.
 */
package jalvelix;

import java.util.Collection;

public class CollectionState extends EnabledState
{
	private Collection<Integer> values;
	
	public CollectionState(boolean enabled, Collection<Integer> values)
	{
		super(enabled);
		this.values = values;
	}
	
	public Collection<Integer> getValues() {
		return values;
	}
	public void setValues(Collection<Integer> values) {
		this.values = values;
	}
}
