/*
 * Static helpers that move store settings and files between disk and an SKSKeyStore.
 * loadDeviceProperties builds a device's settings from type defaults plus prefixed entries in an
 * SKS properties file, and rewrites that file when it adds a default bit length. Encrypted files
 * use AES/GCM with the store's provider and AAD, laid out as one length byte, the Base64 nonce,
 * then ciphertext with tag; encryptDataToFile writes this format and loadEncryptedProperties reads
 * it. decryptPropertyFile and encryptFile wrap these with existence checks and convert checked
 * failures to SecureKeyStorageException.
 */
package com.veltalix.util.sks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SKSFiles {

    private static final Logger logger = LogManager.getLogger(SKSFiles.class);

    private SKSFiles() {
        // disabling the default ctor
    }

    public static Properties loadDeviceProperties(SecureKeyStorageType sksType, Properties sksProps, String sksPropsFilename) {
        Properties props = new Properties();
        // The type picks the default set whose keys are looked up below; a type without a case
        // yields an empty set, so the loop does nothing and an empty result is returned.
        switch (sksType) {
        case Luna:
            props = SKSLunaKeyStore.getDefaultProperties();
            break;
        case AWSv2:
            props = SKSBriviraKeyStore.getDefaultProperties();
            break;
        case Mock:
            props = SKSMockKeyStore.getDefaultProperties();
            break;
        // MockInaccessible uses the same defaults as Mock.
        case MockInaccessible:
            props = SKSMockKeyStore.getDefaultProperties();
            break;
        default:
            // return an empty properties set
            break;
        }
        // now read the device-specific properties, if they exist
        boolean needToUpdateProperties = false;
        // stringPropertyNames returns a separate set, so calling setProperty on props inside the
        // loop does not disturb iteration.
        for (String prop : props.stringPropertyNames()) {
            // Each short default name is mapped to its device-prefixed form for the lookup in
            // sksProps, while the result keeps the short name.
            String fullPropName = SKSManager.constructSKSPropertyName(sksType, prop.trim());
            String val = sksProps.getProperty(fullPropName);
            if (val != null) {
                // password values are stored base64 encoded, decode them
                if (prop.toLowerCase().contains("password")) {
                    // Any property whose name contains "password", in any case, is Base64-decoded
                    // to UTF-8 text; other values are kept as read.
                    val = new String(Base64.getDecoder().decode(val), StandardCharsets.UTF_8);
                }
                props.setProperty(prop, val);
            } else {
                // if the property is not in the device's properties file, then warn about it
                logger.error("The SKS property '" + fullPropName + "' is missing from the " + sksPropsFilename + " file!");
                // Only AESBitLength gets a default written back; any other missing property keeps
                // its type default in props and is only logged.
                if (prop.equals("AESBitLength")) {
                    logger.info("Setting default encryption key bit length in the " + sksPropsFilename + " file");
                    sksProps.setProperty(fullPropName, SKSManager.DEFAULT_AES_BIT_LENGTH);
                    props.setProperty(prop, SKSManager.DEFAULT_AES_BIT_LENGTH);
                    needToUpdateProperties = true;
                }
            }
        }
        // The file is rewritten at most once, after all properties are checked.
        if (needToUpdateProperties) {
            SKSFiles.saveSksProperties(sksProps, sksPropsFilename);
        }
        logger.debug("Loaded device properties for " + sksType.getName());
        return props;
    }

    public static boolean saveSksProperties(Properties sksProps, String filename) {
        // FileWriter truncates the file, so the whole set replaces its contents; failure is
        // reported by the false return and a log line, not by an exception.
        try (Writer wr = new FileWriter(filename)) {
            sksProps.store(wr, null);
            logger.info("Updated SKS properties in " + filename);
        } catch (IOException ex) {
            logger.error("Unable to save sks properties to " + filename);
            return false;
        }
        return true;
    }

    public static Properties loadEncryptedProperties(Properties sksProps, SKSKeyStore sksKeyStore, Key decryptionKey, String filename) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, UnrecoverableKeyException, KeyStoreException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // load the properties from an encrypted properties file
        Path propertiesPath = Paths.get(filename);
        // A missing file is not an error here: the method returns null, which decryptPropertyFile
        // turns into FileNotFoundException.
        if (Files.exists(propertiesPath)) {
            logger.debug("Loading properties from: " + filename);
            // decrypt AES encrypted properties file
            byte[] encryptedProps = Files.readAllBytes(propertiesPath);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", sksKeyStore.getProviderName());
            // Layout written by encryptDataToFile: a 12-byte nonce Base64-encodes to 16 bytes, so
            // byte 0 holds 16, bytes 1 to 16 hold the encoded nonce, and the rest from byte 17 is
            // ciphertext with its 128-bit tag.
            int ivEncodedLength = encryptedProps[0];
            byte[] ivEncoded = Arrays.copyOfRange(encryptedProps, 1, ivEncodedLength + 1);
            byte[] iv = Base64.getDecoder().decode(ivEncoded);
            byte[] encryptedData = Arrays.copyOfRange(encryptedProps, 1 + ivEncodedLength, encryptedProps.length);

            logger.debug("Initializing decryptor");
            // The 128-bit tag length and the AAD must match those used in encryptDataToFile, or
            // doFinal fails the GCM tag check with an exception.
            GCMParameterSpec decryptSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey, decryptSpec);
            cipher.updateAAD(sksKeyStore.getAAD().getBytes());
            // The plaintext is decoded as UTF-8 and then parsed as properties text.
            String decryptedProps = new String(cipher.doFinal(encryptedData), StandardCharsets.UTF_8);

            // load the properties from the string
            Properties props = new Properties();
            props.load(new StringReader(decryptedProps));
            logger.debug("Loaded properties from: " + filename);
            return props;
        } else {
            logger.debug("No encrypted properties file found: " + filename);
        }
        return null; // no encrypted properties exist
    }

    public static String saveEncryptedProperties(Properties props, SKSKeyStore sksKeyStore, Key encryptionKey, String filename) throws IOException, SecureKeyStorageException {
        StringWriter writer = new StringWriter();
        // Properties.store writes comment lines, including a timestamp, before the entries;
        // loading the text back ignores them.
        props.store(writer, "");
        String propsStr = writer.getBuffer().toString();
        return encryptDataToFile(propsStr.getBytes(), sksKeyStore, encryptionKey, filename);
    }

    public static Properties loadUnencryptedProperties(String filename) throws IOException {
        logger.debug("Loading properties");
        final Properties props = new Properties();
        // Unlike the encrypted loader, a missing file throws FileNotFoundException here rather
        // than returning null.
        try (InputStream fs = new FileInputStream(filename)) {
            props.load(fs);
            logger.debug("Properties read from " + filename);
            return props;
        }
    }

    public static String decryptPropertyFile(Properties sksProps, SKSKeyStore sksKeyStore, Key encryptionKey, String encFilename, String plainFilename) throws SecureKeyStorageException {
        // If only the plain file exists it is returned as is; otherwise the encrypted file is
        // decrypted and overwrites the plain file, even when both exist.
        if (new File(plainFilename).exists() && !new File(encFilename).exists()) {
            return plainFilename; // decrypted file exists, but not encrypted file
        }

        Properties props = null;
        try {
            props = loadEncryptedProperties(sksProps, sksKeyStore, encryptionKey, encFilename);
            if (props == null) {
                throw new FileNotFoundException(encFilename + " not found.");
            } else {
                try (Writer wr = new FileWriter(plainFilename)) {
                    props.store(wr, "Decrypted file");
                }
            }
        } catch (UnrecoverableKeyException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | KeyStoreException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | IOException ex) {
            // Every checked failure, including a missing encrypted file, reaches the caller as
            // SecureKeyStorageException.
            throw new SecureKeyStorageException(ex);
        }
        return plainFilename;
    }

    public static String encryptFile(SKSKeyStore sksKeyStore, Key encryptionKey, String inFilename, String encFilename, boolean forceEncryption) throws SecureKeyStorageException {

        // An existing encrypted file is reused when the input is gone or forceEncryption is false;
        // the input is read and encrypted only when no encrypted file exists, or when both exist
        // and encryption is forced.
        if (new File(encFilename).exists() && !new File(inFilename).exists()) {
            return encFilename; // encrypted file exists, but not the input file
        }
        if (new File(encFilename).exists() && !forceEncryption) {
            // encrypted file exists, and force encryption not requested
            return encFilename;
        }

        try {
            // encrypt the file
            return encryptDataToFile(Files.readAllBytes(Paths.get(inFilename)), sksKeyStore, encryptionKey, encFilename);
        } catch (IOException ex) {
            // A missing input file with no encrypted copy ends here as SecureKeyStorageException.
            logger.error("Missing file: " + inFilename, ex);
            throw new SecureKeyStorageException(ex);
        }
    }

    public static String encryptDataToFile(byte[] dataToEncrypt, SKSKeyStore sksKeyStore, Key encryptionKey, String encFilename) throws IOException, SecureKeyStorageException {

        String aad = sksKeyStore.getAAD();

        try {
            byte[] nonce = new byte[12]; // a fresh random 96-bit GCM nonce for every file, stored with it
            new SecureRandom().nextBytes(nonce);
            GCMParameterSpec encryptSpec = new GCMParameterSpec(128, nonce);
            logger.debug("Creating the cipher using " + sksKeyStore.getProviderName());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", sksKeyStore.getProviderName());
            logger.debug("Cipher: \n" + SKSManager.describeCipher(cipher));
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, encryptSpec);
            cipher.updateAAD(aad.getBytes());
            byte[] encBytes = cipher.doFinal(dataToEncrypt);
            // getIV returns the nonce the cipher was initialized with; it is stored in the file so
            // decryption can rebuild the GCMParameterSpec.
            byte[] iv = cipher.getIV();
            byte[] ivEncoded = Base64.getEncoder().encode(iv);
            ByteArrayOutputStream encOutput = new ByteArrayOutputStream();
            // The length goes in one byte, which loadEncryptedProperties reads as a signed value,
            // so the encoded nonce must stay under 128 bytes; the 16 bytes used here fit.
            encOutput.write((byte) ivEncoded.length);
            encOutput.write(ivEncoded);
            encOutput.write(encBytes);
            encBytes = encOutput.toByteArray();
            // CREATE with TRUNCATE_EXISTING writes a new file or fully replaces an old one.
            Files.write(Paths.get(encFilename), encBytes, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            logger.debug("Saved encrypted file as: " + encFilename);
            return encFilename;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException ex) {
            logger.error("Error retrieving cipher: AES/GCM/NoPadding", ex);
            throw new SecureKeyStorageException(ex);
        } catch (InvalidKeyException ex) {
            logger.error("Error initializing cipher with public key: AES/GCM/NoPadding", ex);
            throw new SecureKeyStorageException(ex);
        } catch (InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
            logger.error("Error encrypting with algorithm: AES/GCM/NoPadding", ex);
            throw new SecureKeyStorageException(ex);
        }

    }

    public static Certificate[] loadCertificateChain(String filename, String chainAlias, String keystoreType, char[] keystorePassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        // load the certificate chain
        if (!(new File(filename).exists()) && !(filename.startsWith("data/"))) {
            // look in the data folder
            logger.error("Certificate file " + filename + " doesn't exist.  Checking data folder");
            // A missing name is retried once under data/, so certs.jks becomes data/certs.jks; a
            // name that already starts with data/ is not prefixed again.
            filename = "data/" + filename;
        }
        logger.debug("Loading SKS certificate chain from " + filename);
        if (new File(filename).exists()) {
            KeyStore keyStore = KeyStore.getInstance(keystoreType);
            try (InputStream in = new FileInputStream(filename)) {
                keyStore.load(in, keystorePassword);
            }
            // KeyStore.getCertificateChain returns null when the alias is absent or has no chain,
            // so callers may get null rather than an exception.
            return keyStore.getCertificateChain(chainAlias);
        }
        logger.error("Certificate file " + filename + " doesn't exist.");
        throw new FileNotFoundException("Certificate file " + filename + " doesn't exist");
    }

}
