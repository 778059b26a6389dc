package com.veltalix.util;

import com.veltalix.webservers.serviceprovider.IdentityProviderMetaData;
import com.veltalix.webservers.serviceprovider.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import javax.xml.bind.ValidationException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.GlobalParserPoolInitializer;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallerFactory;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.saml.common.SAMLException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoGeneratorManager;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.X509Data;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

public class SamlResponseUtil {
	
	// Some tags for fields returned to the UI after an error occurs
	public static final String INVALID_USER_SESSION = "Invalid user session";
	public static final String RESPONSE_SIGNED = "responseSigned";
	public static final String RESPONSE_NOT_SIGNED = "response_not_signed";
	public static final String INVALID_SIGNING_KEY = "invalid_signing_key";
	public static final String SAMLNameID = "SAML.NameID";
	public static final String SAMLSessionIndex = "SAML.SessionIndex";
	public static final String SAML_DS_NS = "http://www.w3.org/2000/09/xmldsig#";
	
	// query parameters
	public static final String SESSION_ID_PARAM = "session_id";
	
	public static final String ERROR_PARAMS_ERROR = "error";
	public static final String ERROR_PARAMS_ERROR_MESSAGE = "errorMessage";
	public static final String ERROR_PARAMS_USER_INSTRUCTIONS = "userInstructions";
	
	// Here are some generic error descriptions
	public static final String SAML_GENERIC_ERROR_MESSAGE = "An error occurred during login or logout";
	public static final String SAML_GENERIC_USER_INSTRUCTIONS = "Please forward the above message to your network administrator.";
	public static final Map<String, Object> ERROR_RESPONSE_PARAMS = new HashMap<String,Object>() {
		private static final long serialVersionUID = 5046329570734949853L;

		{
		    put("doClose", false);
		    put(ERROR_PARAMS_ERROR, true);
		    put(ERROR_PARAMS_ERROR_MESSAGE, SAML_GENERIC_ERROR_MESSAGE);
		    put(ERROR_PARAMS_USER_INSTRUCTIONS, SAML_GENERIC_USER_INSTRUCTIONS);
		    put("token", new JSONObject().put(ERROR_PARAMS_ERROR, true).toString());
		}
	};
	// where appropriate, ask the local Keeper administrator to check in 
	public static final String SAML_GENERIC_LOCAL_KEEPER_ADMIN_INSTRUCTIONS = "Please ask your local Keeper administrator to check into this problem.";
	
	// Some specific error messages for SAML dialog.  These need to be localized!
	public static final String SAML_NO_RESPONSE_ERROR_MESSAGE = "The IdP did not send a SAML Response as expected.";
	public static final String SAML_NO_RESPONSE_USER_INSTRUCTIONS = "Please forward the above message to your network administrator.";
	public static final String SAML_CANT_PARSE_ERROR_MESSAGE = "We are unable to parse the SAML Response from the IDP: ";
	public static final String SAML_CANT_PARSE_USER_INSTRUCTIONS = "Please ask your network administrator to look at the messages in the SSO Connect SAML debugger.";
	public static final String SAML_FAILURE_USER_INSTRUCTIONS = "Please forward the above message to your network administrator.";
	public static final String SAML_NOT_VALIDATED_USER_INSTRUCTIONS = "Please correct the error or forward this message to your network administrator.";
	public static final String SAML_NO_EMAIL_ADDRESS_USER_INSTRUCTIONS = "Please ask your network administrator to update the IdP SSO configuration.";
	public static final String SAML_CANT_COMMIT_PASSWORD_USER_INSTRUCTIONS = "Please ask your local Keeper administrator to check into this problem.";
	public static final String SAML_USER_DOESNT_EXIST_USER_INSTRUCTIONS = "Please ask your local Keeper administrator to check into this problem.";
	public static final String SAML_CANT_DECRYPT_USER_DATA_USER_INSTRUCTIONS = "Please ask your local Keeper administrator to check into this problem.";
	public static final String SAML_INVALID_USER_SESSION_USER_INSTRUCTIONS = "Please try again or ask your network administrator to look into the problem.";
	
	public static final int MAX_TIME_OFFSET = 120; //in seconds
    public static final Map<String, String> errorsAndInstructions = new HashMap<>();
    static {
    	// Default messages and instructions go in the hashmap here
    	errorsAndInstructions.put(SAML_NO_RESPONSE_ERROR_MESSAGE, SAML_FAILURE_USER_INSTRUCTIONS);
    }
    
