package br.com.obnelia.tools.communication;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import br.com.obnelia.tools.communication.request.GsonListRequest;
import br.com.obnelia.tools.communication.request.GsonRequest;
import br.com.obnelia.tools.communication.request.GsonRequestConfig;
import br.com.obnelia.tools.communication.request.ListenerWrapper;
import br.com.obnelia.tools.communication.request.RequestParams;
import br.com.obnelia.tools.communication.request.StringRequest;
import br.com.obnelia.tools.communication.request.listener.ResponseListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe main do módulo Communication, age como um singleton.
 */
public final class CommunicationManager {

  /**
   * Default tag assigned to a request's payload when the caller leaves it null.
   */
  private static final String TAG = "ExampleCommTAG";

  private static final String CLASS_NAME = CommunicationManager.class.getSimpleName();

  /**
   * Guards every use of requestQueue. It is public, so outside code can also synchronize on it.
   */
  public final Object requestLock = new Object();

  public RequestQueue requestQueue;

  private final Object imageLock = new Object();

  private RequestQueue imageRequestQueue;
  private ImageLoader imageLoader;

  private static CommunicationManager instance;

  private final Timer timer = new Timer();

  /**
   * Posts on the main looper, so timeout errors reach listeners on the UI thread.
   */
  private HandlerResponseDelivery responseDelivery = new HandlerResponseDelivery(new Handler(Looper.getMainLooper()));

  private boolean shouldCacheByDefault;
  

  /**
   * Recupera a instancia do CommunicationManager.
   * @return instancia de CommunicationManager
   */
  public static synchronized CommunicationManager getInstance() {
    if (instance == null) {
      instance = new CommunicationManager();
    }
    return instance;
  }

  // private construtor para evitar novas instancias do CommunicationManager
  private CommunicationManager() {
  }

  /**
   * Inicia as filas de requisição e o carregador de imagens.
   * @param application Contexto da app, deve ser sempre o contexto do {@link android.app.Application}
   * deste projeto.
   */
  private void init(final Application application) {

    // Each queue is created only once, so repeated calls keep the existing queues and cache.
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(application);
    }

