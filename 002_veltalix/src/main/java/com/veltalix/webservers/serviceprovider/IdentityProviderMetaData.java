/*
 * Reads an identity provider's SAML 2.0 metadata, from a file path or a stream, into one shared
 * instance. That instance holds the entity ID, the single sign-on and single logout URLs for the
 * redirect and POST bindings, and the certificates and credentials used to check the IdP's
 * signatures. Both loaders parse the XML with the OpenSAML parser pool and hand the DOM to
 * parseMetadataDocument. That method clears every earlier value through reset before filling in
 * fields, so the object describes only the last document parsed. Callers then check isValid and
 * read the getters, and main runs the file loader over a list of paths for batch checks.
 */
package com.veltalix.webservers.serviceprovider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.veltalix.typesafety.IDPType;
import com.veltalix.util.ExceptionUtil;
import com.veltalix.util.SamlResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import net.shibboleth.utilities.java.support.xml.ParserPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// parses SAML Metadata XML files for IdentityProvider (idp)

@Singleton
public class IdentityProviderMetaData {

  /**
   * IdP metadata parser. Each parsed document replaces all values of the one before it.
   */
  private static final Logger logger =
      LogManager.getLogger(IdentityProviderMetaData.class);

  /**
   * Query parameter name under which the encoded authentication request is sent to the IdP on the
   * redirect binding.
   */
  public static final String SAML_REQUEST = "SAMLRequest";

  private String entityId;

  private String redirectSsoUrl;
  private String redirectSloUrl;
  private String postSsoUrl;
  private String postSloUrl;
  /**
   * Set only when a certificate with no declared use is loaded, because that one key is kept for
   * signature checking while its use covers encryption too.
   */
  private boolean usingSeparateCerts;
  /**
   * Text form of the latest NotAfter date among the loaded signing certificates; stays null when
   * no signing certificate was loaded.
   */
  private String idpCertificateDescription = null;
  private boolean idpCertificateIsExpiring = false;
  private long ssoServiceProviderId = 0;

  // permit more than one possible signature verification certificate
  private final ArrayList<X509Certificate> signatureVerificationCert =
      new ArrayList<>();
  /**
   * Kept in step with signatureVerificationCert: loadCertificate adds to both lists together, so
   * index i of each comes from the same certificate.
   */
  private final ArrayList<Credential> signatureVerificationCredential =
      new ArrayList<>();

  @Inject
  public IdentityProviderMetaData() {
  }

  public boolean isValid() {
    // Needs a non-empty SSO URL on either binding, at least one stored credential and a non-null
    // entity ID; for example, metadata with only a POST URL, one current signing certificate and
    // an ID passes.
    boolean valid = (redirectSsoUrl != null && !redirectSsoUrl.isEmpty() ||
        (postSsoUrl != null && !postSsoUrl.isEmpty())) &&
        (!signatureVerificationCredential.isEmpty()) &&
        (entityId != null);
    if (valid) {
      logger.debug("IdP XML metadata is valid.");
      // An entity ID that is present but empty still fails here, and it skips the diagnostic log
      // below.
      return !entityId.isEmpty();
    } else {
      boolean urlError = false;
      // Logs each of the three conditions with its current state so the operator can see which one
      // failed.
      logger.error("IDP Metadata file problem. Check the following:");

      logger.error("1. Either the IDP post URL or IDP redirect URL must be present");
      if (StringUtils.isBlank(redirectSsoUrl)) {
        logger.error("  -- SSO redirect URL is blank");
        urlError = true;
      }
      if (StringUtils.isBlank(postSsoUrl)) {
        logger.error("  -- SSO post URL is blank");
      } else {
        urlError = false;
      }
      logger.error("  -- " +
          (urlError ? "fix the URL problem." : "a login URL is present"));

      logger.error("2. The IDP signature verification credentials must be present");
      logger.error("  -- The signature verification credential is " +
          (signatureVerificationCredential.isEmpty() ? "not present, or expired" : "present"));

      logger.error("3. The IDP entity ID must be present");
      logger.error("  -- The IDP entity ID is  " +
          (entityId == null ? "missing" : entityId));

    }
    return false;
  }

