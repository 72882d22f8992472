/*
 * Replaces placeholder property loading: each location is read in order, and only existing
 * file-based .groovy resources are parsed with ConfigSlurper for the current profile. Nested
 * settings are flattened to dotted keys, and their values are turned into strings through the
 * conversion service. Everything goes into one Properties object, so later files override earlier
 * ones. setProfileHelper must be called before properties are first loaded, because the slurper is
 * built from it.
 */
package com.vallenix.insight.app;

import groovy.util.ConfigObject;
import groovy.util.ConfigSlurper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.AbstractFileResolvingResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Class to override standard PropertyPlaceholderConfigurer in order to support properties files written on Groovy.
 * Groovy parsing is performed through ConfigSlurper class.
 */
public class GroovyPropertyConfigurer extends PropertyPlaceholderConfigurer {

    public static final String GROOVY_SUFFIX = ".groovy";
    /**
     * Own copy of the locations, kept so loadProperties can iterate them itself.
     */
    private Resource[] locations;
    private ConfigSlurper configSlurper;
    private ConversionService conversionService;
    private ProfileHelper profileHelper;

    public GroovyPropertyConfigurer(ConversionService conversionService) {
        this.conversionService = conversionService;
    }

    @Override
    public void setLocation(Resource location) {
        locations = new Resource[] { location };
        super.setLocation(location);
    }

    @Override
    public void setLocations(Resource[] locations) {
        this.locations = Arrays.copyOf(locations, locations.length);
        super.setLocations(locations);
    }

    /**
     * Replaces the superclass loading entirely. With no locations set, nothing is loaded and props
     * stays as given.
     */
    public void loadProperties(Properties props) throws IOException {
        if (locations == null) {
            return;
        }

        for (Resource location : locations) {
            if (logger.isInfoEnabled()) {
                logger.info("Loading properties file from " + location);
            }

            // Only file-based resources are processed further
            String filename = null;
            // ClassPathResource is an AbstractFileResolvingResource, so the bundled defaults pass
            // this check. Resources of other kinds yield no filename and are skipped.
            if (location instanceof AbstractFileResolvingResource
                    || location instanceof FileSystemResource) {
                filename = location.getFilename();
            }

            if (filename == null) {
                logger.warn("Unsupported resource is given. Skipped.");
            } else {
                if (!filename.endsWith(GROOVY_SUFFIX)) {
                    logger.warn(".groovy resources are supported only. Skipped.");
                } else if (!location.exists()) {
                    logger.warn("Configuration file " + location + " does not exist. Skipped.");
                } else {
                    loadGroovyProperties(location, props);
                }
            }
        }
    }

    private void loadGroovyProperties(Resource file, Properties props) throws IOException {
        // The slurper applies the matching environments block for the profile. Flattening turns
        // nested blocks into dotted keys, e.g. worker { count = 4 } becomes "worker.count" with
        // the string value "4".
        ConfigObject configObject = getConfigSlurper().parse(file.getURL());
        Map<String, Object> map = new HashMap<>();
        configObject.flatten(map);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // put overwrites, which is how later files take priority over earlier ones.
            props.put(key, convertValue(value));
        }
    }

    private Object convertValue(Object value) {
        if (value == null) {
            // Null values are stored as empty strings
            return "";
        }

        // Convert through the conversion service rather than toString(), so that lists are serialized properly.
        return conversionService.convert(value, String.class);
    }

    /**
     * Built once, on first use, from the profile active at that moment; a null profileHelper
     * throws NullPointerException here.
     */
    protected ConfigSlurper getConfigSlurper() {
        if (configSlurper == null) {
            configSlurper = new ConfigSlurper(profileHelper.getCurrent());
        }
        return configSlurper;
    }

    public void setProfileHelper(ProfileHelper profileHelper) {
        this.profileHelper = profileHelper;
    }
}
