package app.auth.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.AuthActivity;

import com.google.android.material.snackbar.Snackbar;

import app.adapters.TimeRecordAdapter;
import app.adapters.TimeRecordViewHolder;
import app.model.TimeRecord;
import app.ui.FieldActionListener;
import app.ui.EntryRangeDialogFragment;
import app.ui.TimeRecordsCallback;
import app.ui.TimeRecordFragment;

/**
 * Listener genérico usado en varios flujos de la app. Según el {@code kind}: abre en el
 * navegador la página de acceso con el email introducido, abre el diálogo de rectificación
 * de un fichaje, o ejecuta la acción de una barra inferior y la descarta.
 */
public final class MultiClickListener implements View.OnClickListener {
    /**
     * 0 opens the access page, 1 opens the rectification dialog, and any other value runs the bar
     * action. The types of target and extra must match the kind, or the casts throw.
     */
    public final int kind;
    /** Activity, adaptador o barra según el flujo. */
    public final Object target;
    /** Vista, view holder o listener secundario según el flujo. */
    public final Object extra;

    public MultiClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                Context context = (AuthActivity) target;
                EditText emailField = (EditText) extra;
                // The email is trimmed and URI-encoded so characters such as + or & cannot break
                // the query string.
                String url = "https://crm.company.example/acceso/index.php?rc=1&em="
                        + Uri.encode(emailField.getText().toString().trim());
                try {
                    // With no browser installed this throws ActivityNotFoundException. Catching it
                    // turns the tap into a log line and a toast instead of a crash.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e("AuthAPI", "No hay navegador disponible para abrir " + url, e);
                    Toast.makeText(context, "No se pudo abrir el navegador.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1: {
                TimeRecordAdapter adapter = (TimeRecordAdapter) target;
                RecyclerView.ViewHolder holder = (TimeRecordViewHolder) extra;
                if (adapter.listener != null) {
                    // Posición del elemento dentro de su adaptador, o NO_POSITION si no está enlazado.
                    int position = holder.getBindingAdapterPosition();
                    // A recycled, detached or foreign row yields NO_POSITION and is ignored, so
                    // records.get never reads the wrong item or an invalid index.
                    if (position != RecyclerView.NO_POSITION) {
                        TimeRecordsCallback callback = adapter.listener;
                        TimeRecord record = adapter.records.get(position);
                        TimeRecordFragment fragment = callback.owner;
                        // A locked record only gets a toast. The edit dialog opens only for
                        // unlocked records.
                        if (record.isLocked()) {
                            Toast.makeText(fragment.requireContext(), R.string.toast_record_locked, Toast.LENGTH_SHORT).show();
                        } else {
                            EntryRangeDialogFragment dialog = new EntryRangeDialogFragment();
                            dialog.entry = record;
                            // The dialog gets its own callback bound to the same fragment, not the
                            // adapter's listener instance.
                            dialog.callback = new TimeRecordsCallback(fragment);
                            dialog.show(fragment.getChildFragmentManager(), "form_rectificacion_edit");
                        }
                    }
                }
                return;
            }
            default: {
                Snackbar bar = (Snackbar) target;
                ((FieldActionListener) extra).onClick(v);
                // The field action always runs before this bar call.
                bar.dismiss();
            }
        }
    }
}
