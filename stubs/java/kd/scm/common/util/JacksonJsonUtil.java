// Replacement of the supply-chain common library's JacksonJsonUtil: JSON parsing through Jackson.
package kd.scm.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {

  public static <T> T fromJson(String json, Class<T> type) {
    try {
      return new ObjectMapper().readValue(json, type);
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
