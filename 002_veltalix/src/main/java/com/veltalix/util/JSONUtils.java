package com.veltalix.util;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Utility methods to used throughout application.
 */
public class JSONUtils {

  private static final Logger logger = LogManager.getLogger(JSONUtils.class);

  /**
   * Get JSON information from a request object. If no JSON could be parsed, empty JSONObject is returned.
   *
   * @param request The request with JSON data in reader.
   * @return JSONObject with data in reader.
   */
  public static JSONObject getJsonFromRequest(HttpServletRequest request) {
    try {
      StringBuilder requestBuilder = new StringBuilder();
      // Defaults to UTF-8 only when the client sent no charset. It must be set before getReader,
      // since the reader's encoding is fixed once it is obtained.
      if (request.getCharacterEncoding() == null) {
        request.setCharacterEncoding("UTF-8");
      }
      BufferedReader from = request.getReader();
      String line = "";
      // readLine drops line breaks, so lines are joined without them. JSON cannot hold raw line
      // breaks inside strings.
      while((line = from.readLine()) != null){
        requestBuilder.append(line);
      }
      return parseJson(requestBuilder.toString());
    } catch (IOException e) {
      logger.error("IOException encountered while reading request.", e);
    }
    return new JSONObject();
  }

  /**
   * Parse data string into a JSONOBject. Any failures during parsing will return a new empty JSONObject that should be
   * checked for.
   *
   * @param data The raw string of data to parse.
   * @return JSONObject of parsed data. Will be empty if nothing could be parsed.
   */
  private static JSONObject parseJson(String data) {
    // Blank and unparsable bodies both give an empty object, so callers cannot tell them apart
    // from "{}".
    if (StringUtil.isBlank(data)) {
      return new JSONObject();
    }
    try {
      return new JSONObject(data);
    } catch (JSONException e) {
      logger.error("Error {} parsing JSON data. JSON:\n{}", e.getMessage(), data);
      return new JSONObject();
    }
  }
}
