package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;

/**
 * A node of a MerkleTree. A leaf holds the digest of one shard; a parent holds the digest of its
 * left child's digest followed by its right child's, or of the left one's alone when it has no
 * right child. Only the digest bytes are kept, never the MessageDigest.
 */
public class TreeNode implements Serializable {

	private static final long serialVersionUID = -4470938521716519802L;

	final TreeNode left;

	final TreeNode right;

	private final byte[] digest;

	TreeNode(final MessageDigest md, final byte[] data) {
		this.left = null;
		this.right = null;
		this.digest = md.digest(data);
	}

	TreeNode(final MessageDigest md, final TreeNode left, final TreeNode right) {
		this.left = left;
		this.right = right;

		// A node with no right child is still rehashed, so its digest differs from its left
		// child's.
		md.update(left.digest);
		if (right != null) {
			md.update(right.digest);
		}
		// digest() also resets md, leaving it ready for the next node.
		this.digest = md.digest();
	}

	public TreeNode leftTree() {
		return left;
	}

	public TreeNode rightTree() {
		return right;
	}

	public boolean isLeaf() {
		// A parent always has a left child, since the constructor reads left.digest.
		return left == null && right == null;
	}

	public byte[] digest() {
		// Returns the node's own array, so a caller that writes to it changes this node's digest.
		return digest;
	}

	/**
	 * 0 for a leaf, one more than its children for a parent, so a node of height h spans 2^h
	 * pages. The left child is always the taller one, as the tree fills from the left.
	 */
	public int height() {
		if (isLeaf())
			return 0;

		return left.height() + 1;
	}

	@Override
	public String toString() {
		return MerkleTree.toHexString(digest);
	}
}