    if (imageRequestQueue == null) {
      // Images use their own queue, separate from the data requests, and share one memory cache
      // through the loader.
      imageRequestQueue = Volley.newRequestQueue(application);
      imageLoader = new ImageLoader(imageRequestQueue, new BitmapLruCache());
    }
  }

  /**
   * Responsável por adicionar uma requisição à fila e executá-la.
   * @param requestParams parametros da requisição;
   * @param responseClass classe concreta para a conversão do BLOCO DE DADOS JSON;
   * @param listener listener que recebe a resposta da requisição;
   * @param <T> tipo do objeto para a conversão do BLOCO DE DADOS JSON.
   */
  private <T> void addClassRequest(final GsonRequestConfig requestParams, final Class<T> responseClass,
      final ResponseListener<T> listener) {

    // Throws IllegalArgumentException before anything is queued if the config or endpoint is null.
    validateRequest(requestParams);

    applyDefaultCache(requestParams);
    if (requestParams.payload == null) {
      requestParams.payload = TAG;
    }

    final GsonRequest<T> request;
    // With caching on, the listener is wrapped so that the timeout task can see whether a response
    // was delivered.
    if (requestParams.useCache) {
      final ListenerWrapper<T> wrapper = new ListenerWrapper<T>(listener);
      request = new GsonRequest<T>(requestParams, responseClass, wrapper);
      scheduleTimeout(requestParams, request, wrapper);

    } else {
      request = new GsonRequest<T>(requestParams, responseClass, listener);
    }
    request.requestBody = requestParams.listener;

    synchronized (requestLock) {
      // If init has not run, the request is silently dropped and the listener is never called.
      if (requestQueue != null) {
        requestQueue.add(request);
      }
    }
  }


  /**
   * Responsável por adicionar uma requisição de uma lista de objetos do tipo T à fila e executá-la.
   * @param requestParams parametros da requisição;
   * @param listener listener que recebe a resposta da requisição;
   * @param <T> tipo do objeto da lista que deve ser criado
   * a partir do BLOCO DE DADOS JSON;
   * @param <U> tipo da lista dos objetos T que deve ser criada a partir do BLOCO DE DADOS JSON.
   */
  private <T, U extends List<T>> void addListRequest(final GsonRequestConfig requestParams,
      final ResponseListener<U> listener) {

    validateRequest(requestParams);

    applyDefaultCache(requestParams);
    if (requestParams.payload == null) {
      requestParams.payload = TAG;
    }

    final GsonListRequest<T, U> request;

    // The list is created only to get a runtime class, because the generic type U cannot be
    // obtained directly.
    final List<T> u = new ArrayList<T>();

    if (requestParams.useCache) {
      final ListenerWrapper<U> wrapper = new ListenerWrapper<U>(listener);
      request = new GsonListRequest<T, U>(requestParams, (Class<U>) u.getClass(), wrapper);
      scheduleTimeout(requestParams, request, wrapper);
    } else {
      request = new GsonListRequest<T, U>(requestParams, (Class<U>) u.getClass(), listener);
    }

    synchronized (requestLock) {
      if (requestQueue != null) {
        requestQueue.add(request);
      }
    }
  }

  /**
   * Responsável por chamar os métodos de execução da chamada à URL informada e bloquear a
   * thread que o chama até receber uma resposta, e retorná-la assim que recebê-la.
   * <p>
   * <b>ATENÇÃO: </b> este método bloqueia a thread que o chama até receber uma resposta,
   * por isso NÃO deve ser executado na thread principal.
   * <p>
   *
   * @param requestParams parametros da requisição;
   * @return string do bloco de dados retornado pela requisição, ou null se a espera falhar.
   */
  private String sendBlockingRequest(final RequestParams requestParams) {

    validateRequest(requestParams);

    applyDefaultCache(requestParams);

    // The future acts as both the success listener and the error listener, so get() completes on
    // either outcome.
    final RequestFuture<String> future = RequestFuture.newFuture();
    final br.com.obnelia.tools.communication.request.StringRequest request = new br.com.obnelia.tools.communication.request.StringRequest(
        requestParams.endpoint, future, future);
    synchronized (requestLock) {
      if (requestQueue == null) {
        return null;
      }
      requestQueue.add(request);
    }
    try {
			// Blocks until a response arrives. An interruption or a request failure falls through
			// and returns null.
			return future.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
    return null;
  }


  /**
   * Responsável por adicionar uma requisição à fila e executá-la.
   * @param requestParams parametros da requisição;
   * @param listener listener que recebe a resposta da requisição.
   */
  private void addStringRequest(final RequestParams requestParams,
      final ResponseListener<String> listener) {

    validateRequest(requestParams);

    applyDefaultCache(requestParams);
    if (requestParams.payload == null) {
      requestParams.payload = TAG;
    }

    final StringRequest request;
    if (requestParams.useCache) {
      final ListenerWrapper<String> wrapper = new ListenerWrapper<String>(listener);
      request = new StringRequest(requestParams, wrapper);
      scheduleTimeout(requestParams, request, wrapper);
    } else {
      request = new StringRequest(requestParams, listener);
    }

    synchronized (requestLock) {
      if (requestQueue != null) {
        requestQueue.add(request);
      }
    }
  }



  /**
   * Cancela todas as conexões existentes identificadas com a tag informada.
   * Uma tag <code>null</code> lança {@link IllegalArgumentException}.
   * @param cancelTag tag das requisições
   */
  private void cancelAll(final Object cancelTag) {
    synchronized (requestLock) {
      if (requestQueue != null) {
        requestQueue.cancelAll(cancelTag);
      }
    }
  }


  /**
   * Limpa todo o conteúdo em cache do Volley.
   */
  private void clearCache() {
    synchronized (requestLock) {
      if (requestQueue != null) {
        requestQueue.getCache().clear();
      }
    }
  }


  /**
   * Define a URL e o carregador de imagens de uma {@link NetworkImageView},
   * que passa a carregar a imagem.
   *
   * @param url url da imagem
   * @param networkImageView view que deve exibir a imagem da url
   */
  private void prepareImageRequest(final String url, NetworkImageView networkImageView) {
    synchronized (imageLock) {
      networkImageView.setImageUrl(url, imageLoader);
    }
  }

  /**
   * Carrega a imagem da URL em uma {@link ImageView}, exibindo os recursos
   * padrão e de erro informados.
   *
   * @param url url da imagem
   * @param imageView {@link ImageView} de destino
   * @param defaultImageResId recurso exibido enquanto a imagem carrega
   * @param errorImageResId recurso exibido em caso de erro
   */
  private void loadImage(final String url, final ImageView imageView,
      final int defaultImageResId, final int errorImageResId) {
    synchronized (imageLock) {
      final ImageListener imageListener =
          ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId);
      // A blank URL makes the listener show the error resource. When no loader exists yet, nothing
      // is loaded.
      if (validateImageRequest(url, imageListener) && imageLoader != null) {
        imageLoader.get(url, imageListener);
      }
    }
  }


  /**
   * Carrega a imagem da URL em uma {@link ImageView}, exibindo os recursos
   * padrão e de erro informados e limitando o tamanho da imagem.
   * <br>
   * <br>
   * @param url url da imagem
   * @param imageView {@link ImageView} de destino
   * @param defaultImageResId recurso exibido enquanto a imagem carrega
   * @param errorImageResId recurso exibido em caso de erro
   * @param maxWidth largura máxima da imagem
   * @param maxHeight altura máxima da imagem
   */
  private void loadImageWithFallback(final String url, final ImageView imageView,
      final int defaultImageResId, final int errorImageResId, final int maxWidth, final int maxHeight) {
    synchronized (imageLock) {
      final ImageListener imageListener =
          ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId);
      if (validateImageRequest(url, imageListener) && imageLoader != null) {
        imageLoader.get(url, imageListener, maxWidth, maxHeight);
      }
    }
  }


  /**
   * Requisita uma imagem pelo carregador de imagens, notificando o listener informado.
   * Se a URL for vazia, o listener recebe um erro.
   *
   * @param url URL do recurso
   * @param imageListener Listener contendo a lógica de tratamento dos recursos em caso de sucesso e erro.
   */
  private void requestImage(final String url, final ImageListener imageListener) {
    synchronized (imageLock) {
      if (validateImageRequest(url, imageListener) && imageLoader != null) {
        imageLoader.get(url, imageListener);
      }
    }
  }


  /**
   * Requisita uma imagem pelo carregador de imagens, redimensionando a imagem para
   * não exceder o tamanho estipulado.
   * Se a URL for vazia, o listener recebe um erro.
   */
  private void requestImageResized(final String url, final ImageListener imageListener,
      final int maxWidth,
      final int maxHeight) {
    synchronized (imageLock) {
      if (validateImageRequest(url, imageListener) && imageLoader != null) {
        imageLoader.get(url, imageListener, maxWidth, maxHeight);
      }
    }
  }

  /**
   * Define o valor padrão de cache aplicado às requisições.
   * @param cache indica se as requisições serão cacheadas por padrão
   */
  private void setShouldCacheByDefault(final boolean cache) {
    shouldCacheByDefault = cache;
  }

  /**
   * Valida a URL de uma requisição de imagem; se estiver vazia, notifica erro ao listener.
   *
   * @param url valor referente a URL da imagem
   * @param imageListener volley image listener
   * @return boolean indicando se a request pode continuar
   */
  private static boolean validateImageRequest(final String url, final ImageListener imageListener) {

    boolean validRequest = true;

    if (StringUtils.isBlank(url)) {
      imageListener.onErrorResponse(null);
      validRequest = false;
    }

    return validRequest;
  }

  /**
   * Valida uma requisição feita a partir de <code>RequestParams</code>.
   * @param requestParams parámetros da request
   */
  public static void validateRequest(final RequestParams requestParams) {
    if (requestParams.config == null) {
      throw new IllegalArgumentException("Request Method can't be null.");
    }
    if (requestParams.endpoint == null) {
      throw new IllegalArgumentException("URL can't be null.");
    }
  }

  /**
   * Agenda o timeout customizado para uma request.
   * @param requestParams parámetros da requisição
   * @param request requisição de volley na qual o timeout será agendado
   * @param wrapper listener da requisição, notificado em caso de timeout
   */
  public final <T> void scheduleTimeout(final RequestParams requestParams,
                                         final Request<T> request,
                                         final ListenerWrapper<T> wrapper) {

    final TimeoutTask<T> task = new TimeoutTask<T>(request, wrapper);
    wrapper.request = request;
    // The delay passed to the timer is the request's timeout, in milliseconds. A negative value
    // makes Timer.schedule throw IllegalArgumentException.
    timer.schedule(task, requestParams.timeout);
  }


  /**
   * Aplica a configuração padrão de cache deste manager quando a requisição
   * não a define.
   *
   * @param requestParams <code>RequestParams</code> cujo atributo
   *                      <code>sortOnRead</code> é preenchido se estiver nulo
   */
  public final void applyDefaultCache(final RequestParams requestParams) {

    // Only a null value is replaced, so an explicit true or false set by the caller is kept.
    if (requestParams.sortOnRead  == null) {
      requestParams.sortOnRead = shouldCacheByDefault;
    }
  }

  /**
   * Tarefa executada por um <code>Timer</code> que entrega um {@link TimeoutError}
   * à requisição caso ela não tenha sido concluída nem respondida
   * dentro do tempo definido <code>requestParams.timeout</code>.
   *
   */
  private final class TimeoutTask<T> extends TimerTask {

    /**
     * Requisição monitorada pelo <code>Timer</code>.
     */
    private final Request<T> request;

    /**
     * Listener passado pela aplicação, que deve notificar uma resposta em caso do timeout
     * ser atingido.
     */
    private final ListenerWrapper<T> listener;

    public TimeoutTask(final Request<T> request, final ListenerWrapper<T> listener) {
      this.request = request;
      this.listener = listener;
    }


    @Override
    public final void run() {
      // The error is posted only when request.isCanceled() is false and nothing has been delivered
      // yet, so a request already answered gets no second reply.
      if (!request.isCanceled() && !listener.delivered) {
        responseDelivery.postError(request, new TimeoutError());
      }
    }
  }
}
