/*
 * Injected singleton that resolves the logs folder and creates it when absent, the same way the
 * data folder is set up. Creation problems are logged, not thrown, so construction continues even
 * if the folder cannot be used. A regular file sitting at the path is reported but left in place.
 */
package com.veltalix.typesafety;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Singleton
public class LogsPath extends AppDataFolderPath {
    private final static Logger logger = LogManager.getLogger(LogsPath.class);
    public static final String FOLDER_NAME = "logs";

    @Inject
    public LogsPath(@Named("WorkingDirectory") String workingDirectory){
        super(workingDirectory, FOLDER_NAME);

        logger.info("Log file path: " + get());
        Path logFolderPath = Paths.get(get());
        if (Files.exists(logFolderPath)) {
            // Only logged; log output aimed at this folder may then fail.
            if (!Files.isDirectory(logFolderPath)) {
                logger.error("The log folder is a file.  Please delete the file ({}) and restart SSO Connect.", get());
            }
        } else {
            try {
                Files.createDirectories(logFolderPath);
                logger.info("Created log folder");
            } catch (FileAlreadyExistsException fex){
                logger.error("Unable to create logs folder because it already exists as a file.  Please delete the file ({}): {}",
                        get(),
                        fex.getMessage(),
                        fex);
            } catch (SecurityException sex){
                logger.error("Unable to create logs folder ({}): {}",
                        get(),
                        sex.getMessage(),
                        sex);
            } catch(Exception ex){
                logger.error("Unable to create logs folder ({}).  Please fix the problem: {}",
                        get(),
                        ex.getMessage(),
                        ex);
            }
        }
    }

}
