package br.com.obnelia.tools.communication.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * O objetivo desta classe é armazenar as informações necessárias ({@link br.com.obnelia.tools.communication.request.HttpMethod
 * HttpMethod} , {@link #params}, {@link #cookies}, ...) para a confecção de uma requisição.
 */
public class RequestParams {

    /**
     * Holds the composed URL; only the private setUrl writes it, and this class never derives it
     * from endpoint and params.
     */
    String url;

    /**
     * Objeto a ser enviado como payload da requisição.
     */
    public Object payload;

    /**
     * Número de sequência da requisição para permitir o aporte na imolementação de {@link
     * br.com.obnelia.tools.communication.request.listener.ResponseListener ResponseListener}
     */
    public int requestId;

    /**
     * Timeout da requisição
     */
    public Integer timeout;

    /**
     * Charset name; when not blank, StringRequest decodes the response body with it instead of the
     * charset found in the response headers.
     */
    String encoding;

    /**
     * Define se a requisição deve retornar do cache se houver algum armazenado.
     */
    public boolean useCache;

    /**
     * Define se os parâmetros devem ser ordenados ao serem lidos.
     */
    public Boolean sortOnRead;

    /**
     * Listener de callback genérico para esta requisição.
     */
    public RequestBody listener;

    /**
     * O objeto de configuração da requisição.
     */
    public HttpMethod config;

    /**
     * Endpoint, ou seja, caminho para a requisição serve como base composição da URL final da
     * requisição.
     */
    public String endpoint;

    /**
     * Lista de parâmetros utilizados para a composição da URL da requisição realizada.
     */
    private final List<NameValuePair> params;

    /**
     * Lista de cookies necessários para a realização da requisição.
     */
    final List<Cookie> cookies;

    /**
     * Cria a requisição com a configuração, o endpoint e os parâmetros informados.
     */
    public RequestParams(HttpMethod config, String endpoint, List<NameValuePair> params) {
        // The params list is always a fresh copy, so later changes to the caller's list do not
        // reach this request, and a null argument gives an empty list.
        this.config = config;
        this.endpoint = endpoint;
        this.params = new ArrayList<NameValuePair>();
        if (params != null) {
            this.params.addAll(params);
        }
        // Cookies always start empty and are added one at a time, so the list is never null.
        this.cookies = new ArrayList<Cookie>();
    }

    /**
     * @return o objeto de configuração da requisição.
     */
    private HttpMethod getConfig() {
        return this.config;
    }

    /**
     * Atribui um objeto de configuração para esta requisição
     *
     * @param config
     */
    private void setConfig(HttpMethod config) {
        this.config = config;
    }

    /**
     * @return Retorna o endpoint do objeto
     */
    private String getEndpoint() {
        return this.endpoint;
    }

    /**
     * Atribui um novo endpoint para a requisição
     */
    private void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * @return Retorna a lista de parâmetros que serão usados para compor a URL da requisição.
     */
    public final List<NameValuePair> getParams() {
        // A null sortOnRead counts as false, so params keep insertion order unless sorting was
        // turned on.
        if (this.sortOnRead != null ? this.sortOnRead : false) {
            // This sorts the stored list in place, not a copy, so every later read sees the sorted
            // order even if sortOnRead is turned off again.
            Collections.sort(this.params);
        }

        // Callers get a read-only view: add or remove on it throws UnsupportedOperationException,
        // but the view still shows later changes made inside this class.
        return Collections.unmodifiableList(this.params);
    }

    /**
     * Atribui a lista de parâmetros utilizados para a composição da URL da requisição.
     *
     * @param newParams Lista de {@link NameValuePair} a serem utilizados na composição da URL.
     */
    private void setParams(List<NameValuePair> newParams) {
        // Clears before copying, so the list is fully replaced rather than appended to; a null
        // argument leaves it empty.
        this.params.clear();
        if (newParams != null) {
            this.params.addAll(newParams);
        }
    }

    /**
     * Adiciona um parâmetro etravés de {@link NameValuePair} na lista de parâmetros da requisição.
     *
     * @param name  nome do parâmetro a ser adicionado na lista de parâmetros.
     * @param value valor do parâmetro a ser adicionado na lista de parâmetros.
     */
    private void addParam(String name, String value) {
        // No check for duplicates: adding the same name twice keeps both pairs, and both reach the
        // query string.
        NameValuePair pair = new NameValuePair(name, value);
        this.params.add(pair);
    }

    private void addParam(NameValuePair pair) {
        this.params.add(pair);
    }

    /**
     * @return o objeto a ser enviado como payload da requisição.
     */
    private Object getPayload() {
        return this.payload;
    }

    /**
     * Seta o payload da requisição.
     *
     * @param payload O objeto a ser enviado como payload da requisição.
     */
    private void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * @return o número de sequência da requisição para permitir o aporte na imolementação de {@link
     * br.com.obnelia.tools.communication.request.listener.ResponseListener ResponseListener}
     */
    private int getRequestId() {
        return this.requestId;
    }

    /**
     * Seta o novo número de sequência da requisição para permitir o aporte na imolementação de
     * {@link br.com.obnelia.tools.communication.request.listener.ResponseListener ResponseListener}
     */
    private void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * @return Retorna o timeout da requisição
     */
    private Integer getTimeout() {
        return this.timeout;
    }

    /**
     * Seta o novo timeout a ser utilizado na requisição.
     */
    private void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Adiciona um novo cookie a ser utilizado na requisição.
     *
     * @param key   chave identificadora do cookie, considerada o name.
     * @param value valor a ser utilizado no cookie.
     */
    public final void addCookie(String key, String value) {
        // Each call adds a cookie with only a name and value; domain, path and expiry are left
        // unset. Repeated names are kept as separate entries.
        BasicClientCookie2 cookie = new BasicClientCookie2(key, value);
        this.cookies.add(cookie);
    }

    /**
     * Adiciona um novo cookie a ser utilizado na requisição.
     */
    private void addCookie(Cookie cookie) {
        this.cookies.add(cookie);
    }

    /**
     * @return Retorna a lista imutável de cookies utilizados na requisição.
     */
    private List<Cookie> getCookies() {
        return Collections.unmodifiableList(this.cookies);
    }

    /**
     * @return Retorna a URL composta para a requisição.
     */
    private String getUrl() {
        return this.url;
    }

    /**
     * Atribui a URL a ser utilizada na requisição.
     *
     * @param url String que representa a nova URL.
     */
    private void setUrl(String url) {
        this.url = url;
    }

    /**
     * Atribui o novo charset com o qual será salvo o valor do objeto
     *
     * @param encoding
     */
    private void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return Retorna o charset com o qual será salvo o valor do objeto
     */
    private String getEncoding() {
        return this.encoding;
    }

    /**
     * Verifica se deve utilizar cache para na requisição.
     *
     * @return true - se é para utilizar cache para recuperar a request. false - caso deva buscar na
     * URL
     */
    private boolean isUseCache() {
        return this.useCache;
    }

    /**
     * Atribui se deve ou não utilizar cache para recuperar o resultado da requisição
     */
    private void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Método utilitário para criar uma instância de {@link RequestParams} já configurada.
     *
     * @param config      {@link HttpMethod} a ser associado a esta requisição depois de instânciado o
     *                    objeto.
     * @param endpoint    Caminho utilizado para a composição da URL para a requisição.
     * @param params      Lista de {@link NameValuePair} a serem utilizados para compor a URL.
     * @param cookies     Lista de {@link NameValuePair} a serem utilizados para montar a lista de
     *                    cookies necessários para realizar a requisição.
     * @param payload     Objeto a ser enviado como payload da requisição.
     * @param useCache    Define se a requisição deve retornar do cache se houver algum armazenado.
     * @param requestCode Número de sequência da requisição para permitir o aporte na imolementação de
     *                    {@link br.com.obnelia.tools.communication.request.listener.ResponseListener
     *                    ResponseListener}
     * @return Instância de {@link RequestParams} com os dados informados já configurados.
     */
    private static RequestParams create(HttpMethod config, String endpoint,
                                        List<NameValuePair> params, List<NameValuePair> cookies,
                                        Object payload, boolean useCache, int requestCode) {
        // Params go through the constructor, so they are copied and a null list becomes empty.
        RequestParams requestParams = new RequestParams(config, endpoint, params);
        requestParams.payload = payload;
        requestParams.useCache = useCache;
        requestParams.requestId = requestCode;

        // A null cookie list adds nothing. Each pair becomes one cookie named by pair.name with
        // value pair.value, in list order.
        if (cookies != null) {
            for (NameValuePair nameValuePair : cookies) {
                requestParams.addCookie(nameValuePair.name, nameValuePair.value);
            }
        }

        return requestParams;
    }

    /**
     * Atribui o valor que deve ser aplicada a ordenação da lista de parâmetros
     */
    private void setSortOnRead(boolean sortOnRead) {
        // Boxes into a non-null Boolean, so after this call getParams sorts exactly when the
        // argument was true.
        this.sortOnRead = sortOnRead;
    }

    /**
     * @return Retorna o valor atribuído a ordenação da lista de parâmetros
     */
    private Boolean getSortOnRead() {
        return this.sortOnRead;
    }

    /**
     * Atribui o listener de callback genérico para esta requisição
     */
    private void setListener(RequestBody listener) {
        this.listener = listener;
    }

    /**
     * @return Retorna o listener de callback genérico para esta requisição
     */
    private RequestBody getListener() {
        return this.listener;
    }
}
