package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.content.Context;
import android.content.Intent;

import br.com.obnelia.email.listener.Callback;

/**
 * Clase con los metodos de lanzamiento del browser externo.
 *
 */
public final class ExternalBrowserLauncher {

    /**
     * Lanza el browser externo
     *
     * @param context El contexto desde el cual se lanza la activity.
     * @param content El contenido a mostrar en el browser.
     * @param callback El callback que se pasa al browser.
     */
    public static void launch(Context context, ExternalContentItem content, Callback callback) {
        Intent intent = new Intent(context, ExternalBrowserActivity.class);
        // Se necesita NEW_TASK porque el contexto puede no ser una Activity; startActivity desde
        // otro contexto falla sin este flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("br.com.obnelia.email.extra.EXTRA_CONTENT_ITEM", content);
        // El callback viaja como extra del Intent, por lo que su tipo debe poder serializarse en
        // el Intent.
        intent.putExtra("br.com.obnelia.email.extra.EXTRA_EXTERNAL_WEBVIEW_OMNITURE", callback);
        context.startActivity(intent);
    }
}
