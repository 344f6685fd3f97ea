package br.com.obnelia.email.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.email.account.AttachmentManager;
import br.com.obnelia.email.account.FolderBO;
import br.com.obnelia.email.account.FolderType;
import br.com.obnelia.email.account.MessageManager;
import br.com.obnelia.email.controller.TaskListener;
import br.com.obnelia.email.exceptions.BusinessErrorResource;
import br.com.obnelia.email.exceptions.BusinessException;
import br.com.obnelia.email.mechanism.task.TaskExecutor;
import br.com.obnelia.email.mechanism.queue.ThreadPoolManager;
import br.com.obnelia.emailstorage.entity.Attachment;
import br.com.obnelia.emailstorage.entity.Folder2;
import br.com.obnelia.emailstorage.entity.Message2;
import br.com.obnelia.emailstorage.entity.MessageContent;
import br.com.obnelia.emailstorage.persistence.dao.DaoManager;
import br.com.obnelia.emailstorage.persistence.dao.SendState;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Gerencia o salvamento das mensagens.
 *
 *
 */
public class DraftSaver {

    /** tag de debug. */
    private static final String TAG = DraftSaver.class.getSimpleName();

    /** Static instance. */
    private static DraftSaver instance = null;

    /** Synchronization control. */
    private static Object lock = new Object();

    /** Weak app context. */
    private WeakReference<Context> contextRef = null;

    /** Listener de resposta para o request do aplicativo. */
    public TaskListener listener = null;

    /** Task de criacao da mensagem. */
    public SaveDraftTask task = null;

    /**
     * Construtor privado para singleton.
     */
    private DraftSaver() {
        // should not instantiate.
    }

    /**
     * Constroi a instancia singleton do gerenciador.
     *
     * @return DraftSaver.
     */
    public static DraftSaver getInstance() {
        // Double-checked creation on lock; the field is not volatile.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DraftSaver();
                }
            }
        }
        return instance;
    }

    /**
     * Seta o listener registrado.
     *
     * @param listener the listener to set
     */
    private void setListener(final TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Seta o contexto de aplicacao e ativa o async.
     *
     * @param act Activity.
     */
    public final void setContext(final FragmentActivity act) {
        // Only the application context is kept, which outlives the activity; get() may still
        // return null once it is collected.
        this.contextRef =  new WeakReference<Context>(act.getApplicationContext());
    }

    /**
     * True here means TaskExecutor ran the existing task, which is the opposite of the check in
     * saveDraft.
     */
    private boolean isRunning() {
        return TaskExecutor.isRunning(task);
    }

    /**
     *
     * Gerenciamento de salvar a mensagem.
     *
     *
     */
    public final class SaveDraftTask extends AsyncTask<Object, Void, Boolean> {

        /** Id do draft. */
        private long draftId = -1L;

        /** Erro de negocio. */
        private BusinessErrorResource error = null;

        SaveDraftTask() {
        }

        @Override
        protected final Boolean doInBackground(final Object[] params) {
            Boolean saved = saveInBackground(params);
            return saved;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                // Auto-unboxing; saveInBackground always returns a non-null Boolean.
                if (result) {
                    listener.onResult(draftId);
                } else {
                    listener.onError(this.error);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Reset before each run so a failed save never reports the id from an earlier draft.
            draftId = -1L;
        }

        /**
         * Salva o draft atual em background.
         *
         * @param params Mensagem, anexos e conteudo.
         */
        private Boolean saveInBackground(final Object...params) {

            Message2 message = (Message2) params[0];
            List<Attachment> attachments = (List<Attachment>) params[1];
            String content = (String) params[2];

            Boolean isSaved = true;

            try {
                // box de draft.
                Folder2 draftbox = new FolderBO().getFolderByType(message.sender, FolderType.DRAFT);

                MessageManager msgManager = new MessageManager();
                MessageContent mc = new MessageContent(null, content);

                // seta estado de nao enviado.
                message.sendState = SendState.NONE.code;

                // cria o registro local da mensagem.
                draftId = msgManager.saveLocalMessage(message.sender,
                        draftbox.name, message, mc, contextRef.get());

                // apaga os attachments da mensagem anterior.
                DaoManager manager = DaoManager.getInstance(contextRef.get());
                // Old attachments are deleted before the new ones are stored, so a failure after
                // this point leaves the draft without attachments.
                manager.daoSession.getAttachmentDao().deleteInTx(
                        manager.getAttachmentRepository().findByMessageId(draftId));

                // salva os attachments.
                if (draftId != -1L && attachments != null && !attachments.isEmpty()) {
                    AttachmentManager atchManager = new AttachmentManager();
                    for (Attachment attachment : attachments) {
                        String path = attachment.filePath;
                        if (path != null) {
                            // novo nome do arquivo.
                            attachment.attachmentId = UUID.randomUUID().toString();
                            // id da mensagem.
                            attachment.messageId = draftId;
                            // armazena o anexo.
                            AttachmentManager.storeAttachment(attachment, contextRef.get());
                        }
                    }
                }

            } catch (BusinessException businessException) {
                isSaved = false;
                this.error = BusinessErrorResource.fromException(businessException);
            }

            return isSaved;
        }

        private void deliverResult(final Boolean success) {
            super.onPostExecute(success);
            if (listener != null) {
                if (success) {
                    listener.onResult(draftId);
                } else {
                    listener.onError(this.error);
                }
            }
        }
    }

    /**
     * Dispara o salvamento da mensagem.
     *
     * @param message Mensagem.
     * @param draftId Id da mensagem, ou -1.
     */
    public final void saveDraft(final MessageDetails message, final long draftId) {

        ThreadPoolExecutor sharedPool = ThreadPoolManager.getSharedExecutor();

        if (!TaskExecutor.isRunning(task)) {
            task = new SaveDraftTask();

            Message2 msg = new Message2();
            
            if (draftId != -1L) {
                msg.id = draftId;
            }

            // The upper 64 bits of a random UUID give the placeholder uid, which may be negative.
            Long randomUid = UUID.randomUUID().getMostSignificantBits();
            String messageId = UUID.randomUUID().toString();

            msg.uid = randomUid;
            msg.messageId = messageId;

            // Fields are copied by name where the names match; the task and storage
            // read them in this arrangement, so change both ends together.
            msg.recipient = message.recipient;
            msg.sender = message.sender;
            msg.cc = message.cc;
            msg.bcc = message.bcc;
            msg.subject = message.subject;
            msg.digest = message.body;
            // hasAttachments is true exactly when the draft has attachments.
            msg.hasAttachments = (message.attachments != null && !message.attachments.isEmpty());
            msg.read = true;
            msg.forwarded = false;
            msg.answered = false;
            msg.flagged = false;
            msg.date = new Date(System.currentTimeMillis());
            msg.replyMessageUid = message.replyMessageUid;
            msg.forwardMessageUid = message.forwardMessageUid;
            msg.originalFolderName = message.originalFolderName;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // The body is passed separately as the stored message content.
                task.execute(msg, message.attachments, message.body);
            } else {
                task.executeOnExecutor(sharedPool, msg, message.attachments, message.body);
            }
        }
    }

    /**
     * Interrupts the save but does not roll back records already written.
     */
    public final void cancelSave() {
        if (task != null) {
            task.cancel(true);
        }
    }

}
