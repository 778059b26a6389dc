/*
 * Signs SAML objects and serializes them to XML strings. The instance methods take their signing
 * credential from the keystore of the injected Jetty SSL context factory; `getSigningCredential`
 * caches it in this singleton and rebuilds it when that keystore object changes. Instance
 * `getMessageXML` signs only when the shared property sign_idp_traffic is "true", then marshals
 * and serializes. The static overloads do the same work with a caller-supplied certificate,
 * private key and key type.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.encryption.EncryptionConstants;
import com.veltalix.util.SamlResponseUtil;
import com.veltalix.webservers.config.Configuration;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

@Singleton
public class SSLUtils {
	private static final Logger logger = LogManager.getLogger(SSLUtils.class);
	private final SslContextFactory sslContextFactory;
	private final Configuration configuration;
	/**
	 * Null means not yet computed; `Optional.empty()` means computed but no usable private key was
	 * found.
	 */
	private Optional<Credential> signingCredential;
	/**
	 * The keystore the cached credential came from, compared by reference so a replaced keystore
	 * forces a reload.
	 */
	private KeyStore signingKeyStore;
	
	@Inject
	public SSLUtils(SslContextFactory.Server sslContextFactory, Configuration configuration) {
		this.sslContextFactory = sslContextFactory;
		this.configuration = configuration;
	}

	public Optional<Credential> getSigningCredential() {
		if (signingCredential == null || signingKeyStore != sslContextFactory.getKeyStore()) {
			signingKeyStore = sslContextFactory.getKeyStore();
			if (sslContextFactory.getKeyStore() == null) {
				signingCredential = Optional.empty();
			} else {
				signingCredential = Optional.empty();
				try {
					// Alias "1" is tried first. `KeyStore.getKey` returns null for a missing
					// alias, so the code then falls back to the first enumerated alias. An empty
					// keystore makes `nextElement` throw, and the catch leaves the credential
					// empty.
					String alias = "1";
					Key key = sslContextFactory.getKeyStore().getKey(alias,
							configuration.getKeyStorePassword().toCharArray());
					if (key == null) {
						alias = sslContextFactory.getKeyStore().aliases().nextElement();
						key = sslContextFactory.getKeyStore().getKey(alias,
								configuration.getKeyStorePassword().toCharArray());
					}
					// A null key or a non-private entry leaves the credential empty without an
					// error.
					if (key instanceof PrivateKey) {
						PrivateKey privateKey = (PrivateKey) key;

						X509Certificate certificate = (X509Certificate) sslContextFactory.getKeyStore()
								.getCertificate(alias);

						BasicX509Credential credential = new BasicX509Credential(certificate);
						credential.setEntityCertificate(certificate);
						credential.setPrivateKey(privateKey);
						signingCredential = Optional.of(credential);
					}
				} catch (Exception e) {
					logger.error("Error getting signing credential", e);
					signingCredential = Optional.empty();
				}
			}
		}
		return signingCredential;
	}

	/**
	 * Signing mutates `request` in place, so the marshalling below produces the signed form. Only
	 * the exact string "true" enables signing.
	 */
	public String getMessageXML(XMLObjectBuilderFactory factory, RequestAbstractType request)
			throws MarshallingException, SignatureException, SecurityException {

		if ("true".equals(configuration.getSharedProperty("sign_idp_traffic"))) {
			signSamlObject(request, factory);
		}

		MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
		Marshaller marshaller = marshallerFactory.getMarshaller(request);
		Element root = marshaller.marshall(request);
		return SerializeSupport.nodeToString(root);
	}

	public void signSamlObject(SignableSAMLObject saml, XMLObjectBuilderFactory factory)
			throws SecurityException, SignatureException {
		// Uses the cached credential lookup, so a missing keystore or key only logs an error and
		// leaves the object unsigned.
		Optional<Credential> credential = getSigningCredential();
		this.signSamlObject(saml, factory, credential);
	}

	public void signSamlObject(SignableSAMLObject saml, XMLObjectBuilderFactory factory, Optional<Credential> credential) {
		logger.debug("Signing SAML object");
		if (!credential.isPresent()) {
			logger.error("Unable to sign SAML object: no signing credential found");
			return;
		}

		try {
			SignatureBuilder sb = (SignatureBuilder) factory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
			Signature signature = sb.buildObject();
			// The algorithm comes from the configured key type; canonicalization is always
			// exclusive without comments.
			signature.setSignatureAlgorithm(configuration.getKeyType().signatureAlgorithm);
			signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
			signature.setSigningCredential(credential.get());
	
			// Key info carries the entity certificate and its chain, so the receiver can check the
			// signature without separate metadata.
			X509KeyInfoGeneratorFactory x509Factory = new X509KeyInfoGeneratorFactory();
			x509Factory.setEmitEntityCertificate(true);
			x509Factory.setEmitEntityCertificateChain(true);
			KeyInfoGenerator x509Generator = x509Factory.newInstance();
	
			SignatureSigningParameters params = new SignatureSigningParameters();
			params.setSigningCredential(credential.get());
			params.setKeyInfoGenerator(x509Generator);
	
			SignatureSupport.prepareSignatureParams(signature, params);
			saml.setSignature(signature);
	
			// The object is marshalled before `Signer.signObject`, which signs over the DOM. It is
			// marshalled again afterwards so the stored DOM includes the computed signature value.
			saml.setDOM(SamlResponseUtil.marshallObject(saml));

			Signer.signObject(saml.getSignature());
			saml.setDOM(SamlResponseUtil.marshallObject(saml));
		} catch (org.opensaml.security.SecurityException | SignatureException ex) {
			logger.error("signSamlObject: Error signing SAML message: " + ex.getMessage());
		}
	}

	// Signs using an explicitly supplied certificate, private key and key type.
	public static void signSamlObject(SignableSAMLObject saml, XMLObjectBuilderFactory factory,
		Certificate idpSigningCertificate, PrivateKey idpPrivateKey, EncryptionConstants.KeyType idpKeyType)
			throws SecurityException, SignatureException, org.opensaml.security.SecurityException {
		logger.debug("Signing SAML object");
		// A null certificate returns before any signature is attached, leaving the object
		// unsigned; the private key is not checked here.
		if (idpSigningCertificate == null) {
			logger.error("Unable to sign SAML object: no signing certificate available.");
			return;
		}

		BasicX509Credential credential = new BasicX509Credential((X509Certificate) idpSigningCertificate, idpPrivateKey);

		SignatureBuilder sb = (SignatureBuilder) factory.getBuilder(Signature.DEFAULT_ELEMENT_NAME);
		Signature signature = sb.buildObject();
		signature.setSignatureAlgorithm(idpKeyType.signatureAlgorithm);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		signature.setSigningCredential(credential);

		X509KeyInfoGeneratorFactory x509Factory = new X509KeyInfoGeneratorFactory();
		x509Factory.setEmitEntityCertificate(true);
		x509Factory.setEmitEntityCertificateChain(true);
		KeyInfoGenerator x509Generator = x509Factory.newInstance();

		SignatureSigningParameters params = new SignatureSigningParameters();
		params.setSigningCredential(credential);
		params.setKeyInfoGenerator(x509Generator);

		SignatureSupport.prepareSignatureParams(signature, params);

		saml.setSignature(signature);

		try {
			MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
			// An existing DOM is reused rather than rebuilt before signing.
			if ( saml.getDOM() == null ) {
				Marshaller marshaller = marshallerFactory.getMarshaller(saml);
				saml.setDOM(marshaller.marshall(saml));
			}

			Signer.signObject(saml.getSignature());
	
			Marshaller marshaller = marshallerFactory.getMarshaller(saml);
			saml.setDOM(marshaller.marshall(saml));
	
		} catch (MarshallingException ex) {
			logger.error("signSamlObject: Error turning SAML into XML: " + ex.getMessage());
		} catch ( NullPointerException npex ) {
			logger.error("Null encountered when signing SAML object: ", npex);
		}
	}

	/**
	 * Static counterpart of the instance `getMessageXML`: signing is driven by the `signSaml`
	 * argument instead of configuration, using the explicit certificate, key and key type.
	 */
	public static String getMessageXML(SignableSAMLObject saml, XMLObjectBuilderFactory factory, boolean signSaml, Certificate idpSigningCertificate, PrivateKey idpPrivateKey, EncryptionConstants.KeyType idpKeyType)
			throws MarshallingException, SignatureException, org.opensaml.security.SecurityException {

		if (signSaml) {
			signSamlObject(saml, factory, idpSigningCertificate, idpPrivateKey, idpKeyType);
		}

		MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
		Marshaller marshaller = marshallerFactory.getMarshaller(saml);
		Element root = marshaller.marshall(saml);
		return SerializeSupport.nodeToString(root);
	}

}