  public void load(String fileName, IDPType idpType) {
    File in = new File(fileName);
    // A missing file returns without touching state, so values from a previous load stay in place.
    if (!in.exists()) {
      return;
    }
    logger.debug("Loading IDP Metadata from {}", fileName);

    Document doc = null;
    try (InputStream is = new FileInputStream(in)){
      ParserPool parsers = XMLObjectProviderRegistrySupport.getParserPool();
      doc = parsers.parse(is);
    } catch (Exception ex) {
      // Returns before parseMetadataDocument, so on a parse failure the earlier values are also
      // kept.
      ExceptionUtil.handleError("Error loading IdP Metadata file from: " + fileName, 0, ex);
      return;
    }
    parseMetadataDocument(doc, fileName, idpType);
  }

  public boolean loadFromStream(InputStream stream, IDPType idpType) {
    logger.debug("Loading IDP Metadata from input stream");

    Document doc = null;
    try {
      ParserPool parsers = XMLObjectProviderRegistrySupport.getParserPool();
      doc = parsers.parse(stream);
    } catch (Exception ex) {
      ExceptionUtil.handleError("Error parsing IDP SAML metadata", 0, ex);
      logger.debug("Error parsing IDP SAML metadata for spid = " + ssoServiceProviderId, ex);
      return false;
    }
    parseMetadataDocument(doc, null, idpType);
    // Returns true whenever the XML parses, even if parseMetadataDocument then rejects the
    // content; callers need isValid to know whether the metadata is usable.
    return true;

  }