	private static final Logger logger = LogManager.getLogger(SamlResponseUtil.class);
    private static BasicParserPool xmlParserPool;
    public static boolean USE_SAML_SIGNATURE_VALIDATION = true; // use OpenSAML signature validation instead of the XML DSIG check

    public static boolean isSamlBootstrapped = false;

    static { initialize(); }

    private static void initParserPool() throws ComponentInitializationException {
    	logger.info("Begin initParserPool");
        if (xmlParserPool == null) {
        	xmlParserPool = new BasicParserPool();
        	logger.debug("Creating initial Parser Pool with initialization status {}", xmlParserPool.isInitialized());
        }
        if (!xmlParserPool.isInitialized()) {
        	logger.info("Initializing Parser Pool with security settings");
            xmlParserPool.setMaxPoolSize(20);
            xmlParserPool.setXincludeAware(Boolean.FALSE);

            Map<String, Boolean> features = new HashMap<>();
            features.put("http://apache.org/xml/features/disallow-doctype-decl",Boolean.TRUE);
            features.put("http://apache.org/xml/features/validation/schema/normalized-value",Boolean.FALSE);
            features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd",Boolean.FALSE);
            features.put("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
            features.put("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
            features.put("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);

            xmlParserPool.setBuilderFeatures(features);
            xmlParserPool.initialize();
        } else {
        	logger.error("Attempting to initialize Parser Pool that is already initialized");
        }
    }

    public static final BasicParserPool getXmlParserPool() throws ComponentInitializationException {
    	if (xmlParserPool == null || !xmlParserPool.isInitialized()) {
    		initParserPool();
    	}
    	return xmlParserPool;
    }

    public static void initialize() {
        if (isSamlBootstrapped) {
            return;
        }
        
        try {
            logger.info("Bootstrapping OpenSAML library.");
            InitializationService.initialize();
            if (XMLObjectProviderRegistrySupport.getParserPool() == null) {
                GlobalParserPoolInitializer gppiInitializer = ConfigurationService.get(GlobalParserPoolInitializer.class);
                if (gppiInitializer == null) {
                    gppiInitializer = new GlobalParserPoolInitializer();
                    ConfigurationService.register(GlobalParserPoolInitializer.class, gppiInitializer);
                }
            }
            isSamlBootstrapped = true;
        } catch (InitializationException ex) {
            logger.error("unable to perform SAML library bootstrap", ex);
        }
    }

    /**
     * This is used to parse a SAML Response. No validation is performed, and we catch many exceptions.
     *
     * @param samlResponse The base 64 encoded SAML response
     * @param inflate whether a deflated response may be inflated
     * @return Parsed response
     */
    public StatusResponseType parseSamlResponse(String samlResponse, boolean inflate) throws SAMLException {
    	if (samlResponse == null || samlResponse.length() == 0) {
    		return null;
    	}
    	byte[] decoded = null;

    	try {
        	decoded = Base64.getMimeDecoder().decode(samlResponse);
        } catch (IllegalArgumentException iax) {
        	decoded = samlResponse.getBytes(StandardCharsets.UTF_8);
        }
    	try {
    		if (decoded.length > 2 && (decoded[0] != '<' || decoded[decoded.length-1] != '>')) { // not clear text xml
		    	int cnt = 0;
		    	for (byte b : decoded) {
		    		if (b < 0) {
		    			cnt++;
		    		}
		    	}
		    	if (inflate && cnt * 3 > decoded.length) {
		    		 // more than 33% is extended characters - inflate data
			    	try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			    		Inflater inflater = new Inflater(true);
						try (InflaterOutputStream ios = new InflaterOutputStream(baos, inflater)) {
							ios.write(decoded);
						} catch (IOException iox) {
				    		if (logger.isDebugEnabled()) {
					    		logger.debug("Inflation error: {}", ExceptionUtil.stacktraceToString(iox));
				    		}
						}
						if (baos.size() > decoded.length) { // if inflation succeeded
			    			decoded = baos.toByteArray();
						}
			    	} catch (Exception ex) {
			    		if (logger.isDebugEnabled()) {
				    		logger.debug("Inflation error: {}", ExceptionUtil.stacktraceToString(ex));
			    		}
			    	}
		    	}
        	}
	    	Document doc = getXmlParserPool().getBuilder().parse(new InputSource(new InputStreamReader(new ByteArrayInputStream(decoded), StandardCharsets.UTF_8)));

    		Element root = doc.getDocumentElement();
    		UnmarshallerFactory factory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
    		return  (StatusResponseType) factory.getUnmarshaller(root).unmarshall(root);
		} catch (Exception ex) {
			logger.error("Incoming SAML: {}", new String(decoded, StandardCharsets.UTF_8), ex);
			throw new SAMLException(ex);
		}
    }
    /**
     * Verifies that the signature matches one of the available certificates. We do a verification ourselves
     * because we have to support multiple providers that are exposing their certs in different ways.
     * These methods throw exceptions because both the signature verify and the cert are required.
     */
    public static void validate(SAMLObject samlObject, Signature signature, Collection<Credential> signingCredentials)
    		throws ValidationException, SignatureException {
        if (signature == null) {
            throw new ValidationException("SAML signature presented for validation is missing");
        }
        KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo != null) {
        	try {
    			List<X509Data> x509Datas = keyInfo.getX509Datas();
    			if (!x509Datas.isEmpty()) {
    				X509Data x509Data = x509Datas.get(0);
    				List<X509Certificate> certs = KeyInfoSupport.getCertificates(x509Data);
    				if (!certs.isEmpty()) {
        				BasicX509Credential credential = new BasicX509Credential(certs.get(0));
        				if (!validateCredential(credential, signingCredentials)) {
        					throw new ValidationException(INVALID_SIGNING_KEY);
        				}
            			SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
                        profileValidator.validate(signature);
                        SignatureValidator.validate(signature, credential);
                        return;
    				}
    			}
        	} catch (SignatureException | CertificateException ex) {
        		// just try the other keys
        	}
        }

        for (Credential signatureValidationCredential : signingCredentials) {
            try {
                if (USE_SAML_SIGNATURE_VALIDATION) {
                    SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
                    profileValidator.validate(signature);
                    SignatureValidator.validate(signature, signatureValidationCredential);
                } else {
                    Element xmlDocument = null;
                    Element xmlSignature = null;
                    try {
                        MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
                        Marshaller marshaller = marshallerFactory.getMarshaller(signature);
                        xmlSignature = marshaller.marshall(signature);
                        signature.setDOM(xmlSignature);

                        marshaller = marshallerFactory.getMarshaller(samlObject);
                        xmlDocument = marshaller.marshall(samlObject);
                        samlObject.setDOM(xmlDocument);

                    } catch (MarshallingException ex) {
                        throw new ValidationException("Error parsing SAML Response during signature validation: " + ex.getMessage(), ex);
                    } catch (NullPointerException nex) {
                        throw new ValidationException("Unable to get a marshaller for the Signature: " + nex.getMessage(), nex);
                    }
                    validateXMLSignature(xmlDocument, xmlSignature, signatureValidationCredential);
                }
                logger.debug("  -> validated signature");
                return;
                
            } catch (ValidationException|SignatureException|NullPointerException ex) {
                logger.debug("Credential did not validate this signature: {}", ex.getMessage());
            } catch (Exception ex) {
            	logger.error("Error validating signature on message from IdP: {}", ex.getMessage(), ex);
            }
        }
        
        logger.debug("  -> signature not validated");
        throw new ValidationException("SAML Signature is not valid");
    }

    /**
     * Checks to see if the cred credential matches any of the public keys in validCredentials.
     * At this point any of the credentials match, it returns true.
     *
     * @param cred Credential under test
     * @param validCredentials credentials to compare
     * @return boolean - true if one of validCredentials matches cred
     */
    public static boolean validateCredential(Credential cred, Collection<Credential> validCredentials) {
    	if (cred.getPublicKey() != null && validCredentials != null) {
        		byte[] credBytes = cred.getPublicKey().getEncoded();
        		for (Credential validCredential : validCredentials) {
        			if (validCredential.getPublicKey() == null) {
        				continue;
        			}
        			byte[] validCredentialBytes = validCredential.getPublicKey().getEncoded();
        			if (Arrays.equals(credBytes, validCredentialBytes)) {
	        			logger.debug("Credential validated");
	        			return true;
        			}
        		}
        		logger.debug("Credential was not validated");
    	} else {
        	logger.debug("Credential not validated because credentials are missing");
    	}
        return false;
    }

    /**
     * Validate the signature for the node.
     */
    public static void validateXMLSignature(Element doc, Element signatureNode, Credential signingCredential) throws ValidationException {
    	String errMessage = "";
    	DOMValidateContext valContext = new DOMValidateContext(signingCredential.getPublicKey(),
                signatureNode);
        
    	NodeList elements = doc.getElementsByTagName("saml2p:Response");
    	if (elements.getLength() == 0) {
    		elements = doc.getElementsByTagName("saml2p:LogoutResponse");
    	}
    	if (elements.getLength() > 0) {
    		Element idElement = (Element) elements.item(0);
    		valContext.setIdAttributeNS(idElement, null, "ID");
    	}
        
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM");
        XMLSignature xmlSignature = null;
        boolean coreValidity;
        try {
			xmlSignature = sigFactory.unmarshalXMLSignature(valContext);
			coreValidity = false;
		} catch (MarshalException ex) {
			logger.debug("Error during XML signature verification: {}", ex.getMessage(), ex);
			throw new ValidationException("Unable to convert SAML signature to XML: " + ex.getMessage());
		}
        try {
			coreValidity = xmlSignature.validate(valContext);
		} catch (XMLSignatureException ex) {
			logger.error("Unable to validate SAML Response because " + ex.getMessage());
    		errMessage = ": " + ex.getMessage();
    	}
        
        // Check core validation status.
        if (!coreValidity) {
        	if (logger.isDebugEnabled()) {
    			try {
					logger.debug("Signature failed core validation");
					boolean sv = xmlSignature.getSignatureValue().validate(valContext);
					logger.debug("  signature value validation status: " + sv);
					// Check the validation status of each Reference.
					Iterator<Reference> refs = xmlSignature.getSignedInfo().getReferences().iterator();
					for (int j=0; refs.hasNext(); j++) {
					    Reference ref = refs.next();
					    boolean refValid = ref.validate(valContext);
					    logger.debug("  ref " + j + ": " + ref + " validity: " + refValid);
					    if (!refValid) {
					    	logger.debug("    digest method: " + ref.getDigestMethod().getAlgorithm());
					    	logger.debug("           digest: " + Base64.getUrlEncoder().encodeToString(ref.getCalculatedDigestValue()));
					    	logger.debug("              URI: " + ref.getURI());
					    }
					}
				} catch (XMLSignatureException ex) {
		    		errMessage += ": " + ex.getMessage();
					logger.debug("Unexpected error while printing debug information about signature validation: " + ex.getMessage());
				}
            } 
            throw new ValidationException("XML Signature validation failed" + errMessage);
        } else {
        	logger.debug("    Signature passed XML signature validation");
        }
                
    }
	
	    /**
	     * Returns the XML document marshalled from samlObject.
	     *
	     * @param samlObject
	     * @return the XML document string
	     */
	    public static String prettyPrintXML(SAMLObject samlObject) {
	        if (samlObject.getDOM() == null) {
	            samlObject.setDOM(marshallObject(samlObject));
	        }
	        try {
	            if (samlObject.getDOM() == null) {
	                return null;
	            }
	            return SerializeSupport.prettyPrintXML(samlObject.getDOM());
	        } catch (Exception ex) {
	                logger.debug("Error trying to pretty print " + samlObject.getDOM());
	                return null;
	        }
	    }
		
	    /**
	     * Returns the XML document of xmlObject.
	     *
	     * @param xmlObject
	     * @return the XML document string
	     */
	    public static String prettyPrintXML(XMLObject xmlObject) {
	        try {
	            if (xmlObject.getDOM() == null) {
	                return null;
	            }
	            return SerializeSupport.prettyPrintXML(xmlObject.getDOM());
	        } catch (Exception ex) {
	                logger.debug("Error trying to pretty print " + xmlObject.getDOM());
	                return null;
	        }
	    }
		
	
	    public static String xmlToString(Document doc, org.w3c.dom.Node node) {
	    	try {
		        DOMImplementationLS serializerFactory = (DOMImplementationLS) doc.getImplementation();
			    LSSerializer serializer = serializerFactory.createLSSerializer();
		        return serializer.writeToString(node);
		    } catch (Exception ex) {
		    	logger.error("Exception converting XML to String: ", ex);
		    }
	        return "failed";
	    }
	    
	    public static Element marshallObject(XMLObject object) {
	        if (object.getDOM() == null) {
	        	Marshaller m = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object);
	        	if (m == null) {
	        		throw new IllegalArgumentException("No marshaller for " + object);
	        	}
	        	try {
	        		return m.marshall(object);
	        	} catch (MarshallingException ex) {
	        		logger.error("Error marshaling SAML object", ex);
	        		return null;
	        	}
	        } else {
	        	return object.getDOM();
	        }
	    }
	    
