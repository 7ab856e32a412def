/*
 * Holds a tree node's parent link, namespace and a title passed through TextEscaper.latin1Decode.
 */
package unnamed;

public final class TreeNode2 {
   public TreeNode2 parent;
   public Namespace namespace;
   public String title;
   public TreeNode2(TreeNode2 parent, Namespace namespace, String title) {
      this.parent = parent;
      this.namespace = namespace;
      this.title = TextEscaper.latin1Decode(title);
   }
}
