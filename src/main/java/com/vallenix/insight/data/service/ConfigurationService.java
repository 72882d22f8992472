package com.vallenix.insight.data.service;

import com.vallenix.insight.app.GroovyPropertyConfigurer;
import com.vallenix.insight.logging.Log;
import com.vallenix.insight.mongo.document.MapUtils;
import com.vallenix.insight.zmq.processors.CommandResponseType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to handle configuration.
 */
@Service
public class ConfigurationService {

  @Log
  private Logger log;

  @Autowired
  private GroovyPropertyConfigurer groovyPropertyConfigurer;

  /**
   * Gets the current configuration.
   *
   * @param requestMap
   *          the request to filter properties found
   * @return the response containing all the matching config properties as parameters and response code
   */
  public Map<String, Object> getCurrentConfiguration(Map<String, Object> requestMap) {
    Map<String, Object> resultMap = new HashMap<>();
    // The empty parameters map is added first so that error, bad-request and success responses all
    // carry it. putProperty reads it back from resultMap to add entries.
    resultMap.put("parameters", new HashMap<>());
    Properties currentProperties = new Properties();
    try {
      groovyPropertyConfigurer.loadProperties(currentProperties);
    } catch (IOException e) {
      log.error("Current configuration hasn't been read.");
      // Codes are sent as enum ordinals, so reordering CommandResponseType constants changes the
      // numbers clients receive.
      resultMap.put("code", CommandResponseType.INTERNAL_ERROR.ordinal());
      resultMap.put("message", "Current configuration hasn't been read.");
      return resultMap;
    }
    String filter = MapUtils.safeGetString(requestMap, "filter");
    // A null or empty filter returns every property, not none.
    if (filter != null && !filter.isEmpty()) {
      try {
        // Invalid regex syntax throws PatternSyntaxException. It is answered as BAD_REQUEST with
        // an empty parameters map.
        Pattern filterPattern = Pattern.compile(filter);
        putPropertiesByPattern(resultMap, currentProperties, filterPattern);
        resultMap.put("code", CommandResponseType.OK.ordinal());
      } catch (PatternSyntaxException e) {
        resultMap.put("code", CommandResponseType.BAD_REQUEST.ordinal());
        resultMap.put("message", "Invalid regular expression: " + filter);
      }
    } else {
      putAllProperties(resultMap, currentProperties);
      resultMap.put("code", CommandResponseType.OK.ordinal());
    }
    return resultMap;
  }

  /**
   * Puts all properties from the current config which match the filter pattern into the response map.
   *
   * @param resultMap
   *          the response map that should contain and represent all the matching props
   * @param currentProperties
   *          current insight config as loaded by groovyPropertyConfigurer
   * @param filterPattern
   *          filter pattern
   */
  private void putPropertiesByPattern(Map<String, Object> resultMap, Properties currentProperties, Pattern filterPattern) {
    for (Map.Entry<Object, Object> property : currentProperties.entrySet()) {
      Matcher matcher = filterPattern.matcher(property.getKey().toString());
      // matches() needs the whole key to match, not just a part of it. For example, filter "db"
      // does not match "db.host", but "db.*" does.
      if (matcher.matches()) {
        putProperty(resultMap, property);
      }
    }
  }

  /**
   * Puts all properties from the current config into the response map.
   *
   * @param resultMap
   *          the response map that should contain and represent all the matching props
   * @param currentProperties
   *          current insight config as loaded by groovyPropertyConfigurer
   */
  private void putAllProperties(Map<String, Object> resultMap, Properties currentProperties) {
    for (Map.Entry<Object, Object> property : currentProperties.entrySet()) {
      putProperty(resultMap, property);
    }
  }

  /**
   * Puts one property into the response map.
   *
   * @param resultMap
   *          the response map that should contain and represent all the matching props
   * @param property
   *          the property to be put
   */
  private void putProperty(Map<String, Object> resultMap, Map.Entry<Object, Object> property) {
    Object key = property.getKey();
    Object value = property.getValue();
    Map<String, Object> parameters = MapUtils.safeGetMap(resultMap, "parameters");
    // Keys and values are both sent as strings, whatever their stored type.
    parameters.put(key.toString(), value.toString());
  }
}
