package br.com.obnelia.tools.communication.request.util;

import android.net.Uri;

import br.com.obnelia.tools.communication.request.CookieAttribute;
import br.com.obnelia.tools.communication.request.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Classe utilitária para operações relacionadas aos parâmetros da requisição.
 */
public final class RequestUtils {

    /**
     * Tag utilizada para logging
     */
    public static final String TAG = RequestUtils.class.getSimpleName();

    /**
     * Constante que identifica o cabeçalho de Set-Cookie
     */
    public static final String SET_COOKIE_HEADER = "Set-Cookie";

    /**
     * Constante que identifica o cabeçalho de Cookie
     */
    public static final String COOKIE_HEADER = "Cookie";

    private RequestUtils() {

    }

    /**
     * Cria uma lista de {@link NameValuePair} a partir dos pares de chaves & valores
     *
     * @param keyValuePairs pares de chaves & valores a serem transformados em {@link NameValuePair}
     * @return Lista de {@link NameValuePair} criada a partir dos pares de chaves & valores
     */
    public static List<NameValuePair> createPairs(String... keyValuePairs) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        // Reads keys at even positions and values at odd ones. An odd trailing element is dropped
        // without error: ("a","1","b") gives only a=1.
        for (int i = 0; i < keyValuePairs.length / 2; ++i) {
            String key = keyValuePairs[2 * i];
            String value = keyValuePairs[2 * i + 1];
            pairs.add(new NameValuePair(key, value));
        }

