/*
 * Sends settings to the cloud with an sso_set_setting command, each value encrypted with the SSO
 * key and Base64url-encoded without padding, and imports SSL keystores and IdP metadata files. The
 * public save overloads all end in one private save, which needs the SSO key already in the
 * configuration and picks the bytes to send by setting type. processSSLCert and processSamlFile
 * build or check a file first, upload it through save, and only then replace the local copy.
 */
package com.veltalix.sso.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.BCStrongEncrypter;
import com.veltalix.encryption.EncryptionConstants;
import com.veltalix.sso.SsoConnect;
import com.veltalix.typesafety.IDPType;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.SamlFileName;
import com.veltalix.webservers.config.Configuration;
import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

@Singleton
public class SsoSetSetting {
	private final static Logger logger = LogManager.getLogger(SsoSetSetting.class);
	private final APIEncryptedService apiEncryptedService;
	private final Configuration configuration;
	private final IdentityProviderMetaData identityProviderMetaData;
	private final KeyStoreName keyStoreName;
	private final SamlFileName samlFileName;

	/**
	 * Setting kinds with the numeric ids used by lookup; the constant name is what send puts in
	 * the request's setting field.
	 */
	public enum SSOSetting {
		SHARED(1),
		KEYSTORE(2),
		IPD_METADATA(3);

		public final int id;

		private SSOSetting(final int id) {
			this.id = id;
		}

		/**
		 * Returns null for an id with no constant, such as 4.
		 */
		public static SSOSetting lookup(final int id) {
			for (SSOSetting setting : SSOSetting.values()) {
				if (setting.id == id) {
					return setting;
				}
			}
			return null;
		}

		public static SSOSetting lookup(String settingName) {
			// Uppercasing makes the match ignore case, so "keystore" finds KEYSTORE; an unknown
			// name gives null.
			settingName = settingName.toUpperCase();
			for (SSOSetting setting : SSOSetting.values()) {
				if (settingName.equals(setting.name())) {
					return setting;
				}
			}
			return null;
		}
	}

	@Inject
	public SsoSetSetting(
			final APIEncryptedService apiEncryptedService,
			final Configuration configuration,
			final KeyStoreName keyStoreName,
			final SamlFileName samlFileName,
			final IdentityProviderMetaData identityProviderMetaData) {
		this.apiEncryptedService = apiEncryptedService;
		this.configuration = configuration;
		this.identityProviderMetaData = identityProviderMetaData;
		this.keyStoreName = keyStoreName;
		this.samlFileName = samlFileName;
	}

	/**
	 * Meant for SHARED; the file-backed settings need the filename overload, since this one passes
	 * no path.
	 */
	public boolean save(final SSOSetting settingToSave, final boolean updateUrl) {
		return save(settingToSave, updateUrl, false, null);
	}

	public boolean save(final SSOSetting settingToSave, final boolean updateUrl, final boolean updateJIT) {
		return save(settingToSave, updateUrl, updateJIT, null);
	}

