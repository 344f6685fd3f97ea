/*
 * Encrypts strings with AES under a per-device key and, separately, hides byte arrays behind
 * Base64 plus a repeating XOR mask. deriveKey hashes the Wi-Fi MAC address, the Android ID and a
 * random salt with SHA-256, giving a 32-byte AES key. It runs on every encrypt and decrypt call
 * and reads the salt file each time. encrypt returns uppercase hex and decrypt expects that hex,
 * so text decrypts only with the device and salt file that produced it.
 */
package br.com.obnelia.email.mechanism.security;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;

import br.com.obnelia.email.application.EmailApplication;
import br.com.obnelia.email.exceptions.CryptographyException;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Classe utilitária para criptografar um determinado conteúdo usando o algoritmo AES.
 * 
 * Além disso, também é aplicada uma máscara sobre o conteúdo.
 */
public class AesCrypto {
	/** Tag de log */
	private static final String TAG = AesCrypto.class.getSimpleName();
		
	/** Charset para encoding de strings */
	private static final String CHARSET_NAME = "UTF-8";
	
	/** Algoritmo de criptografia de dados */
	private static final String CIPHER_ALGORITHM = "AES";
	/** Algoritmo de criptografia da chave */
	private static final String KEY_ALGORITHM = "AES";
	/** Algoritmo de digestão da chave */
	private static final String DIGEST_ALGORITHM = "SHA-256";
	/** Nome do arquivo que guarda a salt. */
	private static final String KEY_FILE_NAME = ".s";
	
	/** Tamanho do arquivo de salt, em bytes. */
	private static final int KEY_FILE_LENGTH = 8;
	
	/** Bytes da máscara XOR aplicada sobre o conteúdo. */
	private static final int[] MASK_BYTES = new int[] { /* MASK_PLACEHOLDER */ 0x00 };
	 
	/**
	 * Método para encriptografar o texto passado como parâmetro.
	 * 
	 * @param text texto a ser criptografado
	 * @return
	 * @throws CryptographyException
	 */
	public static String encrypt(String text) throws CryptographyException {
		try {
			// Every failure in here, from key derivation to the cipher, comes out as a
			// CryptographyException carrying the original message.
			byte[] keyData = deriveKey();
			
			SecretKeySpec keySpec = new SecretKeySpec(keyData, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] buffer = cipher.doFinal(text.getBytes(CHARSET_NAME));
			
			return bytesToHex(buffer);
		} catch (Exception ex) {
			throw new CryptographyException("Error to encrypt content: " + ex.getMessage());
		}
	}
	
	/**
	 * Método para descriptografar o texto passado pelo parâmetro texto.
	 * 
	 * @param text texto criptografado
	 * @return String descriptografada
	 * @throws CryptographyException
	 */
	public static String decrypt(String text) throws CryptographyException {
		try {
			byte[] keyData = deriveKey();
			
			SecretKeySpec keySpec = new SecretKeySpec(keyData, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			// A non-hex string fails in hexToBytes and is wrapped by the catch below; an odd
			// trailing character is ignored there.
			byte[] buffer = cipher.doFinal(hexToBytes(text));
			
			return new String(buffer);
		} catch (Exception ex) {
			throw new CryptographyException("Error to decrypt content: " + ex.getMessage());
		}
	}
	
	/**
	 * Retorna os dados passados no parâmetro codificados em Base64 e com máscara.
	 * 
	 * @param data dados a serem codificados e máscarados
	 * @return byte[] com dados codificados e máscarados
	 */
	public static byte[] encodeMasked(byte[] data) {
		// Base64 comes first and the mask second, so undoing it means applying the mask again and
		// then decoding the Base64.
		data = Base64.encode(data, Base64.DEFAULT);
		data = xorMask(data);
		return data;
	}
	
	/**
	 * Retorna os dados com aplicação de máscara sobre eles.
	 * <p>
	 * Caso haja alguma exceção, retorna o próprio
	 * array.
	 * 
	 * @param data dados a serem máscarados
	 * @return
	 */
	public static byte[] applyMaskQuietly(byte[] data) {
		try {
			// With a null array, xorMask throws on data.length, and the catch returns that null
			// unchanged.
			data = xorMask(data);
		} catch (Exception ex) {
			// nothing to do
		}
		return data;
	}
	
	/**
	 * Aplica máscara sobre os dados passados no parâmetro.  
	 * 
	 * @param data dados a serem máscarados
	 * @return array com dados máscarados
	 */
	private static byte[] xorMask(byte[] data) {
		// j cycles through MASK_BYTES, so with a 3-entry mask, data index 3 reuses entry 0. XOR
		// with the same bytes twice gives back the input, so this one method both masks and
		// unmasks. The output always has the input's length.
		byte[] result = new byte[data.length];		
		int j = 0;
		
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ MASK_BYTES[j]);
			j++;
			if (j >= MASK_BYTES.length) {
				j = 0;
			}
		}
		
