/*
 * Gathers the properties configured for one application from every .yml file in the conf directory
 * under the configured home. Each file is parsed with SnakeYAML and walked down the constant keys:
 * services, then the application-properties service entry, then its list of configurations. Each
 * configuration has an applicationName and a properties map. The properties of matching entries
 * from all files are merged into one Properties object.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.base.MoreObjects;
import com.garletia.analytics.collector.config.Configuration;
import com.garletia.analytics.collector.util.Maps;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Singleton
public class YamlApplicationPropertiesService {

  private static final Logger LOGGER = LogManager.getLogger(YamlApplicationPropertiesService.class);

  private static final String SERVICES = "services";
  private static final String APP_PROP_SERVICE = "mule.agent.application.properties.service";
  private static final String APP_PROP_CONFIGS = "applicationPropertiesConfigurations";
  private static final String APP_NAME = "applicationName";
  private static final String PROPERTIES = "properties";

  @Inject
  private Configuration configuration;

  public Properties getPropertiesForApplication(String appName) {
    Properties properties = new Properties();
    Path confPath = configuration.getMuleHome().resolve("conf");
    // The glob matches only the .yml extension; directory order is unspecified, so when two files
    // set the same key, which value wins depends on that order.
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(confPath, "*.yml")) {
      for (Path path : stream) {
        properties.putAll(readAppProperties(appName, path));
      }
    } catch (IOException e) {
      LOGGER.info("Failed to read yml files from directory. Skipped.");
    }

    return properties;
  }

  private Map<String, String> readAppProperties(String appName, Path ymlFile) throws IOException {
    Map<String, String> results = new HashMap<>();
    // Decodes the bytes with the platform default charset.
    String ymlContent = new String(Files.readAllBytes(ymlFile));
    Yaml yaml = new Yaml();
    @SuppressWarnings("unchecked")
    Map<String, Object> contentMap = Maps.emptyIfNull((Map<String, Object>) yaml.load(ymlContent));
    @SuppressWarnings("unchecked")
    Map<String, Object> servicesMap = Maps.emptyIfNull((Map<String, Object>) contentMap.get(SERVICES));
    @SuppressWarnings("unchecked")
    Map<String, Object> appPropSvcMap =
                                      Maps.emptyIfNull((Map<String, Object>) servicesMap.get(APP_PROP_SERVICE));
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> appPropMaps = (List<Map<String, Object>>) MoreObjects
        .firstNonNull(appPropSvcMap.get(APP_PROP_CONFIGS), Collections.<Map<String, Object>>emptyList());

    // Several entries with the same applicationName in one file all merge, with later entries
    // overwriting earlier keys.
    for (Map<String, Object> appPropMap : appPropMaps) {
      String name = (String) appPropMap.get(APP_NAME);
      // Entries without an applicationName never match; a null appName throws here.
      if (appName.equals(name)) {
        @SuppressWarnings("unchecked")
        Map<String, Object> propsMap = Maps.emptyIfNull((Map<String, Object>) appPropMap.get(PROPERTIES));
        for (Map.Entry<String, Object> entry : propsMap.entrySet()) {
          // Values must load as YAML strings; an unquoted number such as 8081 loads as an Integer
          // and the cast throws.
          results.put(entry.getKey(), (String) entry.getValue());
        }
      }
    }

    return results;
  }
}
