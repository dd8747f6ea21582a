/*
 * Carries the settings of a metric log file as four strings: a file name, a file name pattern, a
 * size and a maximum file count. The size and count stay strings, so whoever reads them must parse
 * them. The no-argument constructor leaves every field null so the setters can fill them.
 */
package com.garletia.analytics.collector.config.model;

public class MetricLog {

  private String fileName;

  private String filePattern;

  private String fileSize;

  private String maxFiles;

  public MetricLog() {
  }

  public MetricLog(String fileName, String filePattern, String fileSize, String maxFiles) {
    this.fileName = fileName;
    this.filePattern = filePattern;
    this.fileSize = fileSize;
    this.maxFiles = maxFiles;
  }

  public String getFileName() {
    return fileName;
  }

  public String getFilePattern() {
    return filePattern;
  }

  public String getFileSize() {
    return fileSize;
  }

  public String getMaxFiles() {
    return maxFiles;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setFilePattern(String filePattern) {
    this.filePattern = filePattern;
  }

  public void setFileSize(String fileSize) {
    this.fileSize = fileSize;
  }

  public void setMaxFiles(String maxFiles) {
    this.maxFiles = maxFiles;
  }

}
