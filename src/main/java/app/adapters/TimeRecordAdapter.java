/*
 * Binds the shared list of TimeRecord objects to rows. Each bind formats the day and times with
 * the fragment's display formats and picks one of three state labels. It gives every row a
 * MultiClickListener that carries tag 1, the adapter and the row's holder. The list is the
 * fragment's own ArrayList, so changes made there must be followed by a notify call for the rows
 * to update.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.example.sisytecprototipouno.R;

import java.util.List;

import app.auth.callbacks.MultiClickListener;
import app.model.TimeRecord;
import app.ui.TimeRecordFragment;
import app.ui.TimeRecordsCallback;

/** Lista de fichajes; tocar una fila abre su rectificación (MultiClickListener 1). */
public final class TimeRecordAdapter extends RecyclerView.Adapter<TimeRecordViewHolder> {
    public final List<TimeRecord> records;
    public final TimeRecordsCallback listener;

    public TimeRecordAdapter(List<TimeRecord> records, TimeRecordsCallback listener) {
        this.records = records;
        this.listener = listener;
    }

    @Override
    public TimeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_record, parent, false);
        return new TimeRecordViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TimeRecordViewHolder holder, int position) {
        TimeRecord record = records.get(position);
        // The day text is capitalised because the Spanish format yields a lowercase weekday.
        holder.dateText.setText(TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(record.start)));
        // A record with no exit shows "--:--" instead of a time.
        String exit = record.end == null ? "--:--" : TimeRecordFragment.displayTimeFormat.format(record.end);
        holder.timesText.setText(TimeRecordFragment.displayTimeFormat.format(record.start) + " - " + exit);
        // A pending rectification wins over everything else. For example, state 2 with no exit
        // still shows pending, and state 0 with no exit shows open. Only state 0 with an exit
        // shows valid.
        holder.stateText.setText(record.state != 0 ? R.string.record_state_pending
                : record.end == null ? R.string.record_state_open : R.string.record_state_valid);
        // The listener is set again on every bind because holders are recycled, which keeps the
        // click tied to the row now shown.
        holder.itemView.setOnClickListener(new MultiClickListener(1, this, holder));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }
}
