/*
 * Builds a tree of nodes in which each node points to its parent and stores its own position in
 * the parent's children vector. addChild and removeChild keep that index equal to the node's
 * position. The factories set isDir and path, and the bookmark-named factories reuse them with
 * swapped roles. write records a single node; writeChildren writes only the direct children, in
 * order.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class TreeNode {
  public boolean isDir;
  public String name;
  public String path;
  public TreeNode parent;
  public long size;
  /**
   * Position in the parent's vector; it is a short, so a position above 32767 wraps to a negative
   * value.
   */
  public short index;

  /**
   * Stays null until the first addChild; childCount treats null as zero children.
   */
  Vector children;

  private TreeNode(String name, TreeNode parent, long size, boolean isDir, String path) {
    this.name = name;
    this.parent = parent;
    this.size = size;
    this.isDir = isDir;
    this.path = path;
  }

  public static TreeNode newFile(String name, TreeNode parent, long size) {
    return new TreeNode(name, parent, size, false, "");
  }

  public static TreeNode newDirectory(String name, String absolutePath, TreeNode parent, long size) {
    return new TreeNode(name, parent, size, true, absolutePath);
  }

  /**
   * The bookmark tree's names for the two factories: there a folder is a node with isDir false
   * and no path, a bookmark one with isDir true and its address as path; size holds the time.
   */
  public static TreeNode createFolder(String name, TreeNode parent, long time) {
    return newFile(name, parent, time);
  }

  public static TreeNode createBookmark(String name, String url, TreeNode parent, long time) {
    return newDirectory(name, url, parent, time);
  }

  /** createFolder and createBookmark under the name BookmarkOperateForm uses. */
  public static TreeNode create(String name, TreeNode parent, long time) {
    return createFolder(name, parent, time);
  }

  public static TreeNode create(String name, String url, TreeNode parent, long time) {
    return createBookmark(name, url, parent, time);
  }

  public final int childCount() {
    return (children == null) ? 0 : children.size();
  }

  public final void addChild(TreeNode node) {
    if (children == null) {
      children = new Vector();
    }
    // The index is taken before appending, e.g. a parent with 2 children gives the new node index
    // 2.
    node.index = (short) children.size();
    children.addElement(node);
  }

  public final void removeChild(TreeNode node) {
    children.removeElement(node);
    // Removal shifts the later children down by one, so decrementing from the removed node's index
    // fixes them: removing b from [a, b, c] leaves c at index 1.
    int startIndex = node.index;
    for (int i = startIndex, len = childCount(); i < len; i++) {
      getChild(i).index -= 1;
    }
  }
  
  public final TreeNode getChild(int index) {
    TreeNode child = null;
    if (index >= 0 && index < childCount()) {
      child = (TreeNode) children.elementAt(index);
    }
    return child;
  }
  
  /**
   * Checks direct children only and stops at the first match.
   */
  public final boolean findDescendant(String name, boolean isDir) {
    boolean found = false;
    int count = childCount();
    TreeNode child = null;
    for (int i = 0; i < count; i++) {
      child = getChild(i);
      if (child.matches(name, isDir)) {
        found = true;
        break;
      }
    }
    return found;
  }
  
  public final boolean matches(String name, boolean isDir) {
    // Both fields must match, so a file and a directory with the same name are different.
    return (this.isDir == isDir && this.name.equals(name));
  }
  
  public final void write(DataOutputStream out) throws IOException {
    // Writes parent name, isDir, name, path and size, in that order; a reader must use the same
    // order.
    out.writeUTF(parent.name);
    out.writeBoolean(isDir);
    out.writeUTF(name);
    out.writeUTF(path);
    out.writeLong(size);
  }
  
  public final void writeChildren(DataOutputStream out) throws IOException {
    TreeNode child = null;
    for (int i = 0, count = childCount(); i < count; i++) {
      child = getChild(i);
      child.write(out);
    }
  }
}
