/*
 * Tests the Zip, Unzip, Pgp and Preview tasks by running short jobs through JobTest.run on files
 * in the per-test temporary folder, then reading the results back from disk. Most jobs end with
 * listTo, so the urls the task under test hands on land in a file that lines() reads; a list that
 * was never written reads as empty. The Pgp test builds its key rings in memory and writes them to
 * disk before any job runs, so the key files exist when the tasks read key_path.
 */
package tasks;

import static org.junit.jupiter.api.Assertions.*;

import crushftp.server.ServerStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.S2K;
import org.bouncycastle.bcpg.SecretKeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.Test;

class ArchiveTasksTest extends JobTest {

	/**
	 * Entry names come back sorted, so assertions compare against a fixed order whatever order the
	 * archive stored them in.
	 */
	static List<String> entries(File zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			return Collections.list(z.entries()).stream().map(ZipEntry::getName).sorted().toList();
		}
	}

	@Test
	void zipCutsEntryNamesAtTheCommonFolder() throws Exception {
		// Both files sit in sibling folders under in/, which is the deepest folder they share; the
		// internal zip is expected to strip that prefix, giving a/one.txt and b/two.txt.
		Vector items = items(file("in/a/one.txt", "1"), file("in/b/two.txt", "2"));
		File zip = new File(dir, "all.zip");
		run(items, task("type", "Zip", "internal_zip", "true", "filePath", zip.getPath()));
		assertEquals(List.of("a/one.txt", "b/two.txt"), entries(zip));

		File ext = new File(dir, "ext.zip");
		// The external zip keeps a longer path, so only the suffix of the first sorted entry is
		// checked; the same ext.zip is the target again in the failing run below.
		run(items, task("type", "Zip", "external_zip", "true", "filePath", ext.getPath()));
		assertTrue(entries(ext).get(0).endsWith("in/a/one.txt"));
		// A source file that does not exist must turn the whole job's status to error rather than
		// being passed over.
		assertEquals("error", run(items(new File(dir, "in/missing.txt")), task("type", "Zip", "external_zip", "true", "filePath", ext.getPath())).getProperty("status"));

		File list = new File(dir, "list");
		// The sourceFilter matches only a/one.txt, yet the list written after the Zip is expected
		// to hold two urls; only the count is checked.
		run(items, task("type", "Zip", "internal_zip", "true", "sourceFilter", "*/a/*", "filePath", zip.getPath()), listTo(list));
		assertEquals(2, lines(list).size());
	}

	/**
	 * A fixed archive with one top-level entry and one nested under d/, so each unzip case can
	 * tell flat extraction from nested extraction.
	 */
	File zipOf(String name) throws Exception {
		File zip = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("f.txt"));
			out.write("f".getBytes());
			out.putNextEntry(new ZipEntry("d/g.txt"));
			out.write("g".getBytes());
		}
		return zip;
	}

	/**
	 * Starts from an internal Unzip that extracts beside the zip; pairs from kv replace these
	 * defaults, because putAll overwrites keys that are already present.
	 */
	Properties unzip(String... kv) {
		Properties p = task("type", "Unzip", "internal_zip", "true", "unzip_in_folder", "false");
		p.putAll(task(kv));
		return p;
	}

	@Test
	void unzipIntoDestPathBesideTheZipOrInAFolder() throws Exception {
		File zip = zipOf("a.zip");
		File list = new File(dir, "list");
		// The list expects the extracted files in archive order and then the zip itself, so Unzip
		// hands on the original item after its output.
		run(items(zip), unzip("destPath", "file://" + dir.getPath() + "/out/"), listTo(list));
		assertEquals("g", Files.readString(new File(dir, "out/d/g.txt").toPath()));
		assertEquals(List.of("file://" + dir.getPath() + "/out/f.txt", "file://" + dir.getPath() + "/out/d/g.txt", "file://" + zip.getPath()), lines(list));

		// With no destPath the entries land next to the zip, so f.txt appears directly in dir.
		run(items(zip), unzip());
		assertEquals("f", Files.readString(new File(dir, "f.txt").toPath()));

		// Deleted so that the next listTo starts from no file and lines() reads only this run's
		// output.
		list.delete();
		// unzip_in_folder puts the entries under a folder named after the zip without its
		// extension, a/ for a.zip, and delete_zip removes the archive afterwards.
		run(items(zip), unzip("unzip_in_folder", "true", "delete_zip", "true"), listTo(list));
		assertEquals("g", Files.readString(new File(dir, "a/d/g.txt").toPath()));
		assertEquals(dir.getPath() + "/a/f.txt", lines(list).get(0));
		assertFalse(zip.exists());
	}

	@Test
	void pgpEncryptsAndDecryptsBackToTheOriginal() throws Exception {
		// An RSA key as gpg makes it: a primary key that signs, a subkey that encrypts.
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		// One 2048-bit generator makes both the primary pair and the encryption subkey pair.
		rsa.initialize(2048);
		PGPSignatureSubpacketGenerator signs = new PGPSignatureSubpacketGenerator(), encrypts = new PGPSignatureSubpacketGenerator();
		// The primary may sign and certify and the subkey may only encrypt, so the encrypt task
		// has to choose the subkey.
		signs.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
		encrypts.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		// A single SHA-1 calculator serves both the key ring checksums and the passphrase
		// protection of the secret keys.
		PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// The secret keys are protected with AES-256 under the passphrase secret, which the
		// decrypt run later passes as key_password.
		PGPKeyRingGenerator keys = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date()),
				"test", sha1, signs.generate(), null, new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build("secret".toCharArray()));
		keys.addSubKey(new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date()), encrypts.generate(), null);
		// Only the secret subkeys, as gpg --export-secret-subkeys gives them: the primary's secret is a stub.
		PGPPublicKey primary = keys.generatePublicKeyRing().getPublicKey();
		// insertSecretKey swaps in a packet with a NULL cipher and a no-private-key dummy S2K
		// under the same public key, so decryption has to find and unlock the subkey on its own.
		PGPSecretKeyRing subkeys = PGPSecretKeyRing.insertSecretKey(keys.generateSecretKeyRing(), new PGPSecretKey(
				new SecretKeyPacket(primary.getPublicKeyPacket(), SymmetricKeyAlgorithmTags.NULL, S2K.gnuDummyS2K(S2K.GNUDummyParams.noPrivateKey()), null, null), primary));
		File pub = new File(dir, "pub.key"), sec = new File(dir, "sec.key");
		// The public ring holds both public keys; this is the file the encrypt task reads through
		// key_path.
		Files.write(pub.toPath(), keys.generatePublicKeyRing().getEncoded());
		Files.write(sec.toPath(), subkeys.getEncoded());

		File a = file("in/a.txt", "plain text");
		File list = new File(dir, "list");
		Properties encrypt = task("type", "Pgp", "encryption_method", "encrypt", "key_path", pub.getPath());
		// Encryption replaces the source: the plain file is gone, and the first listed url is the
		// .pgp file beside it.
		run(items(a), encrypt, listTo(list));
		assertFalse(a.exists());
		File encrypted = new File(lines(list).get(0).substring("file://".length()));
		assertEquals(a.getPath() + ".pgp", encrypted.getPath());
		// Read as ISO-8859-1 so that any byte decodes, then checked not to contain the plaintext.
		assertFalse(Files.readString(encrypted.toPath(), StandardCharsets.ISO_8859_1).contains("plain text"));

		// Decrypting writes a.txt back and leaves nothing else in in/, so the .pgp file is removed
		// as well.
		run(items(encrypted), task("type", "Pgp", "encryption_method", "decrypt", "key_path", sec.getPath(), "key_password", "secret"));
		assertEquals("plain text", Files.readString(a.toPath()));
		assertEquals(List.of("a.txt"), List.of(new File(dir, "in").list()));

		// A file that fails to encrypt or decrypt fails the job.
		assertEquals("error", run(items(a), task("type", "Pgp", "encryption_method", "encrypt", "key_path", dir.getPath() + "/missing.key")).getProperty("status"));
		// a still exists after the failed encrypt above, so this run recreates encrypted for the
		// wrong-password check.
		run(items(a), encrypt);
		// The wrong passphrase cannot unlock the subkey, and the job is expected to end in error.
		assertEquals("error", run(items(encrypted), task("type", "Pgp", "encryption_method", "decrypt", "key_path", sec.getPath(), "key_password", "wrong")).getProperty("status"));
	}

	@Test
	void previewIsMadeForImagesOnly() throws Exception {
		File png = new File(dir, "in/p.png");
		png.getParentFile().mkdirs();
		// A 400 by 200 blank image; the preview is expected to come out 120 pixels wide.
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		File txt = file("in/t.txt", "text");
		// server_settings is shared static state, so this previews_path stays set for later tests
		// in the same JVM.
		ServerStatus.server_settings.put("previews_path", dir.getPath() + "/previews/");
		run(items(png, txt), task("type", "Preview"));
		// The preview lives at previews_path plus the source file's full path plus .png, so p.png
		// becomes p.png.png in a mirrored tree.
		BufferedImage preview = ImageIO.read(new File(dir, "previews/" + png.getPath() + ".png"));
		assertEquals(120, preview.getWidth());
		assertFalse(new File(dir, "previews/" + txt.getPath() + ".png").exists());
	}
}