  /**
   * A null filename means the document came from loadFromStream and is logged as "DB". Each
   * failure is reported through handleError and the method returns early, with only the values
   * parsed so far set.
   */
  public void parseMetadataDocument(Document doc, String filename, final IDPType idpType) {
    // Clearing first means a document that fails halfway leaves only what was parsed before the
    // failure, never values from an older document.
    reset();
    SamlResponseUtil.initialize();
    logger.debug("Parsing IDP Metadata document from {}", filename == null? "DB" : filename);

    try {
      final Element root = doc.getDocumentElement();
      final UnmarshallerFactory factory =
          XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
      Element entityDescriptorElement = root;
      // Handles a wrapper root that lists several entities. The "*" namespace matches any
      // namespace, only the first nested EntityDescriptor in document order is used, and the rest
      // are ignored.
      if (!root.getLocalName().equals("EntityDescriptor")) {
        // something other than the <EntityDescriptor>
        // lets look for the first nested <EntityDescriptor>
        NodeList descriptors =
            root.getElementsByTagNameNS("*", "EntityDescriptor");
        if (descriptors.getLength() == 0) {
          ExceptionUtil.handleError("Error reading SAML Metadata file.  Malformed XML " +
                  "file: expecting at least one <EntityDescriptor> element",
              0, null);
          return;
        }
        entityDescriptorElement = (Element) descriptors.item(0);
      }

      final Unmarshaller um = factory.getUnmarshaller(entityDescriptorElement);
      if (um == null) {
        ExceptionUtil.handleError("IdentityProviderMetadata: unable to " +
                "get unmarshaller for " +
                entityDescriptorElement.getLocalName(),
            0, null);
        return;
      }
      final EntityDescriptor edesc =
          (EntityDescriptor) um.unmarshall(entityDescriptorElement);
      // Set before the IdP descriptor check, so metadata that fails that check still leaves an
      // entity ID.
      entityId = edesc.getEntityID();

      // Only an IdP descriptor that supports the SAML 2.0 protocol counts; metadata for older
      // protocols alone ends parsing here with no URLs or certificates.
      final IDPSSODescriptor idpDesc =
          edesc.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
      if (idpDesc == null) {
        ExceptionUtil.handleError("Error reading IDP SAML metadata file: at " +
                "least one IDPSSODescriptor is required",
            0, null);
        return;
      }

      // get the SignOn locations
      for (SingleSignOnService svc : idpDesc.getSingleSignOnServices()) {
        // Services with another binding or no binding are skipped; if several share a binding, the
        // last one listed wins.
        String binding = svc.getBinding();
        if (binding != null) {
          if (binding.equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
            redirectSsoUrl = svc.getLocation();
          } else if (binding.equals(SAMLConstants.SAML2_POST_BINDING_URI)) {
            postSsoUrl = svc.getLocation();
          }
        }
      }

      // Get the SignOut locations
      for (SingleLogoutService svc : idpDesc.getSingleLogoutServices()) {
        String binding = svc.getBinding();
        if (binding != null) {
          if (binding.equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
            // For the azure IdP type, the logout location from the metadata is replaced with a
            // fixed sign-out URL.
            if (idpType == IDPType.azure){
              redirectSloUrl = "https://login.microsoftonline.com/common/wsfederation?wa=wsignout1.0";
            } else {
              redirectSloUrl = svc.getLocation();
            }
          } else if (binding.equals(SAMLConstants.SAML2_POST_BINDING_URI)) {
            postSloUrl = svc.getLocation();
          }
        }
      }

      // Each KeyDescriptor is handled on its own. A descriptor without X509 data is warned about
      // and skipped, and a certificate error stops only the remaining certificates of that
      // descriptor.
      for (KeyDescriptor kd : idpDesc.getKeyDescriptors()) {
        KeyInfo info = kd.getKeyInfo();
        if (info == null
            || info.getX509Datas() == null
            || info.getX509Datas().size() == 0) {
          ExceptionUtil.handleError("WARNING: Expecting at least one X509Data " +
                  "element in KeyDescriptor for " + kd.getUse(),
              0, null);
          continue;
        }
        try {
          logger.debug("Loading KeyDescriptor certificate for {}", kd.getUse());
          for (X509Data x509Data : info.getX509Datas()) {
            if (x509Data.getX509Certificates().size() == 0) {
              ExceptionUtil.handleError("WARNING: Expected an X509Certificate " +
                      "inside the X509Data for KeyDescriptor " + kd.getUse(),
                  0, null);
            }
            for (org.opensaml.xmlsec.signature.X509Certificate x509Cert : x509Data.getX509Certificates()) {

              // The MIME decoder accepts the line breaks that metadata commonly puts inside base64
              // certificate text.
              byte[] certData = Base64.getMimeDecoder().decode(x509Cert.getValue());
              // Binds the certificate to the entity ID read above and files it by the descriptor's
              // use attribute.
              loadCertificate(entityId, new ByteArrayInputStream(certData), kd.getUse());
              logger.debug("Loaded certificate for IDP");
            }
          }
        } catch (CertificateException ex) {
          ExceptionUtil.handleError("Error loading X509 certificate", 0, ex);
        }
      }
      // The description is the latest NotAfter among loaded signing certificates. "Expiring" means
      // that date is less than 30 days from now: a certificate ending in 20 days sets it, one
      // ending in 40 does not.
      if (signatureVerificationCert.size() > 0) {
        Optional<Date> expires = getSignCertificate().stream()
            .map(X509Certificate::getNotAfter)
            .max(Date::compareTo);
        idpCertificateDescription = expires.map(Date::toString).orElse("");
        if (expires.isPresent()) {
          idpCertificateIsExpiring = expires.get().before(Date.from(Instant.now().plus(Period.ofDays(30))));
        } else {
          idpCertificateIsExpiring = false;
        }
      }

    } catch (UnmarshallingException ex) {
      ExceptionUtil.handleError("error unmarshalling while reading IDP " +
          "SAML metadata file", 0, ex);
    } catch (NullPointerException npex) {
      // Null values met anywhere in the walk are reported instead of reaching the caller; fields
      // parsed up to that point stay set.
      ExceptionUtil.handleError("error while reading IDP SAML metadata file", 0, npex);
    }
  }

  /**
   * Forgets the IdP: no entity ID, URLs or certificates, as before any load.
   */
  public void reset() {
    entityId = redirectSsoUrl = redirectSloUrl = postSsoUrl = postSloUrl = null;
    usingSeparateCerts = idpCertificateIsExpiring = false;
    idpCertificateDescription = null;
    signatureVerificationCert.clear();
    signatureVerificationCredential.clear();
  }