	/**
	 * Used for file-backed settings; it never asks for the URL or invite flag to be sent.
	 */
	public boolean save(final SSOSetting settingToSave, final String filename) {
		return save(settingToSave, false, false, filename);
	}
	private boolean save(final SSOSetting settingToSave, final boolean updateUrl, final boolean updateJIT, final String filename) {
		// The SSO key is set by SsoGetKey.retrieveKey; without it nothing is sent and the result
		// is false.
		if (!(configuration.getSSOKey().isPresent())) {
			logger.error("attempting to save a setting when no sso key is present");
			return false;
		}
		BCStrongEncrypter encrypter = new BCStrongEncrypter(configuration.getSSOKey().get());
		try {
			switch (settingToSave) {
				case IPD_METADATA:
				case KEYSTORE:
					Path path = Paths.get(filename);
					// The whole file is read into memory, encrypted and sent; updateUrl and
					// updateJIT are not applied to file settings.
					return send(settingToSave, Base64.getUrlEncoder().withoutPadding().encodeToString(encrypter.encrypt(Files.readAllBytes(path))), false, false);

				case SHARED:
					logger.debug("Sending shared properties to KeeperApp");
					try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
						configuration.getSharedProperties().store(baos, "");
						return send(settingToSave, Base64.getUrlEncoder().withoutPadding().encodeToString(encrypter.encrypt(baos.toByteArray())), updateUrl, updateJIT);
					}
				default:
					logger.error("unsupported setting type: " + settingToSave);
					break;
			}
		} catch (Exception e) {
			logger.error("error outputing setting: " + settingToSave, e);
		}
		return false;
	}

	/**
	 * Success means a result of "success" in the response; any other value, including a missing
	 * one, gives false.
	 */
	private boolean send(final SSOSetting setting, final String value, final boolean updateUrl, final boolean updateJIT) {
		JSONObject request = new JSONObject()
				.put("command", "sso_set_setting")
				.put("setting", setting.name())
				.put("value", value);

		if (updateUrl){
			request.put("sp_url", "https://" + configuration.getSharedProperty("sso_connect_host") +
					":" + configuration.getSharedProperty("sso_ssl_port") + "/sso-connect/saml/login");
		}

		if (updateJIT){
			request.put("invite_new_users", String.valueOf(configuration.getInviteNewUsers()));
		}

		JSONObject response = apiEncryptedService.send(request);
		logger.debug(response.toString());
		return ("success".equals(response.optString("result")));
	}

	/**
	 * Copies each key entry of a jks or p12 source store into a new JKS store under the configured
	 * keystore password, writes it to the temp name, uploads it, then moves it over the live
	 * keystore. Store loading and key errors propagate to the caller; a refused upload or a failed
	 * rename is thrown as IOException.
	 */
	public boolean processSSLCert(final File sslSourceFile, final String sourceKeyStorePassword, final String sourceKeyPassword,
								  String srcStoreType, final boolean removeSslFileWhenDone)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException {
		logger.debug("Opening a KeyStore of type '" + srcStoreType + "' from " + sslSourceFile);
		KeyStore srcKeystore = KeyStore.getInstance(srcStoreType);
		if (srcKeystore == null) {
			if (StringUtil.isBlank(srcStoreType)) {
				logger.error("Please supply -key_store_type jks or p12");
			} else {
				logger.error("Unable to open a keystore of type {}.  Valid types are jks and p12", srcStoreType);
				throw new IllegalArgumentException("Unable to open a keystore of type " + srcStoreType + ".  Valid types are jks and p12");
			}
			return false;
		}

		char[] destKeyStorePasswordBytes = configuration.getKeyStorePassword().toCharArray();
		// A null or empty password becomes an empty array, which the checks below use to tell
		// which passwords were given.
		char[] sourceKeyStorePasswordBytes = StringUtils.isEmpty(sourceKeyStorePassword) ? new char[0] : sourceKeyStorePassword.toCharArray();
		char[] sourceKeyPasswordBytes = (StringUtils.isEmpty(sourceKeyPassword) ? new char[0] : sourceKeyPassword.toCharArray());

		try (FileInputStream in = new FileInputStream(sslSourceFile)) {
			srcKeystore.load(in, sourceKeyStorePasswordBytes);
		}
		// Every source type is copied entry by entry into a new JKS store, so each key is protected
		// by the destination password that the SSL server reads it with.
			KeyStore destKeystore = KeyStore.getInstance("JKS");
			destKeystore.load(null, destKeyStorePasswordBytes);
			// If only one of the two passwords was supplied, it stands in for the other.
			if (sourceKeyStorePasswordBytes.length == 0 && sourceKeyPasswordBytes.length > 0) {
				sourceKeyStorePasswordBytes = sourceKeyPasswordBytes;
			}
			// When no key password was given, the store password also unlocks each key, so a store
			// password "x" is used for getKey as well.
			if (sourceKeyStorePasswordBytes.length > 0 && sourceKeyPasswordBytes.length == 0) {
				sourceKeyPasswordBytes = sourceKeyStorePasswordBytes;
			}

			// Starts as RSA and is overwritten for each alias, so the last alias's key algorithm
			// is what the configuration keeps; a store with no aliases leaves RSA.
			EncryptionConstants.KeyType keyType = EncryptionConstants.KeyType.RSA;
			Enumeration<String> aliasList = srcKeystore.aliases();
			while (aliasList.hasMoreElements()) {
				String alias = aliasList.nextElement();
				logger.debug("Importing alias {}", alias);
				Certificate[] chain = srcKeystore.getCertificateChain(alias);
				Key key = srcKeystore.getKey(alias, sourceKeyPasswordBytes);
				keyType = EncryptionConstants.KeyType.get(key.getAlgorithm());
				// Each key is re-protected with the destination password, whatever password
				// guarded it in the source.
				destKeystore.setKeyEntry(alias, key, destKeyStorePasswordBytes, chain);
			}
			configuration.setKeyType(keyType);
			try (FileOutputStream out = new FileOutputStream(keyStoreName.getTempName())) {
				destKeystore.store(out, destKeyStorePasswordBytes);
			}

		// The source file is removed before the upload, so it is gone even if the upload below
		// fails; the delete result is ignored.
		if (removeSslFileWhenDone && sslSourceFile.exists()) {
			sslSourceFile.delete();
		}
		// The temp file is uploaded before it is renamed over the live keystore; a refused upload
		// leaves the live keystore in place.
		if (!save(SSOSetting.KEYSTORE, keyStoreName.getTempName())) {
			throw new IOException("Unable to upload the key store");
		}

		try {
			File keyStoreFile = new File(keyStoreName.get());
			// The old keystore is deleted first because Files.move without REPLACE_EXISTING fails
			// when the target exists.
			if (keyStoreFile.exists()) {
				Files.delete(keyStoreFile.toPath());
			}
			File tempKeyStoreFile = new File(keyStoreName.getTempName());
			Files.move(tempKeyStoreFile.toPath(), keyStoreFile.toPath());
		} catch (Exception e) {
			throw new IOException("Unable to rename temp ssl file " + keyStoreName.getTempName(), e);
		}
		return true;
	}


	/**
	 * Validates the metadata with a throwaway instance, uploads it, copies it over the local SAML
	 * file and reloads the shared identityProviderMetaData from that copy. Returns false for
	 * invalid data, a refused upload or a failed copy; the finally block deletes the source on
	 * every exit when asked.
	 */
	public boolean processSamlFile(final File idpMetaDataFile, final boolean removeSamlFileWhenDone) {
		try {
			// put it through a test
			IdentityProviderMetaData tempIdentityProviderMetaData = new IdentityProviderMetaData();
			// Loading into a new instance leaves the shared metadata unchanged unless the file
			// passes; idp_type comes from the shared properties.
			tempIdentityProviderMetaData.load(idpMetaDataFile.getAbsolutePath(), IDPType.get(configuration.getSharedProperty("idp_type")));
			boolean isValid = tempIdentityProviderMetaData.isValid();
			if (isValid && save(SSOSetting.IPD_METADATA, idpMetaDataFile.getAbsolutePath())) {
				try {
					// By now the cloud holds the new metadata; a copy or reload failure here
					// returns false without undoing that upload.
					java.nio.file.Files.copy(
							idpMetaDataFile.toPath(),
							Paths.get(samlFileName.get()),
							StandardCopyOption.REPLACE_EXISTING);
					identityProviderMetaData.load(samlFileName.get(), IDPType.get(configuration.getSharedProperty("idp_type")));
					return true;
				} catch (Exception e) {
					logger.error("unable to move {} to {}", idpMetaDataFile.getAbsolutePath(), samlFileName.get());
					return false;
				}
			} else {
				// Invalid data is reported through importantMessage and the log, while a refused
				// upload only prints a warning to standard output.
				if (!isValid) {
					String msg = "IDP Metadata file does not contain valid data: \n";
					msg += "  - the certificate must not be expired.\n";
					msg += "  - entityId must be non-null.\n";
					msg += "  - at least one SingleSignOnService binding must be present.\n";
					msg += "  - signatureVerificationCredential must have a value.";
					SsoConnect.importantMessage(msg);
					logger.error(msg);
				} else {
					System.out.println("WARNING: Unable to save IDP Metadata to local file.");
				}
				return false;
			}
		} finally {
			if (removeSamlFileWhenDone) {
				idpMetaDataFile.delete();
			}
		}
	}
}
