/*
 * Stand-in identity provider (SAML 2.0 IdP) for development and tests. It is not a real identity
 * provider: it authenticates nobody and answers every AuthnRequest for the one user it is set up with.
 */
package com.veltalix.stubs.idp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;
import org.w3c.dom.Element;

/**
 * Stand-in SAML 2.0 identity provider for development and tests (not a real IdP). It keeps its own
 * RSA signing key and self-signed certificate, writes its metadata, and serves:
 * <ul>
 * <li>{@code /sso/post} and {@code /sso/redirect}: takes an AuthnRequest (HTTP-POST or
 * HTTP-Redirect binding), refusing one whose Destination names another endpoint, and answers with
 * a signed Response for the configured user, posted to the service provider's ACS through an auto-submitting form;</li>
 * <li>{@code /slo/post} and {@code /slo/redirect}: takes a LogoutRequest, refusing one whose Destination
 * names another endpoint, and answers with a signed
 * LogoutResponse to the service provider's logout URL, by auto-submitting form (HTTP-POST) or by
 * redirect (HTTP-Redirect).</li>
 * </ul>
 * Start it with {@link #start(Settings)} from a test, or with {@link #main(String[])}.
 */
public class IdpStub {

    private static final Logger logger = LogManager.getLogger(IdpStub.class);
    private static final String KEYSTORE_FILE = "idp-signing.p12";
    private static final String METADATA_FILE = "idp-metadata.xml";
    private static final char[] KEYSTORE_PASSWORD = "idp-stub".toCharArray();
    private static final String POST = "post";
    private static final String REDIRECT = "redirect";
    private static final String HOST = "127.0.0.1";
    /** Attribute names: the service provider's map_* defaults. */
    private static final String EMAIL_ATTRIBUTE = "Email";
    private static final String FIRST_NAME_ATTRIBUTE = "First";
    private static final String LAST_NAME_ATTRIBUTE = "Last";

    /**
     * What the stand-in answers with. Fields are read on every request, so a test may change the
     * user or signBadly between logins.
     */
    public static class Settings {
        /** 0 picks a free port. */
        public int port = 0;
        /** Holds the signing key store (reused when present) and the written metadata. */
        public File directory;
        public String email = "alice@example.com";
        public String firstName = "Alice";
        public String lastName = "Tester";
        /** The service provider: its entityID (the Audience), its ACS and its logout URL. */
        public String spEntityId;
        public String spAcsUrl;
        public String spSloUrl;
        /** "post" or "redirect" for the LogoutResponse; null answers in the binding of the request. */
        public String spSloBinding;
        /** When true, the signature value of each answer is spoiled after signing. */
        public boolean signBadly;
        /** When false, the metadata lists no logout service (read when the metadata is written). */
        public boolean publishSlo = true;

        /**
         * Takes the service provider's entityID, HTTP-POST ACS and first logout service from its
         * metadata, as exported by the service provider.
         */
        public Settings spMetadata(File file) throws Exception {
            initOpenSaml();
            EntityDescriptor sp;
            try (InputStream in = new FileInputStream(file)) {
                Element root = XMLObjectProviderRegistrySupport.getParserPool().parse(in).getDocumentElement();
                sp = (EntityDescriptor) XMLObjectProviderRegistrySupport.getUnmarshallerFactory()
                        .getUnmarshaller(root).unmarshall(root);
            }
            SPSSODescriptor descriptor = sp.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
            spEntityId = sp.getEntityID();
            for (AssertionConsumerService acs : descriptor.getAssertionConsumerServices()) {
                if (SAMLConstants.SAML2_POST_BINDING_URI.equals(acs.getBinding())
                        && (spAcsUrl == null || Boolean.TRUE.equals(acs.isDefault()))) {
                    spAcsUrl = acs.getLocation();
                }
            }
            if (!descriptor.getSingleLogoutServices().isEmpty()) {
                SingleLogoutService slo = descriptor.getSingleLogoutServices().get(0);
                spSloUrl = slo.getLocation();
                spSloBinding = SAMLConstants.SAML2_POST_BINDING_URI.equals(slo.getBinding()) ? POST : REDIRECT;
            }
            return this;
        }
    }

