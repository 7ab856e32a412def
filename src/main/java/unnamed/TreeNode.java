/*
 * Node record with a label, parent link, count, index and flags; toString returns the label.
 */
package unnamed;

public final class TreeNode 
{
	public int count = 0;
	public int index = 0;
	public TreeNode parent = null;
	public String label;
	public int flags = 0;

	public final String toString()
	{
		return this.label;
	}
}
