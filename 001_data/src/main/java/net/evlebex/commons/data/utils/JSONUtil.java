/*
 * Jackson helpers that turn objects into JSON text and read JSON streams into either a tree or a
 * typed object. Every call builds a fresh ObjectMapper that ignores unknown properties.
 */
package net.evlebex.commons.data.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

public final class JSONUtil {

  public static ObjectMapper getObjectMapper() {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper; 
  }
  
  public static String convertToJsonString(Object object) throws JsonProcessingException {
    // An ObjectNode's toString already yields its JSON text, so the mapper is skipped.
    if (object instanceof ObjectNode) {
      return object.toString();
    } else {
      return getObjectMapper().writeValueAsString(object);
    }
  }

  public static Object readObject(InputStream is, Class<?> clazz) throws IOException {
    // A null class or ObjectNode gives a tree from readTree; any other class is bound through
    // readValue.
    return (clazz == null || clazz.equals(ObjectNode.class))
        ? getObjectMapper().readTree(is)
        : getObjectMapper().readValue(is, clazz);
  }

  private JSONUtil() {}
}
