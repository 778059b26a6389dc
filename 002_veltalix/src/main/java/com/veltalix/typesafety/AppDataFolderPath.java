/*
 * Builds an application folder path from a working directory and folder name, and on Windows
 * redirects it to the ProgramData location instead. Subclasses call this constructor, then read
 * get(), which ends with a separator, or getWithoutSeparator().
 */
package com.veltalix.typesafety;

import java.io.File;

public abstract class AppDataFolderPath extends StringType {
    public static final String PARENT_FOLDER_NAME = "Keeper SSO Connect";
    public static final String DEFAULT_WINDOWS_DATA_FOLDER_PATH = "C:\\ProgramData";

    /**
     * Static, so once any constructor detects Windows it holds for every instance of every
     * subclass.
     */
    public static boolean isWindows = false;

    protected final String pathWithoutSeparator;

    public AppDataFolderPath(String workingDirectory, String folderName){
        // workingDirectory is joined as is, so it must end with a separator: "/opt/app/" plus
        // "data" gives "/opt/app/data/".
        super(workingDirectory + folderName + File.separator);

        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("windows")){
            isWindows = true;

            String winPath = System.getenv("ProgramData");
            if (winPath == null) {
                winPath = DEFAULT_WINDOWS_DATA_FOLDER_PATH;
            } else {
                winPath = winPath + File.separator + PARENT_FOLDER_NAME;
            }
            this.pathWithoutSeparator = winPath + File.separator + folderName;
        } else {
            this.pathWithoutSeparator = workingDirectory + folderName;
        }
    }

    public String getWithoutSeparator(){
        return this.pathWithoutSeparator;
    }

    public String get(){
        if(isWindows) return this.pathWithoutSeparator + File.separator;
        return super.get();
    }
}
