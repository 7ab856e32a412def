package unnamed;

final class SizedValue extends Item
{

	public SizedValue(int size)
	{
		super(size);
	}

	public final int getKind()
	{
		return 8;
	}
}