		return result;
	}
	
	/**
	 * Retorna um determinado hash definida em <code>DIGEST_ALGORITHM</code> para usar como key.
	 * <p>
	 * Esta chave é única para cada instância, pois usa o MAC e o Android ID do dispositivo.
	 * 
	 * @return chave de segurança para ser refereciada
	 * @throws CryptographyException 
	 */
	private static byte[] deriveKey() throws CryptographyException {
		byte[] data;
		EmailApplication emailApplication = EmailApplication.getInstance();
		Context context = emailApplication.getApplicationContext();
		
		if (context != null) {
			//
			// chave por dispositivo: MAC + Android ID + salt
			//
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			//
			// carrega ou cria a salt
			//
			byte[] salt = loadOrCreateSalt(context);
			
			// The salt is hex-encoded before hashing, so a new salt file yields a new key, and
			// earlier ciphertext no longer decrypts.
			data = sha256(mac + androidId + bytesToHex(salt));
		} else {
			throw new CryptographyException("invalid application context");
		}
		
		return data;
	}

	/**
	 * Retorna um array de bytes com um determinado hash passado no parâmetro.
	 * 
	 * @param text texto
	 * @return hash do texto
	 * @throws CryptographyException
	 */
	@SuppressWarnings("static-access")
	private static final byte[] sha256(String text) throws CryptographyException {
		try {
			MessageDigest digester = MessageDigest.getInstance(DIGEST_ALGORITHM);
			digester.update(text.getBytes());
			return digester.digest();
		} catch (NoSuchAlgorithmException ex) {
			throw new CryptographyException("Invalid algorithm: " + ex.getMessage());
		}
	}
	
	/**
	 * Converte uma String para array de bytes.
	 * @param s String a ser convertida
	 * @return array de bytes
	 */
	private static byte[] hexToBytes(String s) {
		byte[] bytes;
		
		// Two hex characters per byte, with an odd last character ignored. "AF" parses to 175, and
		// byteValue turns that into -81, the same bit pattern.
		bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		
		return bytes;
	}
	
	/**
	 * Converte um array de bytes para String utilizando representação hexa.
	 * @param data array a ser convertido
	 * @return String em hexadecimal
	 */
	private static String bytesToHex(byte[] data) {
		String text = null;
		
		if (data == null) {
			text = "";			
		} else {
			StringBuffer buffer = new StringBuffer(2 * data.length);
			for (int i = 0; i < data.length; i++) {
				String HEXDIGITS = "0123456789ABCDEF";
				// The & 0x0f drops sign extension. Byte -81 (0xAF) shifted by 4 is -6, and -6 &
				// 0x0f is 10, giving 'A'. -81 & 0x0f is 15, giving 'F', so the pair reads "AF".
				buffer.append(HEXDIGITS.charAt((data[i] >> 4) & 0x0f)).append(HEXDIGITS.charAt(data[i] & 0x0f));
			}
			text = buffer.toString();
		}
		
		return text;
	}
	
	/**
	 * Carrega ou cria a salt informada para uso com Digest Algorithm.
	 * @param context Context para acesso ao dir de arquivos
	 * @return
	 * @throws CryptographyException
	 */
	private static byte[] loadOrCreateSalt(Context context) throws CryptographyException {
		try {
			//
			// se o arquivo de sal não existir, cria um ...
			//
			File saltFile = new File(context.getFilesDir(), KEY_FILE_NAME);
			// The salt is made only once, with SecureRandom, in the app's internal files
			// directory; later calls only read it.
			if (!saltFile.exists()) {
				byte[] salt = new byte[KEY_FILE_LENGTH];
				SecureRandom random = new SecureRandom();
				random.nextBytes(salt);
				
				FileUtils.writeByteArrayToFile(saltFile, salt);
			}
	   
			// The file is read back even right after writing, so the returned bytes are always
			// what is on disk; a file of a different length is used as it is.
			byte[] saltData = FileUtils.readFileToByteArray(saltFile);
			return saltData;
		} catch (Exception ex) {
			throw new CryptographyException(ex.getMessage());
		}
	}
}
