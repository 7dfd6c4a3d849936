package merkletree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class MerkleTreeTest {

	private static final int SHARD = 4;

	private static byte[] data(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// 31 is odd, so bytes differ throughout each 256-byte run and neighbouring shards hash
			// differently.
			data[i] = (byte) (i * 31 + 7);
		}
		return data;
	}

	private static HashSet<Integer> range(int from, int to) {
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = from; i < to; i++) {
			set.add(i);
		}
		return set;
	}

	private static MessageDigest sha256() throws Exception {
		return MessageDigest.getInstance("SHA-256");
	}

	@Test
	public void createTreeHashesEveryShardAcrossTheTasks() throws Exception {
		// More leaves than processors, and a count the tasks don't divide evenly.
		int leafCount = Runtime.getRuntime().availableProcessors() * 3 + 1;
		// The last shard gets 3 of its 4 bytes, giving leafCount shards in all.
		byte[] data = data((leafCount - 1) * SHARD + 3);
		MessageDigest md = sha256();

		MerkleTree tree = MerkleTree.createTree(md, SHARD, data);

		List<byte[]> level = new ArrayList<byte[]>();
		for (int i = 0; i < leafCount; i++) {
			// The last shard is padded with zeros.
			level.add(md.digest(Arrays.copyOfRange(data, i * SHARD, (i + 1) * SHARD)));
		}
		List<TreeNode> leafs = tree.getLeafs();
		assertEquals(leafCount, leafs.size());
		for (int i = 0; i < leafCount; i++) {
			assertArrayEquals("leaf " + i, level.get(i), leafs.get(i).digest());
		}

		int height = 0;
		// Neighbours are paired left to right, and an odd last digest is hashed alone. 13 leaves
		// give levels of 7, 4, 2 and 1, so height 4.
		while (level.size() > 1) {
			List<byte[]> up = new ArrayList<byte[]>();
			for (int i = 0; i < level.size(); i += 2) {
				md.update(level.get(i));
				if (i + 1 < level.size()) {
					md.update(level.get(i + 1));
				}
				up.add(md.digest());
			}
			level = up;
			height++;
		}
		assertArrayEquals(level.get(0), tree.getRootHash());
		assertEquals(height, tree.getHeight());
		assertEquals(leafCount, tree.getLeafCount());

		// A digest that can't be cloned fails the hashing tasks, and no tree is built.
		MessageDigest uncloneable = new MessageDigest("uncloneable") {
			@Override
			protected void engineUpdate(byte input) {
			}

			@Override
			protected void engineUpdate(byte[] input, int offset, int len) {
			}

			@Override
			protected byte[] engineDigest() {
				return new byte[1];
			}

			@Override
			protected void engineReset() {
			}
		};
		try {
			MerkleTree.createTree(uncloneable, SHARD, data);
			fail();
		} catch (IllegalStateException e) {
			// MessageDigest.clone throws CloneNotSupportedException because this subclass isn't
			// Cloneable. The test expects it wrapped as the cause.
			assertTrue(e.getCause() instanceof CloneNotSupportedException);
		}
	}

	@Test
	public void nullDataGivesOneLeafOverZeroBytes() throws Exception {
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, null);

		assertArrayEquals(sha256().digest(new byte[0]), tree.getRootHash());
		assertEquals(0, tree.getHeight());
		// Null data reports no leaves yet still holds one leaf node, the digest of zero bytes.
		assertEquals(0, tree.getLeafCount());
		assertEquals(1, tree.getLeafs().size());

		// Zero-length data gives an empty tree, with no root to hash or print.
		MerkleTree empty = MerkleTree.createTree(sha256(), SHARD, new byte[0]);
		assertArrayEquals(new byte[0], empty.getRootHash());
		empty.prettyPrint();
	}

	@Test
	public void equalPageIndexsFindsTheUnchangedPages() throws Exception {
		byte[] data = data(8 * SHARD);
		MerkleTree one = MerkleTree.createTree(sha256(), SHARD, data);
		// Flips one bit in the first byte of page 5, so only that page differs.
		data[5 * SHARD] ^= 1;
		MerkleTree other = MerkleTree.createTree(sha256(), SHARD, data);

		HashSet<Integer> expected = range(0, 8);
		expected.remove(5);
		assertEquals(expected, one.getEqualPageIndexs(other));

		// Identical trees count every page the height spans, 3 leaves giving 0..3.
		MerkleTree three = MerkleTree.createTree(sha256(), SHARD, data(3 * SHARD));
		assertEquals(range(0, 4), three.getEqualPageIndexs(MerkleTree.createTree(sha256(), SHARD, data(3 * SHARD))));

		// A null tree and an empty tree share no page with this one.
		assertTrue(one.getEqualPageIndexs(null).isEmpty());
		assertTrue(one.getEqualPageIndexs(MerkleTree.createTree(sha256(), SHARD, new byte[0])).isEmpty());
	}

	@Test
	public void toStringAndPrettyPrintStartAtTheRoot() throws Exception {
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, data(5 * SHARD));
		String root = MerkleTree.toHexString(tree.getRootHash());

		String[] lines = tree.toString().trim().split("\n");
		assertEquals(tree.getHeight() + 1, lines.length);
		// One line per level, root first, as the height, " : ", then the hex digest.
		assertTrue(lines[0], lines[0].startsWith(tree.getHeight() + " : " + root));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Restored in finally so a failed print can't leave later output going into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			tree.prettyPrint();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().trim().startsWith(root));
	}

	@Test
	public void treeComesBackWholeFromSerialization() throws Exception {
		// 25 bytes give 7 leaves and height 3, so an identical copy matches pages 0 to 7.
		MerkleTree tree = MerkleTree.createTree(sha256(), SHARD, data(6 * SHARD + 1));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(tree);
		out.close();
		MerkleTree copy = (MerkleTree) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
				.readObject();

		assertArrayEquals(tree.getRootHash(), copy.getRootHash());
		assertEquals(tree.getLeafCount(), copy.getLeafCount());
		assertEquals(range(0, 8), tree.getEqualPageIndexs(copy));
	}
}
