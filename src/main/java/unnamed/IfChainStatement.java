/*
 * Item of kind 35 with subject, clauses and else-branch fields, each null until assigned.
 */
package unnamed;

final class IfChainStatement extends Item
{
	BaseLayer subject = null;
	ElseIfList clauses = null;

	ElseClause elseBranch = null;

	public IfChainStatement(int line)
	{
		super(line);
	}

	public final int getKind()
	{
		return 35;
	}
}
