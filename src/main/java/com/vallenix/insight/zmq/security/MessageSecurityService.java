package com.vallenix.insight.zmq.security;

import com.vallenix.insight.logging.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Service that manages encryption/decryption for the Message Queue components. <br/> 
 * By default, encryption is disabled - to enable it, the messageQueue.secretKey configuration parameter must be set to an AES encryption key. <br/>
 * The key must be 16 bytes (128 bits) long and base64 encoded.  <br/>
 * @see KeyConfiguredButMessageNotEncodedException
 *
 */
@Service
public class MessageSecurityService {
	
	private static final Charset CHARSET = Charset.forName("UTF-8");
	private static final String KEY_CONFIG_NAME = "messageQueue.secretKey";
	private static final String DEFAULT_KEY_VALUE = "0123456789012345";
	
	@Log
	Logger log;
	
	@Value("${messageQueue.secretKey}")
	private String secretKey;
	
	@PostConstruct
	public void checkValidKey() {
	    // An unset or empty key disables encryption, so there is nothing to validate.
	    if (secretKey == null || secretKey.isEmpty())
	    	return; // encryption not enabled, no point testing anything
	    
	    log.debug("Validating messageQueue.secretKey configuration parameter value");
	    // The decoded key text is compared, so the sample value is rejected even when supplied
	    // base64 encoded.
	    final String decodedKey = new String(Base64.decodeBase64(secretKey.getBytes(CHARSET)), CHARSET);
	    if (decodedKey.equals(DEFAULT_KEY_VALUE))
	    	throw new RuntimeException("The " + KEY_CONFIG_NAME + " configuration parameter must be different than the example given in the default configuration file (" + DEFAULT_KEY_VALUE + ")");
	    try {
	    	// A round trip at startup makes a bad key fail bean creation instead of failing on the
	    	// first message.
	    	final String originalMessage = "Test encryption message";
	    	decryptMessage(
	    			encryptMessage(originalMessage));
	    }
	    catch (InvalidKeyException e) {
	    	// Reached only when the cipher rejected the key; a 16-byte key is 24 base64 characters
	    	// ending in "==".
	    	final SecretKeySpec encryptionKey = getEncryptionKey();
	    	if (encryptionKey != null) {
		    	final int len = getEncryptionKey().getEncoded().length;
		    	if (len != 16)
		    		throw new RuntimeException("The " + KEY_CONFIG_NAME + " configuration parameter must be exactly 16 bytes, but is " + len + " bytes instead");
	    	}
	    	throw new RuntimeException("Could not validate configuration parameter " + KEY_CONFIG_NAME + ": " + e.getMessage());
	    }
	    catch (Exception e) {
	    	throw new RuntimeException("Could not validate configuration parameter " + KEY_CONFIG_NAME + ": " + e.getMessage());
	    }
	}
	
	/**
	 * Encrypts the message and returns it as a Base64 encoded string
	 * @param message
	 * @return
	 * @throws InvalidKeyException
	 */
	public String encryptMessage(
			final String message)
					throws InvalidKeyException {
		final SecretKeySpec encryptionKey = getEncryptionKey();
		// With no key, the message is returned unchanged and is not base64 encoded.
		if (encryptionKey == null)
			return message;
		else
			return Base64.encodeBase64String(encryptWithAes(message, encryptionKey));
	}
	
	/**
	 * Decrypts the message from a Base64 encoded string.
	 * The method does it's best to determine if the content is encrypted (based on if it has a valid base64 format or not), <br/>
	 * but will also check if a key has been configured, then throws specialised exceptions depending on situation.
	 * @param message
	 * @return
	 * @throws InvalidKeyException
	 * @throws MessageEncodedWithNoKeyException
	 * @throws KeyConfiguredButMessageNotEncodedException
	 */
	public String decryptMessage(
			final String message)
					throws InvalidKeyException, MessageEncodedWithNoKeyException, KeyConfiguredButMessageNotEncodedException {
		final SecretKeySpec encryptionKey = getEncryptionKey();
		// Detection is by format only, so a plaintext message such as "abcd" that matches the
		// pattern is treated as encrypted.
		if (isBase64(message)) {
			// check if the key has been configured
			log.trace("The message content is base64 encoded");
			if (encryptionKey != null) {
				try {
					log.trace("Attempting to base64 decode and decrypt message contents");
					final byte[] bytes = Base64.decodeBase64(message);
					log.trace("Encrypted message length is " + bytes.length);
					return decryptWithAes(bytes, encryptionKey);
				}
				catch (Throwable e) { // any failure while decoding or decrypting is treated as a key problem
					log.error("Error decrypting message: " + message, e); // log here so we see an appropriate stack trace
					throw new InvalidKeyException(e); // map to a more meaningful exception
				}
			}
			else {
				log.error("The message contents are base64 encoded but no message queue secret key was configured");
				throw new MessageEncodedWithNoKeyException();
			}
		}
		else {
			// With a key configured, plaintext is rejected rather than passed through.
			if (getEncryptionKey() != null) {
				log.error("Insight received a plaintext message but is configured to use message encryption. Message will be ignored.");
				throw new KeyConfiguredButMessageNotEncodedException();
			}
			else
				return message;
		}
	}

	private SecretKeySpec getEncryptionKey() {
		if (secretKey == null || secretKey.isEmpty())
			return null;
		// The key is decoded on every call, so an invalid value fails each encrypt and decrypt.
		if (isBase64(secretKey))
	        return new SecretKeySpec(Base64.decodeBase64(secretKey.getBytes(CHARSET)), "AES");
		else {
			log.error("The {} configuration parameter is not a base64 encoded value", KEY_CONFIG_NAME);
			throw new RuntimeException("The " + KEY_CONFIG_NAME + " configuration parameter is not a base64 encoded string");
		}
	}

	private byte[] processWithAes(boolean encrypt, final byte[] input, final SecretKeySpec aesKey) throws InvalidKeyException {
    	if (input == null || aesKey == null)
    		throw new IllegalArgumentException("null input param : input-" + (input == null) + ", aesKey-" + (aesKey == null));
    	
    	try {
	        // The IV is the MD5 of the key bytes, which is 16 bytes to match the AES block size,
	        // so both sides derive it without sending it.
	        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	        messageDigest.update(aesKey.getEncoded());
	        final byte[] initializationVector = messageDigest.digest();
	        final IvParameterSpec ivSpec = new IvParameterSpec(initializationVector);
	        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); 
	        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, aesKey, ivSpec);
	        
	        return cipher.doFinal(input); 
    	}
        catch (InvalidKeyException e) {
        	throw e;
        }
    	catch (Exception e) {
    		throw new RuntimeException("Error while processing AES encryption/decryption", e); 
    	}
    }

	private byte[] encryptWithAes(
			final String plainText,
            final SecretKeySpec key)
    				throws InvalidKeyException {
        // A null message still reaches processWithAes, which throws IllegalArgumentException.
        if (plainText == null)
            return processWithAes(true, null, key);
        else
            return processWithAes(true, plainText.getBytes(CHARSET), key);
    }
	
	private String decryptWithAes(
			final byte[] cypherText,
            final SecretKeySpec key) throws InvalidKeyException {
        byte[] recoveredBytes = processWithAes(false, cypherText, key);
        return new String(recoveredBytes, CHARSET);
    }
	
	private boolean isBase64(
			final String string) {
		if (string == null || string.isEmpty())
			return false;
		// The length must be a multiple of 4 with at most two trailing "="; whitespace, "-" and
		// "_" fail.
		return string.matches("^([A-Za-z0-9/+]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");
	}
}
