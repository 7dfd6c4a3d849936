import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

import merkletree.MerkleTree;

/**
 * Compares two files page by page. After the build:
 * java -cp target/classes example/CompareFiles.java FILE_A FILE_B SHARD_SIZE
 */
public class CompareFiles {

	public static void main(String[] args) throws Exception {
		final MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Shard size in bytes. Both files are cut with the same one, so page i covers the same
		// byte range in each.
		final int shardSize = Integer.parseInt(args[2]);

		try {
			// Each file is read whole into memory. Both trees share one digest instance and are
			// built one after the other.
			MerkleTree one = MerkleTree.createTree(md, shardSize, Files.readAllBytes(Paths.get(args[0])));
			MerkleTree other = MerkleTree.createTree(md, shardSize, Files.readAllBytes(Paths.get(args[1])));

			for (MerkleTree tree : new MerkleTree[] { one, other }) {
				System.out.println("root " + HexFormat.of().formatHex(tree.getRootHash()) + ", height "
						+ tree.getHeight() + ", leaves " + tree.getLeafCount());
			}
			System.out.println(one);
			one.prettyPrint();
			System.out.println("equal pages: " + one.getEqualPageIndexs(other));
		} finally {
			// The hashing threads would otherwise keep the JVM alive for a minute.
			MerkleTree.executorService.shutdown();
		}
	}
}
