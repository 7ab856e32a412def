package unnamed;

final class IfChainStatement extends Item
{
	BaseLayer attributes = null;
	ElseIfList content = null;

	ElseClause children = null;

	public IfChainStatement(int type)
	{
		super(type);
	}

	public final int getType()
	{
		return 35;
	}
}