  private void loadCertificate(String myEntityId, InputStream certData, UsageType certType)
      throws CertificateException {
    // Only certificates valid at this moment are kept. An expired or not-yet-active one is logged
    // and dropped, which can leave isValid failing even though the metadata lists a certificate.
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    X509Certificate certificate = (X509Certificate) cf.generateCertificate(certData);
    if (certificate == null) {
      return;
    }
    Date now = new Date();
    if (certificate.getNotAfter().before(now)) {
      logger.debug("found {} cert, but was expired", certType.toString());
      return;
    }
    if (now.before(certificate.getNotBefore())) {
      logger.debug("found {} cert, but wasn't yet active", certType.toString());
      return;
    }
    BasicCredential credential = new BasicCredential(certificate.getPublicKey());
    credential.setEntityId(myEntityId);
    credential.setPublicKey(certificate.getPublicKey());
    switch (certType) {
      // Encryption-only certificates are parsed and date-checked but not stored, so they never
      // count toward isValid.
      case ENCRYPTION:
        break;
      case SIGNING:
        signatureVerificationCert.add(certificate);
        signatureVerificationCredential.add(credential);
        logger.info("loaded signing validation cert");
        break;
      case UNSPECIFIED:
        signatureVerificationCert.add(certificate);
        signatureVerificationCredential.add(credential);
        usingSeparateCerts = true;
        logger.info("loaded cert to both validate signatures and encrypt");
        break;
      default:
        throw new IllegalStateException("invalid cert type");
    }
  }

  public String getRedirectSloUrl() {
    // Unlike the other URL getters, this returns an empty string instead of null when no redirect
    // logout service was found.
    return redirectSloUrl != null ? redirectSloUrl : "";
  }

  public String getPostSloUrl() {
    return postSloUrl;
  }

  public String getRedirectSsoUrl() {
    return redirectSsoUrl;
  }

  public String getPostSsoUrl() {
    return postSsoUrl;
  }

  public String getEntityId() {
    return entityId;
  }

  public boolean getUsingSeparateCerts() {
    return usingSeparateCerts;
  }

  public ArrayList<Credential> getSignCredential() {
    // Returns the live list, so callers see later loads and resets, and any change they make
    // alters this instance's state.
    return signatureVerificationCredential;
  }

  public ArrayList<X509Certificate> getSignCertificate() {
    return signatureVerificationCert;
  }

  public String resolveNameIdFormat(){
    // A redirect SSO URL containing the /adfs/ls/ path selects the SAML 2.0 transient format; any
    // other URL, or none, selects the SAML 1.1 unspecified format.
    return (redirectSsoUrl != null && redirectSsoUrl.contains("/adfs/ls/")) ?
        "urn:oasis:names:tc:SAML:2.0:nameid-format:transient" :
        "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
  }

  public String getIdpCertificateDescription() {
    return idpCertificateDescription;
  }

  public boolean getIdpCertificateIsExpiring() {
    return idpCertificateIsExpiring;
  }

  //
  // Stuff used for batch testing of the metadata parsing
  //
  public boolean test(String xmlFilename) {
    System.out.println("\nTesting SAML metadata parsing: " + xmlFilename);
    try {
      // load reports its own exceptions through ExceptionUtil, so only Errors reach the catch
      // below. A true result means no Error was thrown, not that the metadata was valid.
      load(xmlFilename, IDPType.generic);
      return true;
    } catch (Error err) {
      System.err.println("Error on " + xmlFilename);
      err.printStackTrace();
      return false;
    }
  }

  // run as a "batch job" for testing lots of IDP files
  public static void main(String[] args) {
    SamlResponseUtil.initialize();
    // One instance is reused for every file; each parse resets it first.
    IdentityProviderMetaData parser = new IdentityProviderMetaData();
    if (args.length == 0) {
      System.err.println("Usage: java -cp <classpath> com.veltalix/webservers/serviceprovider/IdentityProviderMetaData file1 [file2...]");
      // Exits with status -1 when no file names are given.
      System.exit(-1);
    }
    System.out.format("Testing %d files\n", args.length);
    for (String filename : args) {
      parser.test(filename);
    }
    System.out.println("\nTest complete:");
    System.out.format("  %d files tested\n", args.length);
    System.out.println("  If there were no exceptions, everything succeeded.");
  }
}
