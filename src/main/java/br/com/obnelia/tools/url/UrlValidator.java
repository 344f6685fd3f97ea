package br.com.obnelia.tools.url;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only helper for checking URL prefixes; the private constructor below keeps it from being
 * instantiated.
 */
public final class UrlValidator {

  // prefixo http dos dominios
  private static final String HTTP_PREFIX = "http://";
  // prefixo https dos dominios
  private static final String HTTPS_PREFIX = "https://";
  // prefixo de websocket
  private static final String WS_PREFIX = "ws://";

  // locale usado para deixar a url em caixa baixa
  private static final Locale PORTUGUESE_BRAZIL = new Locale("pt", "BR");

  private UrlValidator() {
  }

  /**
   * Verifica se a URL é uma URL http.
   * Se a url for vazia, entre outras checagens, o método retorna falso.
   * @param url valor referente à url que será verificada
   * @return verdadeiro se a URL for http, falso em caso contrário
   */
  public static boolean isHttpUrl(final String url) {
    if (StringUtils.isBlank(url) || StringUtils.containsWhitespace(StringUtils.trim(url))) {
      return false;
    }

    return url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX);
  }

  public static boolean isWebSocketUrl(final String url) {
    if (StringUtils.isBlank(url) || StringUtils.containsWhitespace(StringUtils.trim(url))) {
      return false;
    }

    return url.startsWith(WS_PREFIX);

  }

  /**
   * Normaliza uma URL deixando em caixa baixa, sem barras ou protocolo.
   * @param url a ser normalizada
   * @return url normalizada
   */
  private static String normalizeUrl(final String url) {
    if (url == null) {
      return url;
    } else {
      // Lowercasing must come first, because the prefix and accent patterns only match lowercase
      // text. Hyphens become spaces, and the last pattern removes every character outside the
      // listed set, slashes included.
      return url.toLowerCase(PORTUGUESE_BRAZIL).replaceAll(HTTP_PREFIX, "").
          replaceAll(HTTPS_PREFIX, "").replaceAll("[\u00e0\u00e1\u00e2\u00e3\u00e4]", "a").replaceAll("[\u00e8\u00e9\u00ea\u00eb]", "e").
          replaceAll("[\u00ec\u00ed\u00ee\u00ef]", "i").replaceAll("[\u00f2\u00f3\u00f4\u00f5\u00f6]", "o").replaceAll("[\u00f9\u00fa\u00fb\u00fc]", "u").
          replaceAll("[\u00e7]", "c").replaceAll("[-]", " ").replaceAll("[^a-zA-Z0-9:;,_\\. \\-\\?]", "");
    }
  }
}
