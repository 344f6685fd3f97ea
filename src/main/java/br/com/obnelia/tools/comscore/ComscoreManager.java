package br.com.obnelia.tools.comscore;

import android.content.Context;
import android.util.Base64;

import br.com.obnelia.tools.comscore.bean.ComscoreBean;
import br.com.obnelia.tools.comscore.nativewrapper.NativeWrapper;

import com.comscore.analytics.comScore;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton que centraliza o uso da {@link com.comscore.analytics.comScore} pelo app.
 */
public final class ComscoreManager {

    /**
     * Instância de um log tag
     */
    private static final String TAG = ComscoreManager.class.getSimpleName();

    /**
     * Instância da class
     */
    private static ComscoreManager instance;

    /**
     * Charset utilizado para converter os valores decifrados em texto
     */
    private static final String CHARSET = "UTF8";

    /**
     * Flag booleana para informar se já está inicializado
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Informa se o app está habilitado para o comscore
     */
    private boolean enabled;

    /**
     * Construtor privado desta classe
     */
    private ComscoreManager() {

    }

    /**
     * Devolve a instância do singleton ou a cria em memória para devolver
     *
     * @return instância do singleton
     */
    public static ComscoreManager getInstance() {
        // Created lazily on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new ComscoreManager();
        }

        return instance;
    }

    /**
     * Inicia o comscore com os valores informados no bean. Nada é feito caso o bean seja nulo ou
     * esteja desabilitado.
     *
     * @param byteKeys chaves utilizadas para decriptografar os valores que serão utilizados
     *                 pelo comscore para se comunicar com o servidor
     * @param bean     bean contendo as informações que serão utilizadas para inicializar.
     * @param context  contexto utilizado para recuperar a informação de {@link
     *                 com.comscore.analytics.comScore.setAppContext}
     */
    public final synchronized void start(final int[] byteKeys, final ComscoreBean bean,
                                         Context context) {
        // Não inicia caso bean seja nulo ou esteja desabilitado
        if (bean == null || !bean.getEnabled()) {
            // A missing or disabled bean leaves enabled and initialized untouched, so isReady
            // keeps its earlier value.
            return;
        }

        // Atribui o valor que define o uso ou não do comscore
        this.enabled = bean.getEnabled();

        // Decifra os valores
        String comScoreC2 = decodeSecret(byteKeys, bean.getCustomerC2());
        // decodeSecret returns null on any failure, and the blank check below then skips the keys
        // instead of throwing.
        String comScoreSecret = decodeSecret(byteKeys, bean.getPublisherSecret());
        // A null isSecure counts as false, so HTTP is used unless the bean asks for HTTPS.
        boolean secure =
                (bean.isSecure() != null) ? bean.isSecure() : false;

        // Injeta o app context na comscore
        comScore.setAppContext(context);

        // Injeta o nome do app
        comScore.setAppName(bean.getAppName());
        // Injeta valor para diferenciar se haverá ou não comucicação via HTTPS
        comScore.setSecure(secure);

        // Caso string não tenha problemas, utilizá-la
        if (!StringUtils.isBlank(comScoreC2) && !StringUtils.isBlank(comScoreSecret)) {
            // Both decoded values must be present. If either is blank, neither is set and
            // initialized is not changed.
            comScore.setCustomerC2(comScoreC2);
            comScore.setPublisherSecret(comScoreSecret);
            // Chave pública da comscore setada
            this.initialized.set(true);
        }
    }

    /**
     * Notifica à comScore que a aplicação está em foreground e completamente visível para o usuário.
     */
    private void notifyEnterForeground() {
        if (this.isReady()) {
            comScore.onEnterForeground();
        }
    }

    /**
     * Notifica à comScore que a aplicação não mais está em foreground, não mais está visível para o
     * usuário.
     */
    private void notifyExitForeground() {
        if (this.isReady()) {
            comScore.onExitForeground();
        }
    }

    /**
     * Notifica à comScore que o usuário está interagindo com a Activity no foreground.
     */
    private void notifyUxActive() {
        if (this.isReady()) {
            comScore.onUxActive();
        }
    }

    /**
     * Notifica à comScore que o usuário não mais está interagindo com a Activity no foreground.
     */
    private void notifyUxInactive() {
        if (this.isReady()) {
            comScore.onUxInactive();
        }
    }

    /**
     * Decriptografa a string informada
     *
     * @param byteKeys      chaves utilizadas para decriptografar os valores que serão
     *                      utilizados pelo comscore para se comunicar com o servidor
     * @param encryptString String criptografada em Base64 que será decifrada com as chaves
     *                      informadas
     * @return string decifrada, ou null em caso de falha
     */
    private static String decodeSecret(final int[] byteKeys, String encryptString) {
        String result = null;
        try {
            // The input is Base64 text holding encrypted bytes; the key array is passed as given
            // to the native decrypt call.
            byte[] encrypted = NativeWrapper.decrypt(Base64.decode(encryptString,
                    Base64.DEFAULT), byteKeys);
            // Every exception, including bad Base64 or an unknown charset, is swallowed and gives
            // null.
            result = new String(encrypted, CHARSET);
        } catch (Exception e) {
            // falha ao decifrar: retorna null
        }

        return result;
    }

    public final boolean isReady() {
        // Both must hold: start ran with a usable pair of keys, and the bean that enabled it was
        // marked enabled. The notify methods do nothing until then.
        return this.initialized.get() && this.enabled;
    }
}
