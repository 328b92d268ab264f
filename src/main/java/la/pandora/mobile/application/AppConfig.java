/*
 * Lazily builds one shared settings object from the settings.txt resource and answers key lookups
 * by delegating to ResourceProperties.
 */
package la.pandora.mobile.application;

import java.io.IOException;

import app.pandora.mobile.error.AppException;
import la.pandora.mobile.util.ResourceProperties;

/**
 * The application's settings, read once from the settings resource.
 */
public final class AppConfig {

    private static AppConfig instance;

    private ResourceProperties properties;

    private AppConfig(ResourceProperties properties) {

        this.properties = properties;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. When the load fails,
     * the IOException is wrapped in an AppException and instance stays null, so the next call
     * tries again.
     */
    public static synchronized AppConfig getInstance() throws AppException {

        if(instance == null) {

            try {
                instance = new AppConfig(new ResourceProperties("settings.txt"));
            }
            catch(IOException ioException) {

                throw new AppException("Unable to load the settings", ioException);
            }
        }

        return instance;
    }

    public final String getProperty(String key) {

        return properties.getProperty(key);
    }
}