    private final Settings settings;
    private final Server server;
    private BasicX509Credential credential;
    private String baseUrl;
    /** {@code http://127.0.0.1:port/idp}. */
    private String entityId;
    private File metadataFile;

    private IdpStub(Settings settings) {
        this.settings = settings;
        this.server = new Server();
    }

    /**
     * Starts the stand-in: loads or makes its signing key, starts its HTTP server on
     * 127.0.0.1:settings.port and writes its metadata into settings.directory.
     */
    public static IdpStub start(Settings settings) throws Exception {
        initOpenSaml();
        IdpStub idp = new IdpStub(settings);
        settings.directory.mkdirs();
        idp.credential = loadOrMakeCredential(new File(settings.directory, KEYSTORE_FILE));
        ServerConnector connector = new ServerConnector(idp.server);
        connector.setHost(HOST);
        connector.setPort(settings.port);
        idp.server.addConnector(connector);
        idp.server.setHandler(idp.new Endpoints());
        idp.server.start();
        idp.baseUrl = "http://" + HOST + ":" + connector.getLocalPort();
        idp.entityId = idp.baseUrl + "/idp";
        idp.metadataFile = new File(settings.directory, METADATA_FILE);
        Files.write(idp.metadataFile.toPath(), idp.metadata().getBytes(StandardCharsets.UTF_8));
        logger.info("IdP stand-in {} listening at {}, metadata in {}", idp.entityId, idp.baseUrl, idp.metadataFile);
        return idp;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public String getEntityId() {
        return entityId;
    }

    public File getMetadataFile() {
        return metadataFile;
    }

    public String getSsoPostUrl() {
        return baseUrl + "/sso/" + POST;
    }

    public String getSsoRedirectUrl() {
        return baseUrl + "/sso/" + REDIRECT;
    }

    public String getSloPostUrl() {
        return baseUrl + "/slo/" + POST;
    }

    public String getSloRedirectUrl() {
        return baseUrl + "/slo/" + REDIRECT;
    }

    /**
     * Runs the stand-in until the process is stopped. Options: -port, -dir, -email, -firstName,
     * -lastName, -spMetadata (file), -spSloBinding (post|redirect), -signBadly, -noSlo.
     */
    public static void main(String[] args) throws Exception {
        Settings settings = new Settings();
        settings.directory = new File("idp-stub");
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            if ("-signBadly".equals(option)) {
                settings.signBadly = true;
                continue;
            }
            if ("-noSlo".equals(option)) {
                settings.publishSlo = false;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + option);
            }
            String value = args[++i];
            switch (option) {
                case "-port": settings.port = Integer.parseInt(value); break;
                case "-dir": settings.directory = new File(value); break;
                case "-email": settings.email = value; break;
                case "-firstName": settings.firstName = value; break;
                case "-lastName": settings.lastName = value; break;
                case "-spMetadata": settings.spMetadata(new File(value)); break;
                case "-spSloBinding": settings.spSloBinding = value; break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
        IdpStub idp = start(settings);
        System.out.println("IdP stand-in entityID: " + idp.getEntityId());
        System.out.println("metadata:     " + idp.getMetadataFile().getAbsolutePath());
        System.out.println("SSO POST:     " + idp.getSsoPostUrl());
        System.out.println("SSO Redirect: " + idp.getSsoRedirectUrl());
        System.out.println("SLO POST:     " + idp.getSloPostUrl());
        System.out.println("SLO Redirect: " + idp.getSloRedirectUrl());
        idp.server.join();
    }

    private static synchronized void initOpenSaml() throws Exception {
        if (ConfigurationService.get(XMLObjectProviderRegistry.class) == null) {
            InitializationService.initialize();
        }
    }

    /** The four endpoints; the path names the service and the binding. */
    private class Endpoints extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
            baseRequest.setHandled(true);
            String[] parts = target.split("/");
            if (parts.length != 3 || !(POST.equals(parts[2]) || REDIRECT.equals(parts[2]))
                    || !("sso".equals(parts[1]) || "slo".equals(parts[1]))) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String binding = parts[2];
            String encoded = request.getParameter("SAMLRequest");
            String relayState = request.getParameter("RelayState");
            try {
                if (encoded == null) {
                    throw new IllegalArgumentException("no SAMLRequest");
                }
                RequestAbstractType samlRequest = parseRequest(encoded, REDIRECT.equals(binding));
                // Requests are accepted from one service provider only, matched by string equality
                // of the Issuer with spEntityId; a real IdP looks each service provider up in its
                // trusted metadata.
                if (samlRequest.getIssuer() == null || !samlRequest.getIssuer().getValue().equals(settings.spEntityId)) {
                    throw new IllegalArgumentException("unknown service provider "
                            + (samlRequest.getIssuer() == null ? null : samlRequest.getIssuer().getValue()));
                }
                if (samlRequest.getDestination() != null
                        && !samlRequest.getDestination().equals(baseUrl + target)) {
                    throw new IllegalArgumentException("Destination " + samlRequest.getDestination() + " is not " + baseUrl + target);
                }
                if ("sso".equals(parts[1])) {
                    if (!(samlRequest instanceof AuthnRequest)) {
                        throw new IllegalArgumentException("expected an AuthnRequest");
                    }
                    // No one is authenticated here: each AuthnRequest is answered at once with a
                    // Success Response for the configured user, and ForceAuthn, IsPassive and
                    // NameIDPolicy are not read. A real IdP signs the user in first and honours
                    // those fields.
                    String xml = sign(loginResponse((AuthnRequest) samlRequest));
                    // The Response always goes to settings.spAcsUrl, even when the AuthnRequest
                    // names another AssertionConsumerServiceURL or index. A real IdP answers at
                    // the endpoint the request asks for, once that endpoint matches the service
                    // provider's metadata.
                    sendForm(response, settings.spAcsUrl, xml, relayState);
                } else {
                    if (!(samlRequest instanceof LogoutRequest)) {
                        throw new IllegalArgumentException("expected a LogoutRequest");
                    }
                    // Logout keeps no session state: the LogoutResponse is Success whatever NameID
                    // or SessionIndex the request carries, and no other service provider is told,
                    // unlike a real IdP's single logout.
                    String xml = sign(logoutResponse((LogoutRequest) samlRequest));
                    String answerBinding = settings.spSloBinding == null ? binding : settings.spSloBinding;
                    if (POST.equals(answerBinding)) {
                        sendForm(response, settings.spSloUrl, xml, relayState);
                    } else {
                        // Here the deflated message still carries its enveloped XML signature, and
                        // the query string gets no SigAlg or Signature parameter. The SAML
                        // HTTP-Redirect binding instead removes the XML signature and signs the
                        // query string.
                        sendRedirect(response, settings.spSloUrl, xml, relayState);
                    }
                }
            } catch (Exception ex) {
                logger.error("IdP stand-in refused {}: {}", target, ex.toString());
                logger.debug("refusal", ex);
                // Refusals are plain HTTP 400 errors carrying the exception message, not a SAML
                // response with a failure status sent back to the service provider.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(ex.getMessage()));
            }
        }
    }

    /** Base64 of the XML, deflated (raw) on the HTTP-Redirect binding unless it is plain XML. */
    private static RequestAbstractType parseRequest(String encoded, boolean redirectBinding) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(encoded);
        if (redirectBinding && data.length > 0 && data[0] != '<') {
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            try (OutputStream out = new InflaterOutputStream(inflated, new Inflater(true))) {
                out.write(data);
            }
            data = inflated.toByteArray();
        }
        Element root = XMLObjectProviderRegistrySupport.getParserPool()
                .parse(new ByteArrayInputStream(data)).getDocumentElement();
        XMLObject object = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
        if (!(object instanceof RequestAbstractType)) {
            throw new IllegalArgumentException("not a SAML request: " + root.getLocalName());
        }
        return (RequestAbstractType) object;
    }

    private Response loginResponse(AuthnRequest authnRequest) {
        Instant now = Instant.now();
        Instant expires = now.plus(Duration.ofMinutes(5));

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());

        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setFormat(NameIDType.EMAIL);
        nameId.setValue(settings.email);
        SubjectConfirmationData confirmationData = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        confirmationData.setRecipient(settings.spAcsUrl);
        confirmationData.setNotOnOrAfter(expires);
        confirmationData.setInResponseTo(authnRequest.getID());
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(confirmationData);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        subject.setNameID(nameId);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setURI(settings.spEntityId);
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        restriction.getAudiences().add(audience);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusSeconds(5));
        conditions.setNotOnOrAfter(expires);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setURI(AuthnContext.PPT_AUTHN_CTX);
        AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        authnContext.setAuthnContextClassRef(classRef);
        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex(newId());
        // The session index is a fresh random ID that is never stored, so a later LogoutRequest is
        // not checked against it.
        authnStatement.setAuthnContext(authnContext);
        assertion.getAuthnStatements().add(authnStatement);

        AttributeStatement attributes = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        addAttribute(attributes, EMAIL_ATTRIBUTE, settings.email);
        addAttribute(attributes, FIRST_NAME_ATTRIBUTE, settings.firstName);
        addAttribute(attributes, LAST_NAME_ATTRIBUTE, settings.lastName);
        assertion.getAttributeStatements().add(attributes);
        assertion.setSignature(newSignature());

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        fillStatusResponse(response, settings.spAcsUrl, authnRequest.getID());
        response.getAssertions().add(assertion);
        return response;
    }

    private LogoutResponse logoutResponse(LogoutRequest logoutRequest) {
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        fillStatusResponse(response, settings.spSloUrl, logoutRequest.getID());
        return response;
    }

    private void fillStatusResponse(StatusResponseType response, String destination, String inResponseTo) {
        response.setID(newId());
        response.setIssueInstant(Instant.now());
        response.setDestination(destination);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);
        response.setSignature(newSignature());
    }

    private void addAttribute(AttributeStatement statement, String name, String value) {
        if (value == null) {
            return;
        }
        XSString attributeValue = XMLObjectProviderRegistrySupport.getBuilderFactory()
                .<XSString>getBuilderOrThrow(XSString.TYPE_NAME)
                .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        attributeValue.setValue(value);
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(name);
        attribute.setNameFormat(Attribute.BASIC);
        attribute.getAttributeValues().add(attributeValue);
        statement.getAttributes().add(attribute);
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    private Signature newSignature() {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        try {
            X509KeyInfoGeneratorFactory keyInfoFactory = new X509KeyInfoGeneratorFactory();
            keyInfoFactory.setEmitEntityCertificate(true);
            signature.setKeyInfo(keyInfoFactory.newInstance().generate(credential));
        } catch (Exception ex) {
            throw new IllegalStateException("cannot build the KeyInfo", ex);
        }
        return signature;
    }

    /**
     * Marshals the message and computes its enveloped signatures, the assertion's before the
     * response's. With signBadly the outer signature value is altered afterwards.
     */
    private String sign(SignableSAMLObject message) throws Exception {
        Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(message).marshall(message);
        if (message instanceof Response) {
            for (Assertion assertion : ((Response) message).getAssertions()) {
                Signer.signObject(assertion.getSignature());
            }
        }
        Signer.signObject(message.getSignature());
        if (settings.signBadly) {
            Element value = (Element) message.getSignature().getDOM()
                    .getElementsByTagNameNS(SignatureConstants.XMLSIG_NS, "SignatureValue").item(0);
            byte[] signatureBytes = Base64.getMimeDecoder().decode(value.getTextContent());
            signatureBytes[0] ^= 1;
            value.setTextContent(Base64.getEncoder().encodeToString(signatureBytes));
        }
        return SerializeSupport.nodeToString(element);
    }

    /** HTTP-POST binding: an auto-submitting form carrying the Base64 XML (not deflated). */
    private static void sendForm(HttpServletResponse response, String url, String xml, String relayState) throws IOException {
        if (url == null) {
            throw new IllegalStateException("the service provider URL is not configured");
        }
        String samlResponse = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        StringBuilder page = new StringBuilder()
                .append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>IdP stand-in</title></head>\n")
                .append("<body onload=\"document.forms[0].submit()\">\n")
                .append("<form method=\"post\" action=\"").append(escape(url)).append("\">\n")
                .append("<input type=\"hidden\" name=\"SAMLResponse\" value=\"").append(samlResponse).append("\">\n");
        if (relayState != null) {
            page.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(escape(relayState)).append("\">\n");
        }
        page.append("<noscript><button type=\"submit\">Continue</button></noscript>\n</form>\n</body></html>\n");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(page.toString());
    }

    /** HTTP-Redirect binding: Base64 of the raw-deflated XML in the query string. */
    private static void sendRedirect(HttpServletResponse response, String url, String xml, String relayState) throws IOException {
        if (url == null) {
            throw new IllegalStateException("the service provider URL is not configured");
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder location = new StringBuilder(url)
                .append(url.contains("?") ? '&' : '?')
                .append("SAMLResponse=")
                .append(URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8));
        if (relayState != null) {
            location.append("&RelayState=").append(URLEncoder.encode(relayState, StandardCharsets.UTF_8));
        }
        response.setHeader("Location", location.toString());
        response.setStatus(HttpServletResponse.SC_FOUND);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Metadata of this IdP: the signing certificate and both bindings of SSO and SLO. */
    private String metadata() throws Exception {
        KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoSupport.addCertificate(keyInfo, credential.getEntityCertificate());
        KeyDescriptor keyDescriptor = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        keyDescriptor.setUse(UsageType.SIGNING);
        keyDescriptor.setKeyInfo(keyInfo);

        IDPSSODescriptor descriptor = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        descriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // The metadata says AuthnRequests need not be signed, and the handler never looks for a
        // signature on them either.
        descriptor.setWantAuthnRequestsSigned(false);
        descriptor.getKeyDescriptors().add(keyDescriptor);
        if (settings.publishSlo) {
            descriptor.getSingleLogoutServices().add(endpoint(SingleLogoutService.DEFAULT_ELEMENT_NAME,
                    SAMLConstants.SAML2_POST_BINDING_URI, getSloPostUrl()));
            descriptor.getSingleLogoutServices().add(endpoint(SingleLogoutService.DEFAULT_ELEMENT_NAME,
                    SAMLConstants.SAML2_REDIRECT_BINDING_URI, getSloRedirectUrl()));
        }
        NameIDFormat nameIdFormat = build(NameIDFormat.DEFAULT_ELEMENT_NAME);
        nameIdFormat.setURI(NameIDType.EMAIL);
        descriptor.getNameIDFormats().add(nameIdFormat);
        descriptor.getSingleSignOnServices().add(endpoint(SingleSignOnService.DEFAULT_ELEMENT_NAME,
                SAMLConstants.SAML2_POST_BINDING_URI, getSsoPostUrl()));
        descriptor.getSingleSignOnServices().add(endpoint(SingleSignOnService.DEFAULT_ELEMENT_NAME,
                SAMLConstants.SAML2_REDIRECT_BINDING_URI, getSsoRedirectUrl()));

        EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(entityId);
        entity.getRoleDescriptors().add(descriptor);
        Element element = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(entity).marshall(entity);
        return SerializeSupport.prettyPrintXML(element);
    }

    private static <T extends Endpoint> T endpoint(QName name, String binding, String location) {
        T endpoint = build(name);
        endpoint.setBinding(binding);
        endpoint.setLocation(location);
        return endpoint;
    }

    private static <T extends XMLObject> T build(QName name) {
        return XMLObjectProviderRegistrySupport.getBuilderFactory().<T>getBuilderOrThrow(name).buildObject(name);
    }

    private static String newId() {
        return "_" + UUID.randomUUID();
    }

    /** Reuses the key store in the directory, or makes an RSA key with a ten-year self-signed certificate. */
    private static BasicX509Credential loadOrMakeCredential(File file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            Instant now = Instant.now();
            X500Name name = new X500Name("CN=IdP stand-in (development and tests only)");
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()),
                            Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(Duration.ofDays(3650))),
                            name, keyPair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            keyStore.load(null, null);
            keyStore.setKeyEntry("idp", keyPair.getPrivate(), KEYSTORE_PASSWORD, new Certificate[]{certificate});
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, KEYSTORE_PASSWORD);
            }
        }
        return new BasicX509Credential((X509Certificate) keyStore.getCertificate("idp"),
                (PrivateKey) keyStore.getKey("idp", KEYSTORE_PASSWORD));
    }
}
