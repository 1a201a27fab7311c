/*
 * Stand-in for the commercial OpenPGP library that PgpTask names, which no registry serves: the
 * two calls the task makes, handed on to BouncyCastle's OpenPGP. Keys are armored or binary key
 * rings as gpg exports them. Both calls close the streams they are handed.
 */
package com.didisoft.pgp;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class PGPLib {

	static {
		// OpenPGP's ciphers come from BouncyCastle's provider.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** Encrypts in to the first key of the public key ring that may encrypt, storing fileName. */
	public void encryptStream(InputStream in, String fileName, InputStream publicKeyIn, OutputStream out, boolean armor, boolean integrityCheck) throws Exception {
		PGPPublicKey key = null;
		PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(publicKeyIn), new JcaKeyFingerprintCalculator());
		for (Iterator<PGPPublicKeyRing> r = rings.getKeyRings(); key == null && r.hasNext();)
			for (Iterator<PGPPublicKey> k = r.next().getPublicKeys(); key == null && k.hasNext();) {
				PGPPublicKey candidate = k.next();
				if (encrypts(candidate))
					key = candidate;
			}
		if (key == null)
			throw new PGPException("No encryption key found in the public key.");
		OutputStream target = armor ? new ArmoredOutputStream(out) : out;
		PGPEncryptedDataGenerator enc = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(integrityCheck).setSecureRandom(new SecureRandom()));
		enc.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key));
		OutputStream encOut = enc.open(target, new byte[65536]);
		PGPCompressedDataGenerator comp = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
		OutputStream litOut = new PGPLiteralDataGenerator().open(comp.open(encOut), PGPLiteralData.BINARY, fileName, new Date(), new byte[65536]);
		in.transferTo(litOut);
		litOut.close();
		comp.close();
		encOut.close();
		target.close();
		in.close();
		out.close();
	}

	/**
	 * As gpg reads a key: its algorithm must encrypt, and where its signatures give key flags, one
	 * of them must allow encryption (a [SC] primary key doesn't, its [E] subkey does).
	 */
	static boolean encrypts(PGPPublicKey key) {
		if (!key.isEncryptionKey())
			return false;
		boolean flagged = false;
		for (Iterator<PGPSignature> s = key.getSignatures(); s.hasNext();) {
			PGPSignatureSubpacketVector hashed = s.next().getHashedSubPackets();
			if (hashed != null && hashed.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
				if ((hashed.getKeyFlags() & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0)
					return true;
				flagged = true;
			}
		}
		return !flagged;
	}

	/** Decrypts in with the matching secret key and returns the file name stored in the message. */
	public String decryptStream(InputStream in, InputStream secretKeyIn, String password, OutputStream out) throws Exception {
		try {
			JcaPGPObjectFactory factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(in));
			Object o = factory.nextObject();
			PGPEncryptedDataList list = o instanceof PGPEncryptedDataList ? (PGPEncryptedDataList) o : (PGPEncryptedDataList) factory.nextObject();
			PGPSecretKeyRingCollection keys = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secretKeyIn), new JcaKeyFingerprintCalculator());
			for (Iterator it = list.getEncryptedDataObjects(); it.hasNext();) {
				PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) it.next();
				PGPSecretKey secret = keys.getSecretKey(data.getKeyID());
				if (secret == null)
					continue;
				PGPPrivateKey key = secret.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().build(password.toCharArray()));
				Object message = new JcaPGPObjectFactory(data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(key))).nextObject();
				if (message instanceof PGPCompressedData)
					message = new JcaPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
				PGPLiteralData literal = (PGPLiteralData) message;
				literal.getInputStream().transferTo(out);
				if (data.isIntegrityProtected() && !data.verify())
					throw new PGPException("The message failed its integrity check.");
				return literal.getFileName();
			}
			throw new PGPException("No secret key found for the message.");
		} finally {
			in.close();
			secretKeyIn.close();
			out.close();
		}
	}
}
