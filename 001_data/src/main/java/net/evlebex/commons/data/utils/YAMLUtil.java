/*
 * Serialises objects to YAML and reads YAML streams. Maps go through SnakeYAML with block-style
 * dumping, and any other type goes through a Jackson ObjectMapper built on a YAML factory. Every
 * call creates a fresh mapper or Yaml instance, so no state is shared between calls.
 */
package net.evlebex.commons.data.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class YAMLUtil {
  private YAMLUtil() {}

  public static String convertToYamlString(Object object) throws IOException {
    if (object instanceof Map) {
      // Maps are dumped in block style with pretty flow, set up by getDumperOptions.
      return getYaml().dump(object);
    }
    return getObjectMapper().writeValueAsString(object);
  }
  
  public static ObjectMapper getObjectMapper() {
    final ObjectMapper mapper = new ObjectMapper(createYamlFactory());
    // Dates are written as text rather than numeric timestamps.
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    
    return mapper; 
  }

  public static Yaml getYaml() {
    return new Yaml(getDumperOptions());
  }
  
  public static Object readObject(InputStream is, Class<?> clazz) throws IOException {
    // A null class or any Map type loads through SnakeYAML's SafeConstructor, which builds only
    // standard YAML types such as maps, lists and scalars; the result is whatever the document's
    // top level is, not necessarily a Map.
    return (clazz == null || Map.class.isAssignableFrom(clazz))
        ? new Yaml(new SafeConstructor()).load(is)
        : getObjectMapper().readValue(is, clazz);
  }

  private static YAMLFactory createYamlFactory() {
    final YAMLFactory factory = new YAMLFactory();
    // Jackson output therefore starts without the leading "---" marker.
    factory.disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER);
    
    return factory; 
  }
  
  private static DumperOptions getDumperOptions() {
    final DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    options.setPrettyFlow(true);

    return options;
  }
}
