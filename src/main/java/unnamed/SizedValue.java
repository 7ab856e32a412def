/*
 * Item subtype whose getKind always reports kind 8.
 */
package unnamed;

final class SizedValue extends Item
{

	public SizedValue(int line)
	{
		super(line);
	}

	public final int getKind()
	{
		return 8;
	}
}
