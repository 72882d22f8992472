/*
 * Manages the Spring profile. The static methods write spring.profiles.active as a system property
 * before the context exists, and getCurrent later reads the active profiles from the injected
 * Environment.
 */
package com.vallenix.insight.app;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class ProfileHelper implements EnvironmentAware {

    public static final String ACTIVE_PROFILE_PROPERTY = "spring.profiles.active";
    public static final String DEFAULT_PROFILE = "development";
    public static final String PRODUCTION_PROFILE = "production";
    public static final String FUNCTEST_PROFILE = "functionalTest";
    public static final String STOP_PROFILE = "stop";

    private Environment environment;

    /**
     * Only fills in a default, so a profile given with -D on the command line wins.
     */
    public static void setDefaultProfile() {
        if (System.getProperty(ACTIVE_PROFILE_PROPERTY) == null) {
            System.setProperty(ACTIVE_PROFILE_PROPERTY, DEFAULT_PROFILE);
        }
    }

    /**
     * Appends rather than replaces, e.g. "production" becomes "production,stop".
     */
    public static void setStopProfile() {
        if (System.getProperty(ACTIVE_PROFILE_PROPERTY) == null) {
            System.setProperty(ACTIVE_PROFILE_PROPERTY, STOP_PROFILE);
        } else {
            System.setProperty(ACTIVE_PROFILE_PROPERTY, System.getProperty(ACTIVE_PROFILE_PROPERTY)
                    + "," + STOP_PROFILE);
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Get active profile of the environment.
     *
     * Returns development by default.
     *
     * @return active profile.
     */
    public String getCurrent() {
        // Only the first profile is used: for "production,stop" this returns "production". It
        // falls back to development when no profile is active.
        String profileName = null;

        String[] activeProfiles = environment.getActiveProfiles();
        if (activeProfiles.length > 0) {
            // use only first active profile
            profileName = activeProfiles[0];
        }

        if (profileName == null || profileName.isEmpty()) {
            // use development if no active profiles were set
            profileName = DEFAULT_PROFILE;
        }

        return profileName;
    }
}
