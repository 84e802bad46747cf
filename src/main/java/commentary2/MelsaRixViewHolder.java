/*
 * Binds a list of magazines into a static grid view that is looked up once in the constructor.
 */
package commentary2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.core.R;
import flipboard.gui.StaticMelsaRix;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.Section;

import java.util.List;

public class MelsaRixViewHolder extends RecyclerView.ViewHolder {

    private StaticMelsaRix melsaRix;

    public MelsaRixViewHolder(View view) {
        super(view);
        melsaRix = view.findViewById(R.id.related_magazines_grid);
    }

    public void bind(List<Magazine> magazines, Section section, FeedItem item) {
        // The row cap is reapplied on every bind, before the list is handed over, so a recycled
        // holder never keeps a different limit.
        melsaRix.setMaxRows(2);
        melsaRix.setMagazines(magazines);
    }

}
