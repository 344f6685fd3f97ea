/*
 * Inflates the popup layout, wires the back, forward and copy-link buttons, and implements
 * NavigationStateListener so the browser screen can enable back and forward or hide the navigation
 * row. The back and forward buttons forward their clicks to the BrowserNavigator held in listener,
 * and copy-link puts the stored url on the clipboard. Each button closes the popup after acting.
 * Navigation starts hidden until setNavigationEnabled(true) is called.
 */
package br.com.obnelia.email.presentation.browser.externalbrowser;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import br.com.obnelia.bolmail.R;

/**
 * Popup con los botones de navegacion del browser externo.
 *
 */
public final class ExternalBrowserPopup extends PopupWindow implements NavigationStateListener{

    /**
     * Enabled state is driven from outside through setBackEnabled.
     */
    private ImageView backButton;

    private ImageView forwardButton;

    /**
     * Typed as a plain View because only its click listener is used.
     */
    private View copyLinkButton;

    /**
     * Shown and hidden together with navigationContainer so no separator is left when navigation
     * is gone.
     */
    private View divider;

    private View navigationContainer;

    // Recibe las acciones de navegacion del popup.
    BrowserNavigator listener;

    /**
     * Text copied by the copy-link button; it is null until setUrl runs, and the clip is built
     * from whatever value it has at click time.
     */
    String url;

    /**
     * The layout is inflated with no parent, so the popup's own width and height set in setupViews
     * decide its size.
     */
    public ExternalBrowserPopup(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popup = inflater.inflate(R.layout.external_browser_popup, null, false);
        this.setContentView(popup);
        this.setupViews(popup);
    }

    /**
     * Muestra el popup. Solo llama a PopupWindow.showAsDropdown
     *
     * @param parent El view a mostrar el dropdown.
     */
    private void show(View parent) {
        this.showAsDropDown(parent, 0, 0);
    }

    private void setUrl(String url){
        this.url = url;
    }

    private void setListener(BrowserNavigator listener){
        this.listener = listener;
    }

    private void setupViews(View popupContainer){
        this.setWidth(LayoutParams.WRAP_CONTENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // Outside-touchable plus focusable lets a tap outside the popup dismiss it, and the
        // background drawable is set because PopupWindow relies on it for that dismissal.
        this.setOutsideTouchable(true);
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        backButton = (ImageView)popupContainer.findViewById(R.id.external_browser_popup_back);
        backButton.setOnClickListener(new BackListener());

        forwardButton = (ImageView)popupContainer.findViewById(R.id.external_browser_popup_forward);
        forwardButton.setOnClickListener(new ForwardListener());

        copyLinkButton = popupContainer.findViewById(R.id.external_browser_popup_copy_link);
        copyLinkButton.setOnClickListener(new CopyLinkListener());

        divider = popupContainer.findViewById(R.id.external_browser_popup_divider);
        navigationContainer = popupContainer.findViewById(R.id.external_browser_popup_navigation_container);
        // Hidden by default so a page with no history shows only the copy option.
        setNavigationEnabled(false);
    }

    @Override
    public final void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    @Override
    public final void setForwardEnabled(boolean enabled) {
        forwardButton.setEnabled(enabled);
    }

    @Override
    public final void setNavigationEnabled(boolean enabled) {
        // Both views change together, so the divider never appears without the navigation row.
        if (enabled){
            navigationContainer.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            navigationContainer.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    private final class BackListener implements View.OnClickListener{
        @Override
        public final void onClick(View v) {
            // A null listener still lets the popup close, so clicks before setListener do nothing
            // else.
            if (listener != null){
                listener.goBack();
            }

            ExternalBrowserPopup.this.dismiss();
        }
    }

    private final class ForwardListener implements View.OnClickListener{
        @Override
        public final void onClick(View v) {
            if (listener != null){
                listener.goForward();
            }

            ExternalBrowserPopup.this.dismiss();
        }
    }

    private final class CopyLinkListener implements View.OnClickListener{
        @Override
        public final void onClick(View v) {
            // The clipboard label is fixed and the text is the current url, which may be null if
            // setUrl was never called.
            ClipboardManager clipBoard = (ClipboardManager)v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipBoard.setPrimaryClip(ClipData.newPlainText("browserUrl", url));
            Toast.makeText((Activity)v.getContext(),
                    v.getContext().getString(R.string.external_browser_popup_copy_message),
                    Toast.LENGTH_SHORT).show();
            ExternalBrowserPopup.this.dismiss();
        }
    }
}
