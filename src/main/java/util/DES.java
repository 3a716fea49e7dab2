/*
 * Applies DES in ECB mode without padding, either in Java through javax.crypto or through a native
 * library. The Java path works in place on a ByteBuffer's remaining bytes, one 8-byte block at a
 * time, and restores position and limit afterwards. The native path is chosen by checking
 * nativeAvailable, then calling getNativeInstance, which caches one instance per key holding an
 * int handle; nativeEnc and nativeDec need that handle to be non-zero, and nativeDestory sets it
 * back to 0.
 */
package util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DES {

	private static boolean encrypt8(ByteBuffer data, byte[] deskey) {
		Key key = new SecretKeySpec(deskey, "DES");

		boolean ret = false;
		do {
			Cipher encrypt = null;
			try {
				encrypt = Cipher.getInstance("DES/ECB/NoPadding");
				encrypt.init(Cipher.ENCRYPT_MODE, key);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				break;
			}

			byte[] array;
			try {
				// The whole backing array is encrypted, so data must be an 8-byte array-backed
				// buffer such as the one encrypt allocates.
				array = encrypt.doFinal(data.array());
			} catch (IllegalBlockSizeException | IllegalStateException | BadPaddingException e) {
				break;
			}

			((Buffer) data).clear();
			for (int i = 0, len = array.length; len > 0; i++, len--) {
				data.put(array[i]);
			}
			((Buffer) data).flip();
			ret = true;
		} while (false);

		return ret;
	}

	public static boolean decrypt8(ByteBuffer data, byte[] deskey) {
		boolean ret = false;

		do {
			if (data.remaining() != 8) {
				break;
			}

			Key key = new SecretKeySpec(deskey, "DES");

			Cipher decrypt = null;
			try {
				decrypt = Cipher.getInstance("DES/ECB/NoPadding");
				decrypt.init(Cipher.DECRYPT_MODE, key);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
				break;
			}

			byte[] array;
			try {
				array = decrypt.doFinal(data.array());
			} catch (IllegalBlockSizeException | IllegalStateException | BadPaddingException e) {
				break;
			}

			((Buffer) data).clear();
			for (int i = 0, len = array.length; len > 0; i++, len--) {
				data.put(array[i]);
			}
			((Buffer) data).flip();
			ret = true;
		} while (false);

		return ret;
	}

	/**
	 * The remaining bytes must be a non-zero multiple of 8, e.g. 16 means two blocks and 12
	 * returns false untouched. The limit is narrowed to p + 8 so enc.put copies exactly one block,
	 * then the position is reset to p so the result overwrites it. If one block fails, the blocks
	 * already done stay encrypted.
	 */
	public static boolean encrypt(ByteBuffer pack,byte[] key) {
		boolean bRet = true;

		int pos = pack.position();
		int lim = pack.limit();
		int rem = pack.remaining();
		do {
			if (rem % 8 != 0 || rem < 8) {
				bRet = false;
				break;
			}

			ByteBuffer enc = ByteBuffer.allocate(8);
			while (rem != 0) {
				int p = pack.position();
				((Buffer) pack).limit(p + 8);
				enc.put(pack);
				((Buffer) enc).flip();
				if (!encrypt8(enc, key)) {
					bRet = false;
					break;
				}
				((Buffer) pack).position(p);
				pack.put(enc);
				((Buffer) enc).clear();
				rem -= 8;
			}
		} while (false);

		((Buffer) pack).position(pos);
		((Buffer) pack).limit(lim);

		return bRet;
	}

	/**
	 * Mirrors encrypt step by step, restoring each block in place through decrypt8.
	 */
	public static boolean decrypt(ByteBuffer pack,byte[] key) {
		boolean bRet = true;

		int pos = pack.position();
		int lim = pack.limit();
		int rem = pack.remaining();

		do {
			if (rem % 8 != 0 || rem < 8) {
				bRet = false;
				break;
			}

			ByteBuffer dec = ByteBuffer.allocate(8);
			while (rem != 0) {
				int p = pack.position();
				((Buffer) pack).limit(p + 8);
				dec.put(pack);
				((Buffer) dec).flip();
				if (!decrypt8(dec, key)) {
					bRet = false;
					break;
				}
				((Buffer) pack).position(p);
				pack.put(dec);
				((Buffer) dec).clear();
				rem -= 8;
			}
		} while (false);

		((Buffer) pack).position(pos);
		((Buffer) pack).limit(lim);

		return bRet;
	}

	private static Boolean sNativeEnable = null;

	/**
	 * Tries to load the library once and caches the outcome; a load Error is caught and recorded
	 * as false.
	 */
	public static boolean nativeAvailable() {
		if (sNativeEnable == null) {
			try {
				System.loadLibrary("Des");
				sNativeEnable = true;
			} catch (Error e) {
				e.printStackTrace();
				sNativeEnable = false;
			}
		}
		return sNativeEnable;
	}

	private static HashMap<String, DES> sInstanceMap;
	private int mHandle = 0;

	/**
	 * The cache key joins the signed key bytes with commas, e.g. {1,-2} gives "1,-2,". A cached
	 * instance whose handle was destroyed is re-initialised.
	 */
	public static DES getNativeInstance(byte key[]) {
		StringBuffer sb = new StringBuffer();
		for (byte b : key) {
			sb.append(String.valueOf(b)).append(',');
		}
		DES des;
		if (sInstanceMap == null) {
			sInstanceMap = new HashMap<String, DES>();
		}
		if (sInstanceMap.containsKey(sb.toString())) {
			des = sInstanceMap.get(sb.toString());
			if (des.mHandle == 0) {
				des.mHandle = des.nativeInit(key);
			}
		} else {
			des = new DES();
			des.mHandle = des.nativeInit(key);
			sInstanceMap.put(sb.toString(), des);
		}
		return des;
	}

	public synchronized void nativeDec(byte[] data, int offset, int length) {
		if (mHandle == 0) {
			throw new RuntimeException("not init yet!");
		}
		nativeDec(mHandle, data, offset, length);
	}

	public synchronized void nativeEnc(byte[] data, int offset, int length) {
		if (mHandle == 0) {
			throw new RuntimeException("not init yet!");
		}
		nativeEnc(mHandle, data, offset, length);
	}

	/**
	 * Does not take the instance lock, unlike nativeEnc and nativeDec.
	 */
	public void nativeCancel() {
		if (mHandle == 0) {
			throw new RuntimeException("not init yet!");
		}
		nativeCancel(mHandle);
	}

	private native int nativeInit(byte[] key);

	private native void nativeDec(int handle, byte[] data, int offset, int length);

	private native void nativeEnc(int handle, byte[] data, int offset, int length);

	private native void nativeCancel(int handle);

	private native void nativeDestory(int handle);

	public synchronized void nativeDestory() {
		if (mHandle != 0) {
			nativeDestory(mHandle);
			mHandle = 0;
		}
	}
}
