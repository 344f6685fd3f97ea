/*
 * Downloads a file from a URL with the system DownloadManager into the public Downloads folder,
 * naming the file from the URL's last path segment. Nothing is queued and no toast is shown when
 * the URL is blank or the base name or extension cannot be found.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import br.com.obnelia.bolmail.R;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Clase helper para realizar la descarga de archivos en el dispositivo.
 *
 */
public final class ExternalDownloadHelper {

    /**
     * Realiza la descarga del archivo.
     *
     * @param context El contexto para realizar la descarga.
     * @param url La url del archivo.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void startDownload(Context context, String url){
        if (StringUtils.isNotBlank(url)){
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // Lets the media scanner index the finished file.
            req.allowScanningByMediaScanner();

            // The completed-download notification is only set on HONEYCOMB and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            String filename = FilenameUtils.getBaseName(url);
            String extension = FilenameUtils.getExtension(url);
            if (StringUtils.isNotBlank(filename) && StringUtils.isNotBlank(extension)){

                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        filename + "." + extension);
                DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(req);
                // The toast only says the download was queued, not that it finished.
                Toast.makeText(context,
                        context.getResources().getString(R.string.webview_starting_download),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
