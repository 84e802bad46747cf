/*
 * Shows a numeric count and forwards taps on the overflow view to a listener fixed at
 * construction; bind only updates the text.
 */
package commentary2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.core.R;

public class ThreadOverflowViewHolder extends RecyclerView.ViewHolder {

    private TextView countView;

    public ThreadOverflowViewHolder(final OverflowListener listener, View view) {
        super(view);
        countView = view.findViewById(R.id.global_commentary_thread_overflow_count);
        view.findViewById(R.id.global_commentary_thread_overflow_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, in which case taps are ignored.
                if (listener != null) {
                    listener.onOverflowClick();
                }
            }
        });
    }

    public void bind(int count) {
        // Converted to a String because TextView.setText(int) would read the number as a resource
        // id.
        countView.setText(String.valueOf(count));
    }

    public interface OverflowListener {
        void onOverflowClick();
    }
}
