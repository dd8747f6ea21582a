package com.garletia.dias.mule.agent;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Provides a yaml implementation with extended validators and a safe descriptor update.
 *
 */
public class YamlWrapper {

  /**
   * For "mule-agent.yml" the swap file is ".mule-agent.yml.swp" in the same directory.
   */
  protected static final String SWAP_DESCRIPTOR_NAME_FORMAT = ".%s.swp";

  public static final Logger LOGGER = LogManager.getLogger(YamlWrapper.class);

  private List<DescriptorValidator> validators = new ArrayList<>();

  private Yaml yaml;

  private YamlWrapper(final Yaml yaml) {
    this.yaml = yaml;
    // Emptiness is checked before parsing. Validation stops at the first validator that fails.
    validators.add(new DescriptorNotEmptyValidator());
    validators.add(YamlDescriptorValidator.of(yaml));
  }

  /**
   * Create a new instance of a {@link YamlWrapper}
   *
   * @param yaml the yaml instance to wrap.
   * @return an instance of a {@link YamlWrapper}
   */
  public static YamlWrapper newInstance(final Yaml yaml) {
    return new YamlWrapper(yaml);
  }

  /**
   * Get the original yaml object.
   *
   * @return an instance of a {@link Yaml}
   * */
  public Yaml getYaml() {
    return yaml;
  }

  /**
   * Load the descriptor as a Map.
   *
   * @param io the descriptor file.
   * @return a map with the descriptor
   * */
  public Map<String, Object> load(Reader io) {
    return (Map<String, Object>) yaml.load(io);
  }

  /**
   * Dump configuration map in the given writer.
   *
   * @param configuration the descriptor map to dump.
   * @param ouput the output buffer to write the map
   *
   * */
  public void dump(Map<String, Object> configuration, Writer ouput) {
    yaml.dump(configuration, ouput);
  }

  /**
   * Dump configuration map in the given writer.
   *
   * @param configuration the descriptor map to dump.
   * @param descriptor the descriptor dump the configuration
   * */
  public void dumpSafe(Map<String, Object> configuration, final Path descriptor)
      throws IOException {
    dumpSafe(configuration, descriptor, true);
  }

  /**
   * Dump safe configuration map in the given writer.
   *
   * Dumps map to swap descriptor and validates it before replacing old descriptor.
   *
   * @param configuration the descriptor map to dump.
   * @param descriptor the descriptor dump the configuration
   * @param removeSwapFile removes the swap file
   * */
  protected void dumpSafe(Map<String, Object> configuration, final Path descriptor,
                          final boolean removeSwapFile) throws IOException {

    // A null or empty map leaves the descriptor untouched and creates no swap file.
    if (configuration == null || configuration.isEmpty()) {
      return;
    }

    Path swap = buildSwapDescriptor(descriptor);
    dumpToFile(configuration, swap);
    // The swap is validated before the copy, so an invalid dump never replaces the descriptor. The
    // copy is validated again afterwards.
    validateDescriptorFile(swap);
    copyDescriptor(swap, descriptor);
    validateDescriptorFile(descriptor);

    // If any earlier step throws, the swap file is left behind.
    if (removeSwapFile) {
      Files.delete(swap);
    }
  }

  /**
   * Validates a descriptor file with all configured validators
   *
   * @param descriptorFilePath descriptor file path to validate.
   */
  protected void validateDescriptorFile(final Path descriptorFilePath) {
    for (DescriptorValidator validator : validators) {
      try {
        validator.validateDescriptor(descriptorFilePath);
      } catch (Exception validationException) {
        // Any validator exception, checked or not, is rethrown as DescriptorValidationException
        // naming only the file, with the original as cause.
        throw new DescriptorValidationException(
            String.format("Validation of YAML descriptor for file %s in safe dump failed",
                descriptorFilePath.getFileName()), validationException);
      }
    }
  }

  /**
   * Dump configuration map in a file.
   *
   * @param configuration descriptor to dump.
   * @param swap the descriptor to dump the configuration
   * @throws IOException if a unrecoverable exception occur during the dump
   * */
  protected void dumpToFile(Map<String, Object> configuration, final Path swap) throws
      IOException {
    // FileWriter truncates an existing swap file and writes with the platform default charset.
    try (FileWriter fileWriter = new FileWriter(swap.toAbsolutePath().toString())) {
      yaml.dump(configuration, fileWriter);
    }
  }

  /**
   * Builds the swap descriptor file path from the descriptor path.
   *
   * @param fromDescriptor the swap descriptor file path.
   *
   * @return the swap descriptor file path.
   * */
  protected Path buildSwapDescriptor(final Path fromDescriptor) {
    String swapFilename = String.format(SWAP_DESCRIPTOR_NAME_FORMAT, fromDescriptor.getFileName().toString());
    // The descriptor path must have a parent directory; a bare file name has none.
    return Paths.get(fromDescriptor.getParent().toString(), swapFilename);
  }

  /**
   * Copy the source descriptor to the destination file path using
   * {@link StandardCopyOption#REPLACE_EXISTING} option.
   *
   * @param source the source swap descriptor.
   * @param destination the destination descriptor.
   * */
  protected void copyDescriptor(Path source, Path destination) throws IOException {
    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
  }
}
