/*
 * Looks up the three text views of an inflated item_time_record row once, so the adapter only has
 * to set text when it binds a row.
 */
package app.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.sisytecprototipouno.R;

/** Fila de un fichaje: día, horas de entrada y salida, y estado. */
public final class TimeRecordViewHolder extends RecyclerView.ViewHolder {
    public final TextView dateText;
    public final TextView timesText;
    public final TextView stateText;

    public TimeRecordViewHolder(View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.recordDate);
        timesText = itemView.findViewById(R.id.recordTimes);
        stateText = itemView.findViewById(R.id.recordState);
    }
}
