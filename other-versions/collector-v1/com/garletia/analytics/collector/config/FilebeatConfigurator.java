/*
 * Writes the harvester's config files into the configured config directory. Harvester files are
 * copied verbatim from the runtime config. The metric log file and each app's log file are instead
 * rendered from templates by placeholder substitution. Template rendering only happens when the
 * target file is missing and the template exists, so existing prospector files are never
 * overwritten. Per-app files are also deleted by app id. All paths come from the injected
 * Configuration.
 */
package com.garletia.analytics.collector.config;

import com.garletia.analytics.collector.config.model.FileContent;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.HarvesterType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.joda.time.DateTimeZone;

@Singleton
public class FilebeatConfigurator {

	private static final Logger LOGGER = LogManager.getLogger(FilebeatConfigurator.class);

	private static final String PROSPECTORS_DIR = "prospectors";
	private static final String APPLOG_TEMPLATE_FILE = "applog.template";
	private static final String METRIC_TEMPLATE_FILE = "metric.template";
	/**
	 * Generated files go under the prospectors subdirectory, while both templates sit directly in
	 * the config root.
	 */
	private static final String METRIC_CONFIG_FILE = "_metric.yml";

	@Inject
	private Configuration configuration;

	private Path getProspectorsDir() {
		return configuration.getAmConfigPath().resolve(PROSPECTORS_DIR);
	}

	private Path getMetricConfigFile() {
		return getProspectorsDir().resolve(METRIC_CONFIG_FILE);
	}

	private Path getAppLogTemplateFile() {
		return configuration.getAmConfigPath().resolve(APPLOG_TEMPLATE_FILE);
	}

	private Path getMetricTemplateFile() {
		return configuration.getAmConfigPath().resolve(METRIC_TEMPLATE_FILE);
	}

	/**
	 * Does nothing without a runtime config. Each file is written in its own try block, so a
	 * failure is logged and the remaining files are still processed.
	 */
	public void generateFilebeatConfigFile() {
		if (configuration.getRuntimeConfig() == null) {
			return;
		}
		HarvesterConfig hc = configuration.getRuntimeConfig().getHarvester();
		if (hc != null && hc.getConfigFiles() != null) {
			if(HarvesterType.FILEBEAT.equals(hc.getType())) {
				for (FileContent fc : hc.getConfigFiles()) {
					// Entries with a null or empty name or content are skipped silently.
					if (fc.getName() != null && !fc.getName().isEmpty() && fc.getContent() != null && !fc.getContent().isEmpty()) {
						try {
							// normalize() collapses ".." segments, so a name like "../x.yml"
							// resolves outside the config root and fails the startsWith check.
							// Accepted files are overwritten, because append is false.
							Path configFilePath = configuration.getAmConfigPath().resolve(fc.getName()).normalize();
							if (configFilePath.startsWith(configuration.getAmConfigPath())){
								FileUtils.write(configFilePath.toFile(), fc.getContent(), Charset.defaultCharset(), false);
							} else {
								throw new IllegalArgumentException("Illegal file path: " + configFilePath);
							}
						} catch (Exception e) {
							LOGGER.error("Failed to generate filebeat config file: " + fc.getName(), e);
						}
					}
				}
			} else {
				// Any type other than FILEBEAT writes nothing and only logs a warning.
				LOGGER.warn("Unsupported HarvesterType: " + hc.getType());
			}
		}
	}

	/**
	 * Passes a null app id, so no ${app.id} entry is added and that placeholder stays literal in
	 * the metric config.
	 */
	public void generateMetricLogConfigFile() {
		if (isConfigFileGenerationNeeded(getMetricTemplateFile(), getMetricConfigFile())) {
			try {
				generateConfigFile(
						getMetricTemplateFile(),
						getMetricConfigFile(),
						generateSubs(configuration.getMetricLogFileName(), null));
			} catch (IOException e) {
				LOGGER.error("Failed to generate filebeat config file", e);
			}
		}
	}

