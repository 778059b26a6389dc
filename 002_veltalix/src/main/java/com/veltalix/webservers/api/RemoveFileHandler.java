/*
 * Handles a POST that deletes either the key store file or the SAML file, chosen by the file_type
 * parameter, and then publishes the shared properties. doPost snapshots the shared properties
 * first, deletes the file, and asks SsoSetSetting to sync the shared settings before writing them
 * locally. If the sync fails, it restores the snapshot. The JSON reply is written and the writer
 * closed before SSOWebServer restarts both servers, so the client gets its answer before the
 * restart.
 */
package com.veltalix.webservers.api;

import com.google.inject.Inject;
import com.veltalix.sso.api.SsoSetSetting;
import com.veltalix.typesafety.DataPath;
import com.veltalix.typesafety.KeyStoreName;
import com.veltalix.typesafety.SamlFileName;
import com.veltalix.webservers.SSOWebServer;
import com.veltalix.webservers.config.Configuration;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONObject;

public class RemoveFileHandler extends HttpServlet {
    private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(RemoveFileHandler.class);
	private final Configuration configuration;
	private final KeyStoreName keyStoreName;
    private final SamlFileName samlFileName;
    private final SsoSetSetting ssoSetSetting;
    private final SSOWebServer ssoWebServer;

    @Inject
    public RemoveFileHandler(DataPath dataPath, SamlFileName samlFileName, Configuration configuration, SSOWebServer ssoWebServer, SsoSetSetting ssoSetSetting, KeyStoreName keyStoreName) {
        this.configuration = configuration;
        this.keyStoreName = keyStoreName;
        this.samlFileName = samlFileName;
        this.ssoSetSetting = ssoSetSetting;
        this.ssoWebServer = ssoWebServer;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // error marks a bad file_type or a failed delete. syncError marks a failed sync or save.
        // changePropertiesFile is set once a file case has run, and it drives the sync step below.
        boolean error = false;
        boolean syncError = false;
        boolean changePropertiesFile = false;

        // The activity time is stamped before the login check, so even a rejected request counts
        // as activity.
        configuration.setLastActiveTime(System.currentTimeMillis());

        try {
            response.setContentType("application/json");

            if (!configuration.isLoggedIn()) {
                response.getWriter().write(new JSONObject()
                        .put("result", "fail")
                        .put("result_code", "re_login")
                        .put("message", "Please log in")
                        .toString());
                // This return still passes through the finally that closes the writer, but it
                // skips the restart at the end of the method.
                return;
            }

            JSONObject responseJson = new JSONObject();
            
            // The copy is taken before any change so that a failed sync can put the shared values
            // back.
            Properties savedSharedProperties = new Properties();
            savedSharedProperties.putAll(configuration.getSharedProperties());
            
            String fileType = null;
            try {
            	fileType = request.getParameter("file_type");
                logger.debug("Removing {} file", fileType);
                
                if (!StringUtil.isBlank(fileType)) {
                	switch (fileType) {
                		case "ssl" -> {
                            File fileToDelete = new File(keyStoreName.get());
                            // A file that is already gone is not an error. The change flag is
                            // still set, so the settings are synced and the servers restarted
                            // anyway.
                            if (fileToDelete.exists()) {
                                Files.delete(fileToDelete.toPath());
                            }
                            changePropertiesFile = true;
                        
                            logger.debug("Removed {} file", fileType);
                		}
                		case "saml" -> {
                            File fileToDelete = new File(samlFileName.get());
                            if (fileToDelete.exists()) {
                                Files.delete(fileToDelete.toPath());
                            }
                            changePropertiesFile = true;

                            logger.debug("Removed {} file", fileType);
                		}
	                	default -> {
	                		error = true;
	                        responseJson.put("message", "file_type '" + fileType + "' must be 'ssl' or 'saml'");
	                        logger.error("RemoveFileHandler: file_type {} is unknown.", fileType);
	                	}
                	}
                } else {
                	// A missing or blank file_type lands here, giving for example the message
                	// "file_type 'null' must be 'ssl' or 'saml'".
                	error = true;
                    responseJson.put("message", "file_type '" + fileType + "' must be 'ssl' or 'saml'");
                    logger.error("RemoveFileHandler: file_type {} is unknown.", fileType);
                }
            } catch (Exception e) {
            	// An exception from Files.delete is thrown before changePropertiesFile is set, so
            	// only the error is reported and no sync is attempted.
            	error = true;
                responseJson.put("message", "Unexpected error: " + e.getMessage());
                logger.error("RemoveFileHandler: ({}) {}", fileType, e.getMessage());
                e.printStackTrace();
            }

            if (changePropertiesFile) {
                try {
                    logger.debug("sending shared properties");
                    // save must report success before saveSharedProperties runs, so the local file
                    // is written only after the shared setting has been sent.
                    if (ssoSetSetting.save(SsoSetSetting.SSOSetting.SHARED, true)) {
                        logger.debug("writing shared properties");
                        configuration.saveSharedProperties();
                    } 
                    else {
                    	syncError = true;
                        logger.error("Unable to sync or save the settings");
                        responseJson.put("message", "Error saving or synchronizing the settings.  Please try again or check your network connection and disk space.");
                    }

                } catch (Exception ex) {
                    logger.error("Unable to sync settings", ex);
                    responseJson.put("message", "Error saving or synchronizing the settings (" + ex.getMessage() + ").  Please try again.");
                    syncError = true;
                }
            }
        	
            if (syncError) {
            	//Roll back changes to the properties objects
                logger.error("SSO Settings sync error.  Rolling back shared.properties values");
                // putAll writes the snapshot's values over the current ones. Keys added after the
                // snapshot was taken are not removed by this step.
                configuration.getSharedProperties().putAll(savedSharedProperties);
            }
        	
            response.getWriter().write(
            	responseJson
                	.put("result", !error && !syncError ? "success" : "fail")
                	.toString()
            );
        } finally {
        	response.getWriter().close();
        }

        // This runs after the writer is closed. With file_type "ssl" and a good sync, both flags
        // are false and the servers restart. An unknown file_type sets only error, so nothing
        // restarts. A failed sync sets syncError and still restarts.
        if (syncError || !error) {
        	ssoWebServer.restartBothServers();
        }
        
    }
}
