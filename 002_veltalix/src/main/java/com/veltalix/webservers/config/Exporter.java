/*
 * Builds SAML 2.0 service provider metadata as a pretty-printed XML string. getSpMetadata uses
 * OpenSAML builders to assemble one EntityDescriptor holding one SPSSODescriptor. That descriptor
 * has the SAML 2.0 protocol, signed assertions required, and optionally signed AuthnRequests with
 * key descriptors built from the keystore's certificates. It also carries an unspecified NameID
 * format, one HTTP-POST assertion consumer service and one HTTP-Redirect logout service. The tree
 * is then marshalled to a DOM element and serialized. Keystore and marshalling errors are logged
 * rather than thrown; a marshalling failure returns an empty string.
 */
package com.veltalix.webservers.config;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.AssertionConsumerServiceBuilder;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.KeyDescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.NameIDFormatBuilder;
import org.opensaml.saml.saml2.metadata.impl.SPSSODescriptorBuilder;
import org.opensaml.saml.saml2.metadata.impl.SingleLogoutServiceBuilder;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.KeyName;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.impl.KeyInfoBuilder;
import org.opensaml.xmlsec.signature.impl.KeyNameBuilder;
import org.opensaml.xmlsec.signature.impl.X509CertificateBuilder;
import org.opensaml.xmlsec.signature.impl.X509DataBuilder;
import org.w3c.dom.Element;

/**
 * Plain Java class for exporting SP Metadata
 *
 */
@Singleton
public class Exporter {

    private static final Logger logger = LogManager.getLogger(Exporter.class);

    /**
     * The class holds no state besides the logger, so the singleton can serve concurrent callers
     * without sharing data between calls.
     */
    @Inject
    public Exporter() {
    }

    /**
     * signRequest sets the AuthnRequestsSigned flag and also decides whether sslKeystore is read
     * at all. When it is false the keystore is never touched, so it may be null.
     */
    public String getSpMetadata(String entityId, boolean signRequest, KeyStore sslKeystore, String acsLocation, String redirectLogoutLocation) {
        logger.debug("Creating service provider metadata");
        //init metadata builders
        XMLObjectBuilderFactory factory = XMLObjectProviderRegistrySupport.getBuilderFactory();
        // Builders come from the OpenSAML registry, so OpenSAML must be initialized before this
        // runs; each builder is cast to its concrete type.
        EntityDescriptorBuilder edBuilder = (EntityDescriptorBuilder) factory.getBuilder(EntityDescriptor.DEFAULT_ELEMENT_NAME);

        //build entity descriptor
        EntityDescriptor ed;
        ed = edBuilder.buildObject();
        ed.setEntityID(entityId);

        //build sp metadata
        SPSSODescriptorBuilder spBuilder;
        spBuilder = (SPSSODescriptorBuilder) factory.getBuilder(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        SPSSODescriptor sp = spBuilder.buildObject();
        sp.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
        // Signed assertions are required whatever signRequest says.
        sp.setWantAssertionsSigned(true);
        sp.setAuthnRequestsSigned(signRequest);

        //if we are sending signed requests, we need to put the certificate in the metadata; the keystore can hold multiple
        if (sp.isAuthnRequestsSigned()) {
            try {
                // KeyStore.aliases throws KeyStoreException if the keystore was not loaded; the
                // catch below handles that.
                Enumeration<String> aliases = sslKeystore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Each alias yields one KeyDescriptor, so a keystore with two aliases produces
                    // two descriptors. The cast assumes each entry holds an X.509 certificate.
                    X509Certificate c = (X509Certificate) sslKeystore.getCertificate(alias);

                    X509CertificateBuilder xcBuilder = (X509CertificateBuilder) factory.getBuilder(org.opensaml.xmlsec.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
                    org.opensaml.xmlsec.signature.X509Certificate x509 = xcBuilder.buildObject();
                    // The DER-encoded certificate goes in as Base64 from the basic encoder, which
                    // adds no line breaks.
                    x509.setValue(Base64.getEncoder().encodeToString(c.getEncoded()));

                    X509DataBuilder xBuilder = (X509DataBuilder) factory.getBuilder(X509Data.DEFAULT_ELEMENT_NAME);
                    X509Data x509data = xBuilder.buildObject();
                    x509data.getX509Certificates().add(x509);

                    KeyInfoBuilder kiBuilder = (KeyInfoBuilder) factory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
                    KeyNameBuilder knBuilder = (KeyNameBuilder) factory.getBuilder(KeyName.DEFAULT_ELEMENT_NAME);
                    KeyInfo ki = kiBuilder.buildObject();
                    KeyName kn = knBuilder.buildObject();
                    // Every descriptor gets the same fixed KeyName, whichever alias it came from.
                    kn.setValue("Keeper SSO Connect");
                    ki.getKeyNames().add(kn);
                    ki.getX509Datas().add(x509data);

                    KeyDescriptorBuilder kdBuilder = (KeyDescriptorBuilder) factory.getBuilder(KeyDescriptor.DEFAULT_ELEMENT_NAME);
                    KeyDescriptor kd = kdBuilder.buildObject();
                    // No use attribute is set, so SAML metadata treats the key as valid for both
                    // signing and encryption.
                    kd.setKeyInfo(ki);

                    sp.getKeyDescriptors().add(kd);
                }
            } catch (KeyStoreException | CertificateEncodingException e) {
                // An exception ends the loop early. Descriptors added before it stay, and the rest
                // of the metadata is still built.
                logger.warn("Get SP Metadata", e);
            }
        }

        NameIDFormatBuilder nfBuilder = (NameIDFormatBuilder) factory.getBuilder(NameIDFormat.DEFAULT_ELEMENT_NAME);
        NameIDFormat nameFormat = nfBuilder.buildObject();
        nameFormat.setURI("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        sp.getNameIDFormats().add(nameFormat);

        //support only httppost for acs
        AssertionConsumerServiceBuilder acsBuilder;
        acsBuilder = (AssertionConsumerServiceBuilder) factory.getBuilder(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        AssertionConsumerService acs = acsBuilder.buildObject();

        // Index 0 with isDefault marks this single endpoint as the default assertion consumer
        // service.
        acs.setIndex(0);
        acs.setIsDefault(true);
        acs.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        acs.setLocation(acsLocation);
        sp.getAssertionConsumerServices().add(acs);

        //support only Http redirect for SLO
        SingleLogoutServiceBuilder slsBuilder;
        slsBuilder = (SingleLogoutServiceBuilder) factory.getBuilder(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        SingleLogoutService sls = slsBuilder.buildObject();
        sls.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        sls.setLocation(redirectLogoutLocation);
        sp.getSingleLogoutServices().add(sls);

        // The SP descriptor is attached only once it is fully populated, just before marshalling.
        ed.getRoleDescriptors().add(sp);
        try {
            // The marshaller also comes from the OpenSAML registry, so it depends on the same
            // initialization as the builders.
            Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(ed);
            // Root element of metadata.
            Element root = marshaller.marshall(ed);
            // Pretty print of metadata.
            return SerializeSupport.prettyPrintXML(root);
        } catch (MarshallingException ex) {
            // This is logged only at debug level, and callers receive "" and must check for it.
            logger.debug("Error printing Service Provider Metadata", ex);
        }
        return "";
    }
}
