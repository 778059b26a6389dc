/*
 * Injected singleton that resolves the data folder and makes sure it exists when it is
 * constructed. Problems are logged rather than thrown, so construction always completes and any
 * trouble shows up later when files are accessed. The file-name types in this package build their
 * paths by appending to its get().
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
public class DataPath extends AppDataFolderPath {
    private final static Logger logger = LogManager.getLogger(DataPath.class);
    public static final String FOLDER_NAME = "data";

    @Inject
    public DataPath(@Named("WorkingDirectory") String workingDirectory){
        super(workingDirectory, FOLDER_NAME);

        logger.info("Data file path: " + get());
        Path dataFolderPath = Paths.get(get());
        // A path that exists as a regular file is only logged, not replaced, so later writes into
        // the folder will fail.
        if (Files.exists(dataFolderPath)) {
            if (!Files.isDirectory(dataFolderPath)) {
                logger.error("The data folder is a file.  Please delete the file ({}) and restart SSO Connect.", get());
            }
        } else {
            try {
                Files.createDirectories(dataFolderPath);
                logger.info("Created data folder");
            } catch (FileAlreadyExistsException fex){
                logger.error("Unable to create data folder because it already exists as a file.  Please delete the file ({}): {}",
                        get(),
                        fex.getMessage(),
                        fex);
            } catch (SecurityException sex){
                logger.error("Unable to create data folder ({}): {}",
                        get(),
                        sex.getMessage(),
                        sex);
            } catch(Exception ex){
                logger.error("Unable to create data folder ({}).  Please fix the problem: {}",
                        get(),
                        ex.getMessage(),
                        ex);
            }
        }
    }

}
