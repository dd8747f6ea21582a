package com.garletia.analytics.collector.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Downloads the geo location database named by the runtime config's download URL into the geo
 * folder, keeping the URL's file name (Anypoint-Location_XXXXXXXX.zip), unless the database there
 * is already current. When the runtime config gives a checksum (SHA-256, in hex), a download that
 * does not match it is dropped. Older databases are then removed and the API metrics pipeline is
 * asked to rebuild.
 */
@Singleton
public class GeoDbDownloader {

    private static final Logger LOGGER = LogManager.getLogger(GeoDbDownloader.class);

    @Inject
    private Configuration configuration;

    public void download() {
        final String downloadUrl = configuration.getGeoDbDownloadUrl();
        if (downloadUrl == null || configuration.isGeoDbCurrent()) {
            return;
        }
        final Path geoDbPath = configuration.getGeoDbPath();
        final String fileName = StringUtils.substringAfterLast(downloadUrl, "/");
        final Path geoDb = geoDbPath.resolve(fileName);
        final Path partial = geoDbPath.resolve(fileName + ".part");
        try {
            try (InputStream in = new URL(downloadUrl).openStream()) {
                Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
            }
            final String checksum = configuration.getGeoDbChecksum();
            if (checksum != null && !checksum.equalsIgnoreCase(sha256(partial))) {
                LOGGER.error("Checksum mismatch for geo database {}, download dropped", downloadUrl);
                Files.delete(partial);
                return;
            }
            Files.move(partial, geoDb, StandardCopyOption.REPLACE_EXISTING);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(geoDbPath)) {
                for (Path file : files) {
                    if (Configuration.LOCATION_DB_MATCHER.matches(file) && !file.equals(geoDb)) {
                        Files.delete(file);
                    }
                }
            }
            LOGGER.info("Geo database {} downloaded", fileName);
            configuration.resetApiGeohashMetricPipeline();
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.error("Failed to download geo database " + downloadUrl, e);
        }
    }

    private static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        return DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
