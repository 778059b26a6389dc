/*
 * Handles the multipart settings form. It applies the host, port and private address fields, then
 * walks every form part to set shared properties, collect sks entries and pick up uploaded key
 * store and SAML files. Afterwards it stores the sks properties, installs the uploads and syncs
 * the shared properties. Shared values are snapshotted up front and restored if the sync fails. A
 * key store upload makes the handler answer and restart both servers early; otherwise the reply is
 * written at the end. After a success or a sync failure, the configuration is re-initialized, and
 * a failed initialization stops the service.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.encryption.EncryptionConstants;
import com.veltalix.sso.SsoConnect;
import com.veltalix.sso.api.SsoSetSetting;
import com.veltalix.typesafety.DataPath;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.SamlFileName;
import com.veltalix.util.ConfigurationProperty;
import com.veltalix.util.sks.SecureKeyStorageType;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

public class SaveSettingsHandler extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(SaveSettingsHandler.class);
    private final SamlFileName samlFileName;
    private final Configuration configuration;
    private final SsoSetSetting ssoSetSetting;
    private final KeyStoreName keyStoreName;
    private final SSOWebServer ssoWebServer;
    
    @Inject
    public SaveSettingsHandler(DataPath dataPath, SamlFileName samlFileName, Configuration configuration, SsoSetSetting ssoSetSetting, KeyStoreName keyStoreName, SSOWebServer ssoWebServer) {
        this.samlFileName = samlFileName;
        this.configuration = configuration;
        this.ssoSetSetting = ssoSetSetting;
        this.keyStoreName = keyStoreName;
        this.ssoWebServer = ssoWebServer;

        // The data directory is created when the servlet is built, so the later temp and settings
        // files have a parent folder. mkdirs just returns false when the directory already exists.
        File path = new File(dataPath.getWithoutSeparator());
        path.mkdirs();
      }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // error collects field and upload failures and syncError a failed sync.
        // changePropertiesFile says whether shared settings need publishing, and responded whether
        // the reply has already gone out. errorMessage gathers sentences that are sent as one
        // message.
        boolean error = false;
        boolean syncError = false;
        boolean changePropertiesFile = false;
        boolean responded = false;
        String errorMessage = "";
        
        // This starts empty and is filled from the sks_properties part and from any part whose
        // name starts with sks_.
        Properties sksProperties = new Properties();

        configuration.setLastActiveTime(System.currentTimeMillis());

        try {
            response.setContentType("text/plain");

            if (!configuration.isLoggedIn()) {
                response.getWriter().write(new JSONObject()
                        .put("result", "fail")
                        .put("result_code", "re_login")
                        .put("message", "Please log in")
                        .toString());
                return;
            }

            // Parts are held in these locals during the loop and handled afterwards in a fixed
            // order: sks, key store, SAML, endpoint preferences, then the sync.
            String keyStoreType = "";
            Part sslFile = null;
            Part samlFile = null;
            Part sloEndpointPreference = null;
            Part ssoEndpointPreference = null;

            JSONObject responseJson = new JSONObject();
            
            Properties savedSharedProperties = new Properties();
            savedSharedProperties.putAll(configuration.getSharedProperties());
            
            //Capture the form fields that do not use parts
            try {	
	            keyStoreType = request.getParameter("key_store_type");
	            	            
	            //Check for changes to these params so we can save the changes below
                String host = request.getParameter("sso_connect_host");
                if (!StringUtil.isBlank(host)) {
                	configuration.setSharedProperty("sso_connect_host", host);
                	changePropertiesFile = true;
                }
	            
                //This may be blank
                try {
                	// A missing or non-numeric sso_ssl_port makes parseInt throw, and the
                	// exception is ignored. "8443" is stored, while "0" or "-1" leave the setting
                	// alone.
                	int port = Integer.parseInt(request.getParameter("sso_ssl_port"));
                	if (port > 0) {
                        configuration.setSharedProperty("sso_ssl_port", port);
                        changePropertiesFile = true;
                	}
	            } catch (Exception e) {
	            	//The ssl port doesn't exist for hosts of type SSO
	            }
	            
                String privateIp = request.getParameter("private_ip");
                // The instance file is rewritten only when the IP differs from the stored one. A
                // null parameter leaves it alone.
                if (privateIp != null && !privateIp.equals(configuration.getInstanceProperty("private_ip"))) {
                	configuration.getInstanceProperties().setProperty("private_ip", privateIp);
                    configuration.saveInstanceProperties();
                }
	            					
                String privatePort = request.getParameter("private_port");
                // The port is compared as text against the current one, so "8080" against a stored
                // 8080 writes nothing.
                if (!StringUtils.isBlank(privatePort) && !privatePort.equals(String.valueOf(configuration.getPrivatePort()))) {
                	configuration.getInstanceProperties().setProperty("private_port", privatePort);
                    configuration.saveInstanceProperties();
                }
               
            } catch (Exception e) {
            	error = true;
            	errorMessage += "Unexpected error: " + e.getMessage() + ". ";
            }	            
            
            // Values are read with request.getParameter even while iterating parts. A failure on
            // one part is logged and flagged, and the loop goes on to the next part.
            for (Part part : request.getParts()) {
                 try {
	            	 switch (part.getName()) {
			            	// This replaces the whole sksProperties object. sks_ fields handled
			            	// before this part are dropped, while those after it are added to the
			            	// parsed set.
			            	case "sks_properties" ->  sksProperties = ConfigurationProperty.fromJSON(request.getParameter(part.getName()));
			            	case "ssl_file" -> {
			            		sslFile = part;
			                    // Any ssl_file part, even one with no file chosen, causes the
			                    // shared-properties sync step to run. The SAML part does not set
			                    // this flag.
			                    changePropertiesFile = true;
			            	}
	                        case "saml_file" -> samlFile = part;
	                        case "sso_connect_host", "sso_ssl_port", "key_store_password", "key_store_type", "key_password", "save", "private_ip", "private_port" -> {
	                    		//The above are captured without Parts above
	                    	}
			            
		            		case "slo_endpoint_preference" -> sloEndpointPreference = part;
		                    case "sso_endpoint_preference" -> ssoEndpointPreference = part;
	
	                        case "sign_idp_traffic", "map_first_name", "map_last_name", "map_email", "idp_type" -> {
	                            String value = request.getParameter(part.getName());
	                            if (StringUtil.isBlank(value)) {
	                                // A blank value removes the key. Either call's boolean result
	                                // is ORed in, so one true result keeps the flag set for the
	                                // rest of the loop.
	                                changePropertiesFile |= configuration.removeSharedProperty(part.getName());
	                            } else {
	                                changePropertiesFile |= configuration.setSharedProperty(part.getName(), value);
	                            }
	                        }
	                            
	                        case "key_type" -> {
	                        	String value = request.getParameter(part.getName());
	                        	// A missing key_type value makes trim throw. The catch below then
	                        	// flags the error without adding text to errorMessage.
	                        	EncryptionConstants.KeyType keyType = EncryptionConstants.KeyType.get(value.trim());
	                        	configuration.setKeyType(keyType);
	    	                    changePropertiesFile = true;
	                        }
	                            
	                        default -> {
	                        	// Any other sks_ field joins the sks set under its full form name,
	                        	// prefix included. Names outside all these cases are reported as
	                        	// invalid but do not stop the loop.
	                        	if (part.getName().startsWith("sks_")) {
	                        		sksProperties.put(part.getName(),request.getParameter(part.getName()));
	                        	}
			            
			            		else {
			            			//Capture this error so it can be sent to the user below.
                                    logger.error("invalid field: {}", part.getName());
			                        error = true;
			                        errorMessage += "invalid field: " + part.getName() + ". ";
			            		}
	                        }
	            		}
	            	} catch (Exception e) {
                        logger.error("error processing: {}", part.getName(), e);
	            		error = true;
	            		//Processing will continue.  Responses will be written down at the end.
	            	}
            	}
                
            	try {
                	// This runs even when no sks fields were sent, in which case the configuration
                	// is handed a set holding only the service provider id.
                	configuration.setSksProperties(importSKSProperties(sksProperties));
                	configuration.saveSksProperties();
                } catch (Exception ex) {
	                logger.error("error in SKS property: {}", ex.getMessage(), ex);
	            	error = true;
	            	errorMessage += "error in SKS property: " + ex.getMessage() + ". ";
	            }
            
            //Capture the SSL/TLS certificate				
				try {
					// A part with no chosen file has a blank submitted name and is skipped.
					if (sslFile != null && !StringUtil.isBlank(sslFile.getSubmittedFileName())) {
			            byte[] data = new byte[16 * 1024];
			            // The upload goes to a sibling file named after the key store with a _temp
			            // suffix, so processSSLCert receives it as a file. A leftover temp file is
			            // deleted first.
			            File tempFile = new File(keyStoreName.get() + "_temp");
			            if (tempFile.exists()) {
			                tempFile.delete();
			            }
					
			            if (!tempFile.createNewFile()) {
			                logger.error("Unable to create temp ssl file: {}", tempFile.getAbsolutePath());
			                throw new IllegalStateException("cannot create ssl file");
			            }
					
			            try (FileOutputStream out = new FileOutputStream(tempFile); InputStream inputStream = sslFile.getInputStream()) {
			                int size;
			                // The upload is copied in 16 KiB chunks, and the loop ends when read
			                // returns 0 or -1.
			                while ((size = inputStream.read(data)) > 0) {
			                    out.write(data, 0, size);
			                    out.flush();
			                }
			            }
					
			            ssoSetSetting.processSSLCert(tempFile, request.getParameter("key_store_password"), request.getParameter("key_password"), keyStoreType, true);
					
			            if (tempFile.exists()) {
			                tempFile.delete();
			            }
					
			            // Respond before restarting the servers
			            response.getWriter().write(
		                	responseJson
		                    .put("result", !error && !syncError ? "success" : "fail")
		                    .put("message", errorMessage)
		                    .toString()
		                );
			            // The reply carries only the errors collected so far. responded stops the
			            // later write and the close in finally, so failures after this point do
			            // not reach the client.
			            response.getWriter().close();
			            responded = true;
	
			            // The restart happens mid-request, before the SAML processing and the
			            // shared-properties sync below.
			            ssoWebServer.restartBothServers();
					}
				} catch (Exception e) {
	            	error = true;
                    logger.error("Unable to process ssl file", e);
	            	// This covers a failed temp file creation, a failed copy or a rejection from
	            	// processSSLCert, such as a wrong password.
	            	errorMessage += "Unable to process the Key Store.  Please check the password, format, and file: " + e.getMessage() + ". ";
				}
            
            //Capture the SAML file
            if (samlFile != null && !processSamlFile(samlFile)) {
            	error = true;
            	errorMessage += "Invalid SAML file. Please check the log file.";
            }

         	//Check the endpoint preferences for changes; a form without one leaves it as it is
            String value;
            if (sloEndpointPreference != null) {
                value = request.getParameter(sloEndpointPreference.getName());
                changePropertiesFile |= configuration.setSharedProperty(sloEndpointPreference.getName(), value);
            }
            if (ssoEndpointPreference != null) {
                value = request.getParameter(ssoEndpointPreference.getName());
                changePropertiesFile |= configuration.setSharedProperty(ssoEndpointPreference.getName(), value);
            }
            	              
            if (changePropertiesFile) {
                try {
                    logger.debug("sending shared properties");
                    // The shared setting must sync before the local file is written. The sks
                    // properties are then saved a second time, whether or not the sync worked.
                    if (ssoSetSetting.save(SsoSetSetting.SSOSetting.SHARED, true)) {
                        logger.debug("writing shared properties");
                        configuration.saveSharedProperties();
                    } 
                    else {
                    	syncError = true;
                		logger.error("Unable to sync or save the settings");
                		errorMessage += "Error saving or synchronizing the settings.  Please try again or check your network connection and disk space. ";
                    }
	
                    logger.debug("Writing SKS properties");
                    configuration.saveSksProperties();
                } catch (Exception ex) {
                    logger.error("Unable to sync settings", ex);
            		errorMessage += "Error saving or synchronizing the settings (" + ex.getMessage() +").  Please try again. ";
            		syncError = true;
                }
            }
            
            if (syncError) {
            	//Roll back changes to the properties objects
                logger.debug("SSO Settings sync error.  Rolling back shared.properties values");
                // The map is cleared first, so keys added by this request are dropped rather than
                // left beside the restored values, leaving exactly the snapshot.
                configuration.getSharedProperties().clear();
                configuration.getSharedProperties().putAll(savedSharedProperties);
            }
            
            // This is skipped when the key store branch has already answered.
            if (!responded) {
	            response.getWriter().write(
	            	responseJson
	                	.put("result", !error && !syncError ? "success" : "fail")
	                	.put("message", errorMessage)
	                	.toString()
	            );
            }
        }
        finally {
        	if (!responded) {
        		response.getWriter().close();
        	}
        }

        // This runs after the writer is closed. setRestart and setIsInitialized(false) come before
        // initialize, and if initialize returns false the restart flag is cleared and the service
        // stopped. With only an invalid field, error is true and syncError false, so nothing is
        // reinitialized.
        if (syncError || !error) {
        	//Restart the SSO Connect servers
            configuration.setRestart(true);
            configuration.setIsInitialized(false);
            if (!configuration.initialize()) {
            	configuration.setRestart(false);
                SsoConnect.ssoConnectService.stopService();
            }
        }

    }

    /**
     * Prepares the submitted sks properties for storage. A changed storage type is checked and
     * written to the configuration under its short name. Every other key ending in password is
     * Base64 encoded from UTF-8, so "abc" becomes "YWJj". The shared service provider id is then
     * added. An unknown new type throws IllegalArgumentException, which doPost reports as an sks
     * error.
     */
    private Properties importSKSProperties(Properties sksProperties) {
        String sksTypeName = configuration.getSksProperty("secure_key_storage.type");
        SecureKeyStorageType sksType = SecureKeyStorageType.get(sksTypeName);
        String oldTypeName = sksType == null ? "d8sd89asfd87sf" : sksType.getLongName();

        String newTypeName = sksProperties.getProperty("secure_key_storage.type");
        // The submitted type is compared with the current type's long name. An equal value, or no
        // value at all, keeps the stored type.
        if (newTypeName != null && !newTypeName.equals(oldTypeName)) {
            SecureKeyStorageType newSKStype = SecureKeyStorageType.get(newTypeName);
            if (newSKStype == null) {
                throw new IllegalArgumentException("Unknown SKS type: " + newTypeName);
            }
            logger.debug("Changing SKS type to {}", newTypeName);

        	configuration.setSksProperty("secure_key_storage.type", newSKStype.getName());
            // The submitted set is given the short name as well, so it matches the configuration.
            sksProperties.setProperty("secure_key_storage.type", newSKStype.getName());
            sksType = newSKStype;
            sksTypeName = sksType.getName();
        }

        for (Object entry : sksProperties.keySet()) {
            String key = String.valueOf(entry);
            String val = sksProperties.getProperty(key);
            
            // The type entry is skipped so that its name is never encoded.
            if (key.equals("secure_key_storage.type")) {
                continue;
            }

            if (key.endsWith("password")) {
                val = Base64.getEncoder().encodeToString(val.getBytes(StandardCharsets.UTF_8));
            }

            sksProperties.setProperty(key, val);
        }
        
        // This is copied from the shared settings on every call and overwrites any
        // sso_service_provider_id the form sent.
        sksProperties.setProperty("sso_service_provider_id", configuration.getSharedProperty("sso_service_provider_id"));

        return sksProperties;
    }

    /**
     * Returns true only when a file name was submitted, the upload was copied to the temp SAML
     * path and SsoSetSetting accepted it. A blank name, a copy failure or a rejection each give
     * false.
     */
    private boolean processSamlFile(Part part) {
        if (!StringUtil.isBlank(part.getSubmittedFileName())) {
            String tempFileName = samlFileName.getTemp();

            byte[] data = new byte[16 * 1024];
            File idpMetaDataFile = new File(tempFileName);
            // A temp file left by an earlier upload is removed before writing.
            if (idpMetaDataFile.exists()) {
                idpMetaDataFile.delete();
            }
            try (FileOutputStream out = new FileOutputStream(idpMetaDataFile); InputStream inputStream = part.getInputStream()) {

            	// Read the bytes from the stream
                int size;
                while ((size = inputStream.read(data)) > 0) {
                    out.write(data, 0, size);
                    out.flush();
                }
            } catch (Exception e) {
                logger.error("error processing saml file", e);
                return false;
            }
            if (ssoSetSetting.processSamlFile(idpMetaDataFile, true)) {
                return true;
            }
        }
        return false;
    }
}
