/*
 * Builds a binary hash tree over a byte array cut into fixed-size shards, and compares two such
 * trees. The shards are hashed into leaves in parallel on a shared cached thread pool. The leaves
 * are then paired level by level into a single root. Comparison walks both trees from the root and
 * collects the page indices under subtrees whose digests match, descending only where digests
 * differ. The tree can also be printed level by level or as an indented sketch.
 */
package merkletree;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MerkleTree implements Serializable {

	/**
	 * Number of hashing tasks the leaves are split across, one per available processor.
	 */
	private final static int EXECS = Runtime.getRuntime().availableProcessors();

	private static final long serialVersionUID = 7077452868881096887L;

	private TreeNode root = null;

	private int leafCount;

	private MerkleTree(TreeNode root) {
		super();

		this.root = root;
	}

	public final static ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * shardSize must be positive or the divisions throw. For example, 10 bytes with shardSize 4
	 * gives leafCount 3; the last shard asks for bytes 8 to 11, and copyOfRange pads the missing
	 * bytes with zeros.
	 */
	public static MerkleTree createTree(final MessageDigest md, final int shardSize, final byte[] data) {
		if (data == null) {
			// Null data yields a one-leaf tree hashed over an empty array, and leafCount stays 0.
			return new MerkleTree(new TreeNode(md, new byte[0]));
		}

		int leafCount;
		if (data.length % shardSize != 0) {
			leafCount = data.length / shardSize + 1;
		} else {
			leafCount = data.length / shardSize;
		}

		Future<Boolean>[] tasks = new Future[EXECS];

		// For example, 10 leaves on 4 processors gives 2 per task: tasks 0 to 2 fill leaves 0 to
		// 5, and the last task fills 6 to 9. With fewer leaves than tasks this is 0, and the last
		// task does all the work.
		final int shardsPerThread = leafCount / tasks.length;

		final TreeNode[] leafs = new TreeNode[leafCount];

		for (int i = 0; i < tasks.length - 1; i++) {
			final int start = i;

			tasks[i] = executorService.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					// Each task hashes with its own clone because a MessageDigest holds state
					// between calls. A failed clone surfaces as an ExecutionException.
					MessageDigest localMD = (MessageDigest) md.clone();
					int end = (start + 1) * shardsPerThread;
					for (int i = start * shardsPerThread; i < end; i++) {
						try {
							leafs[i] = new TreeNode(localMD,
									Arrays.copyOfRange(data, i * shardSize, (i + 1) * shardSize));
						} catch (Exception e) {
							System.out.println("data.length : " + data.length);
							System.out.println("shardSize : " + shardSize);
							System.out.println("leafCount : " + leafCount);
							System.out.println("shardsPerThread : " + shardsPerThread);
							System.out.println("start : " + start);
							System.out.println("end : " + end);
							System.out.println("i : " + i);
							System.out.println("i*shardSize : " + i * shardSize);
							throw e;
						}

					}

					return true;
				}
			});
		}

		// The last task also takes the shards left over by the integer division.
		tasks[tasks.length - 1] = executorService.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				MessageDigest localMD = (MessageDigest) md.clone();
				for (int i = (tasks.length - 1) * shardsPerThread; i < leafCount; i++) {
					leafs[i] = new TreeNode(localMD, Arrays.copyOfRange(data, i * shardSize, (i + 1) * shardSize));
				}

				return true;
			}
		});

		try {
			for (Future<Boolean> task : tasks) {
				// get blocks until the task finishes. The tasks write disjoint slots of leafs, and
				// waiting on every future makes those writes visible before the tree is built.
				while (!task.get()) {
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			// A failed task leaves its leaves missing, so no tree is built from them.
			throw new IllegalStateException(e.getCause());
		}

		// The private builder only sees nodes, so the shard count is recorded afterwards.
		MerkleTree ret = createTree(md, leafs);
		ret.setLeafCount(leafCount);
		return ret;
	}

	/**
	 * Each pass halves the node count, rounding up. For example, 5 nodes become 3, then 2, then 1.
	 * An empty array gives a tree with a null root.
	 */
	private static MerkleTree createTree(final MessageDigest md, final TreeNode[] nodes) {
		if (nodes.length == 0) {
			return new MerkleTree(null);
		}

		if (nodes.length == 1) {
			return new MerkleTree(nodes[0]);
		}

		TreeNode[] intNodes = new TreeNode[(nodes.length + 1) / 2];

		for (int i = 0; i < nodes.length; i += 2) {
			TreeNode left = nodes[i];
			TreeNode right = null;
			// On an odd count the last index is out of range, the exception is swallowed, and the
			// node is paired with a null right child.
			try {
				right = nodes[i + 1];
			} catch (Exception e) {
			}

			intNodes[i / 2] = new TreeNode(md, left, right);
		}

		return createTree(md, intNodes);
	}

	public int getHeight() {
		if (root == null)
			return 0;

		return root.height();
	}

	public byte[] getRootHash() {
		if (root == null)
			return new byte[0];

		return root.digest();
	}

	public List<TreeNode> getLeafs() {
		List<TreeNode> ret = new LinkedList<TreeNode>();
		getLeafs(ret, root);

		return ret;
	}

	private void getLeafs(List<TreeNode> leafs, TreeNode crt) {
		if (crt == null)
			return;

		if (crt.isLeaf()) {
			leafs.add(crt);
		} else {
			getLeafs(leafs, crt.leftTree());
			getLeafs(leafs, crt.rightTree());
		}
	}

	public int getLeafCount() {
		return leafCount;
	}

	public void setLeafCount(int leafCount) {
		this.leafCount = leafCount;
	}

	/**
	 * Page indices are slots from 0 to 2^height minus 1 under the root. The left child covers the
	 * lower half and the right child the upper half. Matching subtrees add their whole range;
	 * differing ones are searched recursively.
	 */
	public HashSet<Integer> getEqualPageIndexs(MerkleTree other) {
		HashSet<Integer> pages = new HashSet<Integer>();

		if (root == null || other == null || other.root == null)
			return pages;

		if (Arrays.equals(root.digest(), other.root.digest())) {
			for (int i = 0; i < (int) Math.pow(2, root.height()); i++) {
				pages.add(i);
			}
			return pages;
		}

		if (root.isLeaf() || other.root.isLeaf())
			return pages;

		if (Arrays.equals(root.left.digest(), other.root.left.digest())) {
			for (int i = 0; i < (int) Math.pow(2, root.height()) / 2; i++) {
				pages.add(i);
			}
		} else
			searchEquals(pages, root.left, other.root.left, 0);

		if (Arrays.equals(root.right.digest(), other.root.right.digest())) {
			for (int i = (int) Math.pow(2, root.height()) / 2; i < (int) Math.pow(2, root.height()); i++) {
				pages.add(i);
			}
		} else {
			searchEquals(pages, root.right, other.root.right, (int) Math.pow(2, root.height()) / 2);
		}

		return pages;
	}

	/**
	 * leftMostIdx is the first slot under one. Its left half starts there and its right half
	 * starts 2^height/2 later. For example, height 3 at 8 gives 8 to 11 and 12 to 15. A leaf adds
	 * only its own slot when the digests match.
	 */
	private void searchEquals(HashSet<Integer> pages, TreeNode one, TreeNode other, int leftMostIdx) {
		if (one.left != null && other.left != null) {
			if (Arrays.equals(one.left.digest(), other.left.digest())) {
				for (int i = leftMostIdx; i < (int) Math.pow(2, one.height()) / 2 + leftMostIdx; i++) {
					pages.add(i);
				}
			} else
				searchEquals(pages, one.left, other.left, leftMostIdx);
		}

		if (one.isLeaf() || other.isLeaf()) {
			if (Arrays.equals(one.digest(), other.digest())) {
				pages.add(leftMostIdx);
			}
			return;
		}

		if (one.right != null && other.right != null) {
			if (Arrays.equals(one.right.digest(), other.right.digest())) {
				for (int i = (int) Math.pow(2, one.height()) / 2 + leftMostIdx; i < (int) Math.pow(2, one.height())
						+ leftMostIdx; i++) {
					pages.add(i);
				}
			} else
				searchEquals(pages, one.right, other.right, (int) Math.pow(2, one.height()) / 2 + leftMostIdx);
		}
	}

	static String toHexString(final byte[] array) {
		final StringBuilder str = new StringBuilder();
		str.append("[");

		boolean isFirst = true;
		for (int idx = 0; idx < array.length; idx++) {
			final byte b = array[idx];

			if (isFirst) {
				isFirst = false;
			} else {
				str.append(",");
			}

			// The masks work on the byte promoted to int, so each nibble comes out in the range 0
			// to 15.
			final int hiVal = (b & 0xF0) >> 4;
			final int loVal = b & 0x0F;

			// Values 10 to 15 get 7 extra to jump from the digits to the capital letters. For
			// example, 11 becomes '0' + 18, which is 'B'.
			str.append((char) ('0' + (hiVal + (hiVal / 10) * 7)));
			str.append((char) ('0' + (loVal + (loVal / 10) * 7)));
		}
		str.append("]");

		return str.toString();
	}

	/**
	 * Breadth-first walk grouped by depth. Iterating over a snapshot keeps the children queued in
	 * this pass for the next level. Each poll removes the head, which is the node just handled.
	 */
	private List<List<TreeNode>> traverseLevels(TreeNode root) {
		if (root == null) {
			return Collections.emptyList();
		}

		List<List<TreeNode>> levels = new LinkedList<List<TreeNode>>();

		Queue<TreeNode> nodes = new LinkedList<TreeNode>();

		nodes.add(root);
		while (!nodes.isEmpty()) {
			final List<TreeNode> level = new ArrayList<TreeNode>(nodes.size());
			levels.add(level);

			for (TreeNode node : new ArrayList<TreeNode>(nodes)) {
				level.add(node);

				// Add the children of this TreeNode.
				if (node.left != null) {
					nodes.add(node.left);
				}
				if (node.right != null) {
					nodes.add(node.right);
				}

				// Remove this node.
				nodes.poll();
			}
		}

		return levels;
	}

	@Override
	public String toString() {
		String ret = "\n";

		final List<List<TreeNode>> levels = traverseLevels(root);

		for (List<TreeNode> level : levels) {
			for (TreeNode node : level) {
				ret += node.height() + " : " + node.toString() + " ";
			}
			ret += "\n";
		}

		return ret;
	}

	private void prettyPrint(final TreeNode node, final int indent) {
		for (int idx = 0; idx < indent; idx++) {
			System.out.print(" ");
		}
		System.out.println(node);

		if (node.left != null) {
			// Halving the indent shifts left children toward the margin and right children further
			// out, starting from half of 2^height.
			prettyPrint(node.left, indent - (indent / 2));
		}
		if (node.right != null) {
			prettyPrint(node.right, indent + (indent / 2));
		}
	}

	public void prettyPrint() {
		if (root == null)
			return;

		prettyPrint(root, (int) Math.pow(2, root.height()) / 2);
	}
}
