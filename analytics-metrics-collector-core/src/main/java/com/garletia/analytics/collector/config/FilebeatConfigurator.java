/*
 * Writes Filebeat configuration files under the directory given by Configuration.getAmConfigPath.
 * Files supplied through the runtime harvester config are written after a check that their
 * resolved path stays inside that directory, and any file whose name ends in filebeat.yml first
 * has its proxy_url lines rewritten. Metric and per-app prospector files are built from templates
 * by replacing system properties and then placeholder tokens taken from Configuration values.
 * Every write goes through writeIfNotEqual, which leaves a file untouched when its text already
 * matches, ignoring line endings.
 */
package com.garletia.analytics.collector.config;

import com.google.common.base.Joiner;
import com.garletia.analytics.collector.config.model.FileContent;
import com.garletia.analytics.collector.config.model.HarvesterConfig;
import com.garletia.analytics.collector.config.model.HarvesterType;
import com.garletia.analytics.collector.util.Maps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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

    /**
     * Subdirectory of the config path that holds the generated metric files and the per-app files
     * named after each app id.
     */
    private static final String PROSPECTORS_DIR = "prospectors";
    private static final String APPLOG_TEMPLATE_FILE = "applog.template";
    private static final String METRIC_TEMPLATE_FILE = "metric.template";
    private static final String METRIC_CONFIG_FILE = "_metric.yml";
    private static final String API_METRIC_CONFIG_FILE = "_api_metric.yml";
    private static final String RAW_API_METRIC_CONFIG_FILE = "_raw_api_metric.yml";
    private static final String FILEBEAT_CONFIG_FILE = "filebeat.yml";

    /**
     * Read again on every call, so changes to paths, ids or the proxy URL show up in the next
     * generated file.
     */
    @Inject
    private Configuration configuration;

    private Path getProspectorsDir() {
        return configuration.getAmConfigPath().resolve(PROSPECTORS_DIR);
    }

    private Path getMetricConfigFile() {
        return getProspectorsDir().resolve(METRIC_CONFIG_FILE);
    }

    private Path getApiMetricConfigFile() {
        return getProspectorsDir().resolve(API_METRIC_CONFIG_FILE);
    }

    private Path getRawApiMetricConfigFile() {
        return getProspectorsDir().resolve(RAW_API_METRIC_CONFIG_FILE);
    }

    private Path getAppLogTemplateFile() {
        return configuration.getAmConfigPath().resolve(APPLOG_TEMPLATE_FILE);
    }

    private Path getMetricTemplateFile() {
        return configuration.getAmConfigPath().resolve(METRIC_TEMPLATE_FILE);
    }

    /**
     * Does nothing when the runtime config or harvester is null, and only logs a warning for a
     * type other than FILEBEAT. Entries with an empty name or empty content are skipped, and a
     * failure on one entry is logged without stopping the others.
     */
    public void generateFilebeatConfigFile() {
        if (configuration.getRuntimeConfig() != null) {
            HarvesterConfig hc = configuration.getRuntimeConfig().getHarvester();
            if (hc != null) {
                if (HarvesterType.FILEBEAT.equals(hc.getType())) {
                    for (FileContent fc : hc.getConfigFiles()) {
                        if (!fc.getName().isEmpty() && !fc.getContent().isEmpty()) {
                            try {
                                // normalize collapses "..", so a name such as "../x.yml" resolves
                                // to a path outside the config directory and fails the startsWith
                                // check below.
                                Path configFilePath = configuration.getAmConfigPath().resolve(fc.getName()).normalize();
                                if (configFilePath.startsWith(configuration.getAmConfigPath())) {
                                    // The match is on the suffix, so "sub/filebeat.yml" is
                                    // rewritten too. configureProxyUrl changes the FileContent in
                                    // place before it is written.
                                    if (fc.getName().endsWith(FILEBEAT_CONFIG_FILE)) {
                                        configureProxyUrl(fc);
                                    }
                                    writeIfNotEqual(configFilePath.toFile(), fc.getContent());
                                } else {
                                    // Caught just below and logged, so the loop moves on to the
                                    // next entry.
                                    throw new IllegalArgumentException("Illegal file path: " + configFilePath);
                                }
                            } catch (Exception e) {
                                LOGGER.error("Failed to generate filebeat config file: " + fc.getName(), e);
                            }
                        }
                    }
                } else {
                    LOGGER.warn("Unsupported HarvesterType: " + hc.getType());
                }
            }
        }
    }

    /**
     * The three files share one template and differ only in the log file name. An IOException on
     * one write skips the writes after it.
     */
    public void generateMetricLogConfigFile() {
        if (isConfigFileGenerationNeeded(getMetricTemplateFile())) {
            try {
                generateConfigFile(getMetricTemplateFile(), getMetricConfigFile(), generateMetricSubs(configuration.getMetricLogFileName()));
                generateConfigFile(getMetricTemplateFile(), getApiMetricConfigFile(), generateMetricSubs(configuration.getMetricV2LogFileName()));
                generateConfigFile(getMetricTemplateFile(), getRawApiMetricConfigFile(), generateMetricSubs(configuration.getRawApiMetricLogFileName()));
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file", e);
            }
        }
    }

    public void generateAppLogConfigFile(String appId, ClassLoader appClassLoader) {
        // The cast needs a log4j-core LoggerContext; any other context type throws
        // ClassCastException.
        generateAppLogConfigFile(appId, (LoggerContext) LogManager.getContext(appClassLoader, true));
    }

    void generateAppLogConfigFile(String appId, LoggerContext context) {
        // The target path depends only on appId, so it is resolved before the template check.
        Path appLogConfigFile = getAppLogConfigFile(appId);
        if (isConfigFileGenerationNeeded(getAppLogTemplateFile())) {
            try {
                String logFile = getApplicationLogFile(context);
                // Null when the app's logging configuration has no file or rolling file appender.
                if (logFile == null) {
                    LOGGER.error("Cannot resolve application log file for app: " + appId);
                } else {
                    generateConfigFile(getAppLogTemplateFile(), appLogConfigFile, generateAppLogSubs(logFile, appId));
                }
            } catch (IOException e) {
                LOGGER.error("Failed to generate filebeat config file for app: " + appId, e);
            }
        }
    }

    public void deleteAppLogConfigFile(String appId) {
        // Quiet delete, so a file that was never generated causes no error.
        FileUtils.deleteQuietly(getAppLogConfigFile(appId).toFile());
    }

    // Drops existing proxy_url lines and, after output.logstash, adds one before each hosts: entry
    private void configureProxyUrl(FileContent fc) {
        String proxyUrl = configuration.getProxyUrl();
        StringBuilder content = new StringBuilder();

        boolean logstashMatched = false;

        // Accepts both \n and \r\n input, but always writes lines back with the platform
        // separator.
        for (String line : fc.getContent().split("\\r?\\n")) {
            if (!line.contains("proxy_url:")) {
                content.append(line).append(System.lineSeparator());
            }
            if (line.contains("output.logstash:")) {
                logstashMatched = true;
            }
            // The proxy line is appended after the hosts line and reuses the text before "hosts:"
            // as its prefix. For example, "    hosts: [x]" with proxy P gives position 4 and adds
            // "    proxy_url: P". The flag is never reset, so every hosts: line after
            // output.logstash gets one. With no proxy URL, old proxy_url lines are still removed.
            if (logstashMatched && proxyUrl != null) {
                int position = line.indexOf("hosts:");
                if (position != -1) {
                    content.append(line, 0, position).append("proxy_url: ").append(proxyUrl).append(System.lineSeparator());
                }
            }
        }
        // The rebuilt content ends with a trailing line separator.
        fc.setContent(content.toString());
    }

    /**
     * Returns false silently when the config directory is missing, but logs an error when only the
     * template is missing.
     */
    boolean isConfigFileGenerationNeeded(Path templateFile) {
        if (!Files.isDirectory(configuration.getAmConfigPath())) {
            return false;
        }

        if (!Files.isRegularFile(templateFile)) {
            LOGGER.error("Not found " + templateFile);
            return false;
        }
        return true;
    }

    private Path getAppLogConfigFile(String appId) {
        // appId is used unchanged as the file name.
        return getProspectorsDir().resolve(appId + ".yml");
    }

    @Nullable
    private String getApplicationLogFile(LoggerContext context) {
        String logFile = null;
        // If several file appenders exist, the last one in the appender map's iteration order
        // wins.
        for (Appender appender : context.getConfiguration().getAppenders().values()) {
            if (appender instanceof RollingFileAppender) {
                logFile = ((RollingFileAppender) appender).getFileName();
            } else if (appender instanceof FileAppender) {
                logFile = ((FileAppender) appender).getFileName();
            }
        }
        return logFile;
    }

    private void generateConfigFile(Path templateFile, Path configFile, Map<String, String> subs) throws IOException {
        List<String> input = Files.readAllLines(templateFile, StandardCharsets.UTF_8);
        List<String> output = new ArrayList<>();

        for (String line : input) {
            // System properties are replaced first, so a system property named, for example,
            // log.file would fill ${log.file} before the substitution map is applied. Tokens with
            // no match stay as they are.
            line = StrSubstitutor.replaceSystemProperties(line);
            for (Map.Entry<String, String> entry : subs.entrySet()) {
                // Plain literal replacement of each token key. A token that is not in the map is
                // left in the output unchanged.
                line = StringUtils.replace(line, entry.getKey(), entry.getValue());
            }
            output.add(line);
        }
        // Lines are joined without a trailing separator.
        writeIfNotEqual(configFile.toFile(), Joiner.on(System.lineSeparator()).join(output));
    }

    private Map<String, String> generateMetricSubs(String metricLogFile) {
        final Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", metricLogFile);
        subs.putAll(generateEnvironmentSubs());
        return subs;
    }

    private Map<String, String> generateAppLogSubs(String logFile, String appId) {
        final Map<String, String> subs = new HashMap<>();
        subs.put("${log.file}", logFile);
        subs.put("${app.id}", appId);
        subs.putAll(generateEnvironmentSubs());
        return subs;
    }

    private Map<String, String> generateEnvironmentSubs() {
        final Map<String, String> subs = new HashMap<>();
        // A token is added only for settings the helper accepts. Tokens left out of the map remain
        // in the template text.
        Maps.putNonNull(subs, "${organization.id}", configuration.getOrgId());
        Maps.putNonNull(subs, "${master.organization.id}", configuration.getMasterOrgId());
        Maps.putNonNull(subs, "${environment.id}", configuration.getEnvId());
        Maps.putNonNull(subs, "${environment.type}", configuration.getEnvType());
        Maps.putNonNull(subs, "${server.id}", configuration.getRuntimeId());
        Maps.putNonNull(subs, "${server.name}", configuration.getServerName());
        Maps.putNonNull(subs, "${cluster.id}", configuration.getClusterId());
        // Always present: the ID of the JVM's default Joda time zone, such as "UTC".
        subs.put("${time.zone}", DateTimeZone.getDefault().getID());
        return subs;
    }

    private void writeIfNotEqual(File file, String content) throws IOException {
        boolean shouldWrite;
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);

        try (Reader inputOld = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             Reader input = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            // Line-ending differences alone do not count, so an old file with "a\r\nb" matches new
            // content "a\nb" and is not rewritten.
            shouldWrite = !IOUtils.contentEqualsIgnoreEOL(inputOld, input);
        } catch (FileNotFoundException e) {
            // A missing file is always written. Other read errors reach the caller.
            shouldWrite = true;
        }
        if (shouldWrite) {
            // Commons IO creates missing parent directories, such as prospectors, before writing.
            FileUtils.write(file, content, StandardCharsets.UTF_8);
        }
    }
}