	/**
	 * The target is prospectors/<appId>.yml. Nothing is written if no file appender is found.
	 */
	public void generateAppLogConfigFile(String appId) {
		Path appLogConfigFile = getAppLogConfigFile(appId);
		if (isConfigFileGenerationNeeded(getAppLogTemplateFile(), appLogConfigFile)) {
			try {
				String logFile = getApplicationLogFile();
				if (logFile == null) {
					LOGGER.warn("Cannot resolve application log file for app: " + appId);
				} else {
					generateConfigFile(
							getAppLogTemplateFile(),
							appLogConfigFile,
							generateSubs(logFile, appId));
				}
			} catch (IOException e) {
				LOGGER.error("Failed to generate filebeat config file for app: " + appId, e);
			}
		}
	}

	/**
	 * Does nothing if the file is already absent. Other I/O errors are logged, not thrown.
	 */
	public void deleteAppLogConfigFile(String appId) {
		try {
			Files.deleteIfExists(getAppLogConfigFile(appId));
		} catch (IOException e) {
			LOGGER.error("Failed to delete filebeat config file for app: " + appId, e);
		}
	}

	/**
	 * Returns true only when the config file is not a regular file and the template is one. An
	 * existing config always returns false.
	 */
	private boolean isConfigFileGenerationNeeded(Path templateFile, Path configFile) {
		if (Files.isRegularFile(configFile)) {
			LOGGER.info("Found " + configFile);
		} else {
			if (Files.isRegularFile(templateFile)) {
				return true;
			}
			LOGGER.info("Not found " + templateFile);
		}
		return false;
	}

	private Path getAppLogConfigFile(String appId) {
		return getProspectorsDir().resolve(appId + ".yml");
	}

	/**
	 * Scans every appender in the current log4j core context. The file name of the last file or
	 * rolling-file appender seen wins, and the result is null if there is none.
	 */
	private String getApplicationLogFile() {
		String logFile = null;
        for (Appender appender : ((LoggerContext)LogManager.getContext()).getConfiguration().getAppenders().values()) {
            if (appender instanceof RollingFileAppender) {
            	logFile = ((RollingFileAppender) appender).getFileName();
            } else if (appender instanceof FileAppender) {
            	logFile = ((FileAppender) appender).getFileName();
            }
        }
        return logFile;
	}

	/**
	 * System properties are substituted first, then each map key is replaced literally. Because of
	 * this order, a system property named log.file would fill ${log.file} before the map value
	 * does. Entries whose value is null are skipped, leaving their placeholder untouched.
	 */
	private void generateConfigFile(Path templateFile, Path configFile, Map<String, String> subs) throws IOException {
		List<String> input = Files.readAllLines(templateFile);
		List<String> output = new ArrayList<>();
		for (String line : input) {
			line = StrSubstitutor.replaceSystemProperties(line);
			for (Map.Entry<String, String> entry : subs.entrySet()) {
				String subValue = entry.getValue() != null ? entry.getValue() : "";
				if (entry.getValue() != null) {
					line = StringUtils.replace(line, entry.getKey(), subValue);
				}
			}
			output.add(line);
		}
		// writeLines overwrites the file and ends every line with the platform line separator.
		FileUtils.writeLines(configFile.toFile(), output);
	}

	/**
	 * Keys include the ${...} delimiters because generateConfigFile replaces them as plain text.
	 * Configuration getters may yield null, and such entries are left unsubstituted.
	 */
	private Map<String, String> generateSubs(String logFile, String appId) {
		Map<String, String> subs = new HashMap<>();
		subs.put("${log.file}", logFile);
		if (appId != null) {
			subs.put("${app.id}", appId);
		}
		subs.put("${organization.id}", configuration.getOrgId());
		subs.put("${master.organization.id}", configuration.getMasterOrgId());
		subs.put("${environment.id}", configuration.getEnvId());
		subs.put("${environment.type}", configuration.getEnvType());
		subs.put("${server.id}", configuration.getRuntimeId());
		subs.put("${server.name}", configuration.getServerName());
		subs.put("${cluster.id}", configuration.getClusterId());
		// The time zone is the Joda default zone id of this JVM.
		subs.put("${time.zone}", DateTimeZone.getDefault().getID());
		return subs;
	}
}