		/**
		 * Encodes a SAML response for use in a HTTP Redirect Binding or HTTP Post Binding
		 * @param samlString
		 * @param deflate
		 * @return the encoded response
		 * @throws IOException 
		 */
		public static String encodeResponse(String samlString, boolean deflate) throws IOException {
	        /* Encode the SAMLResponse */
			try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
		        if (deflate) {
		            Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		            try (DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream, deflater)) {
		                deflaterOutputStream.write(samlString.getBytes());
		            }
		        } else {
		            byteArrayOutputStream.write(samlString.getBytes());
		        }
		        return Base64.getEncoder().encodeToString(byteArrayOutputStream.toByteArray());
		    }
	    }

	/**
	 * @return the response status
	 */
	public static JSONObject getStatus(StatusResponseType response) {
		Status status = response.getStatus();
		if (status == null) {
			return SamlStatusCodeInfo.getMissingStatusResponse();
		}
		StatusCode statusCode = status.getStatusCode();
		String statusCodeUri = statusCode != null ? statusCode.getValue() : null;
		StatusMessage statusMessage = status.getStatusMessage();
		String statusMessageStr = statusMessage != null ? statusMessage.getValue() : null;
		return SamlStatusCodeInfo.getStatus(statusMessageStr != null ? statusMessageStr : statusCodeUri);
	}
	
	
	/**
	 * Check the SAML response status and return a list of name-value pairs for the user attributes.
	 * If the response isn't signed, we use some rules to decide if the response will be accepted.
	 * @return the name value pairs from the Assertions
	 */
	public static Map<String, String> getSamlAttributesAndValidateSamlResponse(StatusResponseType response, IdentityProviderMetaData identityProviderMetaData, String myEntityId, String destinationUrl, SSLUtils samlUtils)
			throws ValidationException, SignatureException {
		boolean isResponseSigned = false;
		if (response.getSignature() != null) {
			logger.debug("Validating SAML Response signature");
			validate(response, response.getSignature(), identityProviderMetaData.getSignCredential() );
			isResponseSigned = true;
		}
		// Validate the assertions
		List<Assertion> allAssertions = getAllAssertions(response, samlUtils);
		try {
			checkForSamlHacking(response, allAssertions);
		} catch (ValidationException vex) {
			throw vex;
		} catch (Exception ex) {
			logger.error("Error while checking SAML object for hacks: {}", ex.getMessage(), ex);
			throw new ValidationException("Error while checking SAML object for hacks: " + ex.getMessage());
		}
		
		Status status = response.getStatus();
		if (status == null) {
			throw new ValidationException("Status not found");
		}
		String statusValue = status.getStatusCode().getValue();

		if (!statusValue.equals(StatusCode.SUCCESS)) {
			throw new ValidationException("StatusCode is not successful: " + statusValue );
		}

		// Look at the destination
		if (response.getDestination() == null || !response.getDestination().equals(destinationUrl)) {
			throw new ValidationException("SAML Destination is invalid: " + response.getDestination() + ", expecting " + destinationUrl);
		}

		// Make sure the SAML time matches the local time to within a reasonably small offset
		Instant issueInstant = response.getIssueInstant();
		Instant now = Instant.now();
		if (issueInstant != null) {
			long seconds = Math.abs(issueInstant.getEpochSecond() - now.getEpochSecond());
    		if (seconds > MAX_TIME_OFFSET) {
				throw new ValidationException("System time differs from IdP time by more than " + MAX_TIME_OFFSET + " seconds");
			}
		}
		
		// Verify that the issuer is as we expect
		Issuer issuer = response.getIssuer();
		if (issuer != null && issuer.getValue() != null && 
			!issuer.getValue().equals(identityProviderMetaData.getEntityId()) ) {
			throw new ValidationException("Issuer is invalid");
		}

		//
		// Each assertion must pass inspection in at least one way
		//
		Map<String, String> attributes = new HashMap<>(); // collects the SAML attributes of the valid assertions
		int numValidAssertions = 0;
		int numValidAssertionsSigned = 0;
		for (Assertion assertion : allAssertions) {
			boolean isSigned = false;
			if (assertion.isSigned()) {
				try {
					logger.debug("Validating signature of Assertion from the SAML Response");
					validate(response, assertion.getSignature(), identityProviderMetaData.getSignCredential());
					isSigned = true;
				} catch (ValidationException ex) {
					throw new ValidationException("Assertion signature is invalid");
				}
			}
			// Check that the subject is applicable to our destination 
			Subject subject = assertion.getSubject();
			if (subject != null && !subject.getSubjectConfirmations().isEmpty()) {
				
				boolean recipientFound = false;
				for (SubjectConfirmation sc : subject.getSubjectConfirmations()) {
					
					SubjectConfirmationData scd = sc.getSubjectConfirmationData();
					if (scd == null) {
						// no recipients
						continue;
					}
					Instant dt = scd.getNotBefore(); 
					if (dt != null) {
						dt = dt.minusSeconds(30);
						if (dt.isAfter(Instant.now())) {
							logger.debug("Assertion Ignored: SubjectConfirmation is not valid yet (check notBefore)");
							continue; // ignore this confirmation
						}
					}
					dt = scd.getNotOnOrAfter();
					if (dt != null) {
						dt = dt.plusSeconds(30); // plus or minus 30 second window
						if (dt.isBefore(Instant.now())) {
							logger.debug("Assertion Ignored: SubjectConfirmation expired (check notOnOrAfter)");
							continue; // ignore this confirmation
						}
					}
					logger.debug("Checking Recipient {}, expecting {}", scd.getRecipient(), destinationUrl);
					// Accept either the destination URL or our entity id as recipient
					if (destinationUrl.equals(scd.getRecipient())) {
						recipientFound = true;
						break;
					}
					if (myEntityId.equals(scd.getRecipient())) {
						recipientFound = true;
						break;
					}
				}
				if (!recipientFound) {
					logger.warn("Assertion Ignored: SubjectConfirmation: Recipient was not this endPoint");
					continue; // ignore this assertion
				}
				// Get the name also from <NameID>
				NameID nameId = subject.getNameID();
				if (nameId != null) {
					String value = nameId.getValue();
					if (!StringUtils.isBlank(value)) {
						// TODO: check name format?
						attributes.put(SAMLNameID, value);
					}
				}
				for (AuthnStatement stmt : assertion.getAuthnStatements()) {
					String sessionIndex = stmt.getSessionIndex();
					if (!StringUtils.isBlank(sessionIndex)) {
						attributes.put(SAMLSessionIndex, sessionIndex);
					}
				}
			} // end of subject processing

			Conditions conditions = assertion.getConditions();
			if (conditions != null) {
				Instant dt = conditions.getNotBefore();
				if (dt != null) {
					dt = dt.minusSeconds(30);
					if (dt.isAfter(Instant.now())) {
						logger.debug("Assertion Ignored: Conditions expired (check notBefore)");
						continue; // ignore this assertion
					}
				}
				dt = conditions.getNotOnOrAfter();
				if (dt != null) {
					dt = dt.plusSeconds(30); // plus or minus 30 second window
					if (dt.isBefore(Instant.now())) {
						logger.debug("Assertion Ignored: Conditions expired (check notOnOrAfter)r");
						continue; // ignore this assertion
					}
				}
				boolean audienceFound = false;
				for (AudienceRestriction ar : assertion.getConditions().getAudienceRestrictions()) {
					for (Audience a : ar.getAudiences()) {
						if (a.getURI() != null && (a.getURI().equals(myEntityId) || a.getURI().equals(destinationUrl))) {
							audienceFound = true;
							break;
						} else {
							logger.debug("WARNING: Assertion audience {} doesn't match {}", a.getURI(), myEntityId);
						}
					}
					if (audienceFound) {
						break;
					}
				}
				if (!audienceFound) {
					logger.debug("Assertion Ignored: Conditions: Audience URI not found.  Expecting {}", myEntityId);
					continue;
				}
			} // end of special Conditions processing
			
			// We have made it through - we can get the rest of the attributes.
			// If the Assertion wasn't signed, the response must be signed or the assertions must
			// be in place from a signed response, otherwise, we throw an exception and refuse the
			// response.
			for (AttributeStatement stmt : assertion.getAttributeStatements()) {
				for (Attribute attr : stmt.getAttributes()) {
					String name = attr.getName();
					for (XMLObject value : attr.getAttributeValues()) {
						String attrValue = null;
						if (value instanceof org.opensaml.core.xml.schema.XSString) {
							attrValue = ((org.opensaml.core.xml.schema.XSString)value).getValue();
						} else if (value instanceof org.opensaml.core.xml.schema.XSAny) {
							// some IdPs wrap their attribute values within an XSAny element
							attrValue = ((XSAny)value).getTextContent();
						}
						if (!StringUtils.isBlank(attrValue)) {
							attributes.put(name, attrValue);
						}
					}
				}
			}
			// this assertion was valid
			numValidAssertions++;
			if (isSigned) {
				numValidAssertionsSigned++;
			}
		}	
		// After all the work, we still have to decide about unsigned responses and assertions
		if (! isResponseSigned) {
			// If the response is not signed, then the assertions must be signed and the Signature
			// needs to pass validation. 
			if (numValidAssertions != numValidAssertionsSigned || numValidAssertionsSigned == 0) {
				throw new ValidationException(SamlStatusCodeInfo.getMessage(RESPONSE_NOT_SIGNED));
			}
		}
		attributes.put(RESPONSE_SIGNED, "true");
		return attributes;
	}
	
	/** 
	 * The SAML XML packets can be used to exploit bugs/security issues in poorly written applications.
	 * Syntactically valid XML can produce a validatable SAML object, for example:
	 * 
	 * A standalone Signature which points at a valid Assertion outside of this XML packet. When the XML
	 * is unmarshalled, the Signature ends up as a child of the Response.
	 *
	 * Multiple Responses, even if the last one is innocent, can contain many elements (such as Assertions)
	 * that would be parsed into the dominant Response. Some of the Assertions could be valid but others
	 * might not be.
	 *
	 * This method rejects nested Response elements, conflicting NameIDs, duplicate Assertion IDs and
	 * misplaced Assertions.
	 */
	public static void checkForSamlHacking(StatusResponseType generalResponse, List<Assertion> allAssertions)
			throws ValidationException, UnmarshallingException {
		// Check for corrupted SAML objects that don't accurately reflect their XML equivalents
		Element responseElt = generalResponse.getDOM();
		if (responseElt == null) {
			// This only occurs if we are processing a SAML object instead of parsing one - rebuild it from
			// its XML representation
			generalResponse = recreateSamlObject(generalResponse);
			if (generalResponse != null) {
				responseElt = generalResponse.getDOM();
			}
		}
		if (responseElt == null) {
			throw new ValidationException("Unable to build DOM from SAML input");
		}
		
		NodeList responseElements = responseElt.getElementsByTagNameNS("*","Response");
		if (responseElements == null || responseElements.getLength() == 0) {
			// in case this is a response to a logout 
			responseElements = responseElt.getElementsByTagNameNS("*","LogoutResponse");
		}
		if (responseElements != null && responseElements.getLength() > 0) {
			throw new ValidationException("Incorrect number of Response elements in the SAML response");
		}
		
		NodeList nameIdElements = responseElt.getElementsByTagNameNS("*","NameID");		
		Set<String> names = new HashSet<>();
		if (nameIdElements != null && nameIdElements.getLength() > 1) {
			for (int i = 0; i < nameIdElements.getLength(); i++) {
				Node nameElt = nameIdElements.item(i);
				names.add(nameElt.getTextContent());
			}
			if (names.size() > 1) {
				throw new ValidationException("Conflicting NameID elements in SAML");
			}
		}
		
		if (generalResponse instanceof Response) {
			Response response = (Response)generalResponse;
			List<Assertion> assertions = response.getAssertions();
			List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
			
			Set<String> assertionIds = new HashSet<>();
			for (Assertion assertion : allAssertions) {
				assertionIds.add(assertion.getID());
			}
			if (assertionIds.size() != allAssertions.size()) {
				logger.debug("Unacceptable SAML: encountered {} Assertions but {} Assertion IDs.", 
							 assertions.size(), assertionIds.size());
				throw new ValidationException("Malformed SAML assertions");
			}
			
			for (Assertion assertion : assertions) {
				if (assertion.getParent() != null && assertion.getParent().equals(response)) {
					continue;
				}
				throw new ValidationException("Misplaced SAML assertions");
			}
			for (EncryptedAssertion encAssertion : encryptedAssertions) {
				if (encAssertion.getParent() != null && encAssertion.getParent().equals(response)) {
					continue;
				}
				throw new ValidationException("Misplaced SAML EncryptedAssertions");
			}
		}
	}
	
	/**
	 * Rebuilds the SAML object from its XML form.
	 * @param saml the object to rebuild
	 * @return the rebuilt object, or null if it can't be marshalled
	 * @throws UnmarshallingException
	 */
	private static <T extends SAMLObject> T recreateSamlObject(T saml) throws UnmarshallingException {
		Element samlElement = marshallObject(saml);
		if (samlElement == null) {
			return null;
		}
		UnmarshallerFactory factory = XMLObjectProviderRegistrySupport.getUnmarshallerFactory();
		@SuppressWarnings("unchecked")
		T newSaml = (T) factory.getUnmarshaller(samlElement).unmarshall(samlElement);
		// Make sure the new object has a DOM.
		recreateDOM(newSaml);
		return newSaml;
	}
	
	private static void recreateDOM(SAMLObject saml) {
		if (saml.getDOM() == null) {
			saml.setDOM(marshallObject(saml));
		}
	}
	
	/**
	 * Handle the unique cases for Responses and LogoutResponses and enumerate the Assertions in a single list.
	 */
	public static List<Assertion> getAllAssertions(StatusResponseType saml, SSLUtils samlUtils) {
		List<Assertion> allAssertions = new ArrayList<>();
		if (!(saml instanceof LogoutResponse)) {
			allAssertions.addAll(((Response)saml).getAssertions());
			
			List<EncryptedAssertion> encryptedAssertions = ((Response)saml).getEncryptedAssertions();
			if (samlUtils.getSigningCredential().isPresent() &&
				encryptedAssertions != null &&
				encryptedAssertions.size() > 0) {

				Decrypter decrypter = new Decrypter(null, 
				        new StaticKeyInfoCredentialResolver(samlUtils.getSigningCredential().get()),
				        new InlineEncryptedKeyResolver());
				decrypter.setRootInNewDocument(true);
				for (EncryptedAssertion encryptedAssertion : encryptedAssertions) {
					try {
						Assertion assertion = decrypter.decrypt(encryptedAssertion);
						allAssertions.add(assertion);
					} catch (Exception ex) {
						logger.warn("Unable to decrypt SAML Encrypted Assertion", ex);
					}
				}
			}
		}
		return allAssertions;
	}
	
	/**
	 * Returns the assertions of this Response with their signatures removed.
	 */
	public static List<Assertion> getAssertionsUnsigned(StatusResponseType saml) {
		List<Assertion> assertions = new ArrayList<>();
		if (!(saml instanceof LogoutResponse)) {
			assertions.addAll(((Response)saml).getAssertions());
		}
		for (Assertion assertion : assertions) {
			if (assertion.getSignature() != null) {
				assertion.setSignature(null);
			}
		}
		return assertions;
	}
	public static List<EncryptedAssertion> getEncryptedAssertionsUnsigned(StatusResponseType saml, SSLUtils samlUtils) {
		List<EncryptedAssertion> unsignedAssertions = new ArrayList<>();
		if (!(saml instanceof LogoutResponse)) {
			List<EncryptedAssertion> encryptedAssertions = ((Response)saml).getEncryptedAssertions();
			
			if (samlUtils.getSigningCredential().isPresent() &&
				encryptedAssertions != null &&
				encryptedAssertions.size() > 0) {

				Decrypter decrypter = new Decrypter(null, 
				        new StaticKeyInfoCredentialResolver(samlUtils.getSigningCredential().get()),
				        new InlineEncryptedKeyResolver());
				decrypter.setRootInNewDocument(true);
				DataEncryptionParameters encryptParams = new DataEncryptionParameters();
				encryptParams.setEncryptionCredential(samlUtils.getSigningCredential().get());
				encryptParams.setKeyInfoGenerator((new KeyInfoGeneratorManager()).getFactory(samlUtils.getSigningCredential().get()).newInstance());
				Encrypter encrypter = new Encrypter(encryptParams);
				for (EncryptedAssertion encryptedAssertion : encryptedAssertions) {
					try {
						Assertion assertion = decrypter.decrypt(encryptedAssertion);
						if (assertion.getSignature() != null) {
							// re-encrypt the assertion without its signature
							assertion.setSignature(null);
							EncryptedAssertion newEncryptedAssertion = encrypter.encrypt(assertion);
							unsignedAssertions.add(newEncryptedAssertion);
						} else {
							// no signature to remove - keep the original encrypted assertion
							unsignedAssertions.add(encryptedAssertion); 
						}
						assertion.setParent(saml);
					} catch (Exception ex) {
						logger.warn("Unable to decrypt a SAML encrypted assertion.  It will be ignored", ex);
					}
				}
			}
		}
		return unsignedAssertions;
	}
	
	public static String listEnumeration(Enumeration<String> enumeration, Function<String, Object> func) {
		StringBuilder sb = new StringBuilder();
		while (enumeration.hasMoreElements()) {
			sb.append(" ");
			String name = enumeration.nextElement();
			if ("SAMLResponse".equals(name)) {
				continue;
			}
			sb.append(name);
			sb.append("=");
			sb.append(func.apply(name).toString());
		}
		return sb.toString();
	}
	

}
