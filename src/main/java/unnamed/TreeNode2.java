package unnamed;

public final class TreeNode2 {
   public TreeNode2 parent;
   public Namespace kind;
   public String title;
   public TreeNode2(TreeNode2 parent, Namespace kind, String title) {
      this.parent = parent;
      this.kind = kind;
      this.title = TextEscaper.latin1Decode(title);
   }
}