        return pairs;
    }

    private static void addPairs(List<NameValuePair> pairs, String... keyValuePairs) {
        if (pairs == null) {
            throw new IllegalArgumentException("pairs must not be null.");
        }
        // Unlike createPairs, an odd count throws here instead of dropping the last element.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("keyValuePairs is not disposed in pairs.");
        }

        for (int i = 0; i < keyValuePairs.length / 2; ++i) {
            String key = keyValuePairs[2 * i];
            String value = keyValuePairs[2 * i + 1];
            pairs.add(new NameValuePair(key, value));
        }
    }

    /**
     * Transforma a lista de {@link NameValuePair} em um {@link Map<String, String>} mantendo a ordem
     * dos elementos.
     *
     * @param pairs Lista de {@link NameValuePair} a ser transformada em um {@link Map<String,
     *              String>}.
     * @return {@link Map<String, String>} criado com base na lista de {@link NameValuePair}
     * recebida.
     */
    public static Map<String, String> toMap(List<NameValuePair> pairs) {
        // LinkedHashMap keeps the order of the list. For a repeated name the last value wins but
        // keeps the first position: [a=1,b=2,a=3] gives {a=3,b=2}.
        Map<String, String> result = new LinkedHashMap<String, String>();

        for (NameValuePair pair : pairs) {
            result.put(pair.name, pair.value);
        }

        return result;
    }

    /**
     * Matches the header name exactly and with case, so "set-cookie" is skipped. Headers that fail
     * to parse are dropped.
     */
    private static List<Cookie> parseSetCookieMap(Map<String, String> headers) {
        Cookie cookie;
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!SET_COOKIE_HEADER.equals(entry.getKey())
                    || entry.getValue() == null) {
                continue;
            }
            cookie = parseCookie(entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }

    /**
     * Faz o parse da lista de cabeçalhos para capturar as informações referentes a {@link Cookie}.
     *
     * @param headers a lista de cabeçalhos sobre os quais o parse será executado.
     * @return lista de {@link Cookie} encontrados na lista de cabeçalhos informada.
     */
    public static List<Cookie> parseSetCookieHeaders(Header[] headers) {
        Cookie cookie;
        List<Cookie> cookies = new ArrayList<Cookie>();
        // A null headers array throws NullPointerException. Header names are case-insensitive in
        // HTTP, so "Set-cookie" also matches.
        for (Header header : headers) {
            if (!SET_COOKIE_HEADER.equalsIgnoreCase(header.getName())
                    || header.getValue() == null) {
                continue;
            }
            cookie = parseCookie(header.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }

    private static List<Cookie> parseCookieMap(Map<String, String> headers) {
        Cookie cookie;
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!COOKIE_HEADER.equals(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            cookie = parseCookie(entry.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }

    private static List<Cookie> parseCookieHeaders(Header[] headers) {
        Cookie cookie;
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Header header : headers) {
            if (!COOKIE_HEADER.equals(header.getName()) || header.getValue() == null) {
                continue;
            }
            cookie = parseCookie(header.getValue());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }

        return cookies;
    }

    private static Cookie parseCookie(String cookieValue) {
        BasicClientCookie2 cookie = null;
        // Fields are split on ";" and then on the first "=". A value that itself holds "=" is
        // kept whole.
        String[] cookieFields = cookieValue.split(";");
        for (int i = 0; i < cookieFields.length; ++i) {
            String field = cookieFields[i];
            String[] parts = field.split("=", 2);
            String attributeName = parts[0].trim();
            CookieAttribute attribute = CookieAttribute.fromLabel(attributeName);
            // Only the first plain name=value field that is not a known attribute becomes the
            // cookie. Attributes seen before it are ignored, and with no such field the result is
            // null.
            if (attribute == null && parts.length == 2 && cookie == null) {
                String value = parts[1];
                cookie = new BasicClientCookie2(attributeName, value);
            } else if (cookie != null && attribute != null) {
                if (parts.length == 1) {
                    // Flag attributes have no value: only Secure is applied, and every other flag
                    // is dropped.
                    if (attribute == CookieAttribute.SECURE) {
                        cookie.setSecure(true);
                    } else if (attribute == CookieAttribute.HTTP_ONLY) {
                        // HttpOnly não é suportado
                        new StringBuilder().append(CookieAttribute.HTTP_ONLY.label).append(" not supported.");
                    }
                } else if (parts.length == 2) {
                    String value = parts[1];

                    // An expiry date that cannot be parsed leaves the cookie without an expiry
                    // instead of rejecting it.
                    if (attribute == CookieAttribute.EXPIRES) {
                        try {
                            cookie.setExpiryDate(DateUtils.parseDate(value));
                        } catch (DateParseException e) {
                            // data inválida é ignorada
                        }
                    } else if (attribute == CookieAttribute.DOMAIN) {
                        cookie.setDomain(value);
                    } else if (attribute == CookieAttribute.PATH) {
                        cookie.setPath(value);
                    }
                    // fim tratamento para atributos name=value
                } // fim tratamento para atributos (name ||
                // name=value)
            } // fim condicional se cookie ainda não foi definido ou já foi
            // definido
        } // fim laço percorrendo definições de cookies

        return cookie;
    }

    /**
     * Verifica se a URL já possui algum parâmetro de query para não precisar criar um novo, apenas faz
     * append à query existente.
     *
     * @param url    {@link String} localização a ser mastigada.
     * @param params {@link List} de {@link NameValuePair} contendo os parâmetros da lista a serem
     *               utilizados para complementar a URL.
     * @param sort   define se devem ser ou não ordenados os parâmetros da query.
     * @return a URL informada com parâmetros de query devidamente preenchidos.
     */
    public static String appendQuery(String url, List<NameValuePair> params, boolean sort) {
        Uri uri = Uri.parse(url);
        String query = null;

        if (uri != null) {
            query = uri.getEncodedQuery();
        }

        List<NameValuePair> queries = new ArrayList<NameValuePair>();

        // Existing query fields are split on the first "=". A field without a value, such as
        // "flag", is kept with an empty value.
        if (query != null && query.trim().length() > 0) {
            String[] fields = query.split("&");

            for (String field : fields) {
                String[] keyValue = field.split("=", 2);

                if (field.length() > 0) {
                    String key = Uri.decode(keyValue[0].replace('+', ' '));
                    String value = keyValue.length == 2 ? Uri.decode(keyValue[1].replace('+', ' ')) : "";

                    // Existing values are decoded and then re-encoded, so "a%20b" comes back in
                    // the same encoded form and the same text is not encoded twice.
                    queries.add(new NameValuePair(Uri.encode(key, "UTF-8"), Uri.encode(value, "UTF-8")));
                }
            }
        }

        if (params != null && !params.isEmpty()) {
            for (NameValuePair pair : params) {
                // New params come after the existing query fields. Duplicate names are kept, not
                // merged.
                queries.add(new NameValuePair(Uri.encode(pair.name, "UTF-8"), Uri.encode(pair.value, "UTF-8")));
            }
        }

        // With nothing to add, the URL is returned exactly as it was given.
        if (!queries.isEmpty()) {
            if (sort) {
                // Sorting uses the encoded pairs, so the order follows the encoded text rather
                // than the raw names.
                Collections.sort(queries);
            }

            StringBuilder paramsString = new StringBuilder();
            Iterator<NameValuePair> it = queries.iterator();

            while (it.hasNext()) {
                NameValuePair pair = it.next();
                paramsString.append(pair.name).append("=").append(pair.value);

                if (it.hasNext()) {
                    paramsString.append("&");
                }
            }

            // The query is replaced as already-encoded text, so the builder does not encode it a
            // second time.
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.encodedQuery(paramsString.toString());
            url = uriBuilder.build().toString();
        }

        return url;
    }

    /**
     * Filtra os headers informados, comparando o nome de cada header com o próprio header.
     *
     * @param headers lista de headers da resposta.
     * @return lista contendo os headers selecionados.
     */
    private static List<Header> filterHeaders(Header[] headers) {
        List<Header> filteredHeaders = new ArrayList<Header>();

        if (headers != null) {
            for (Header header : headers) {
                if (header.getName().equals(header)) {
                    filteredHeaders.add(header);
                }
            }
        }

        return filteredHeaders;
    }

}
