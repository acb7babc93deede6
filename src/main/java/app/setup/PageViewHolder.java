/*
 * Wraps one inflated intro page view and looks up its logo, title and body views once, so binding
 * only sets values and never searches again.
 */
package app.setup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmevex.dozeoff.foss.R;

import androidx.recyclerview.widget.RecyclerView;

public final class PageViewHolder extends RecyclerView.ViewHolder {
    public final ImageView logo;
    public final TextView titleView;
    public final TextView bodyView;

    public PageViewHolder(View view) {
        super(view);
        View foundLogo = view.findViewById(R.id.introLogo);
        // The casts assume the layout gives these ids to an ImageView and two TextViews; any other
        // view type fails here with a ClassCastException.
        this.logo = (ImageView) foundLogo;
        View foundTitle = view.findViewById(R.id.introTitle);
        this.titleView = (TextView) foundTitle;
        View foundBody = view.findViewById(R.id.introBody);
        this.bodyView = (TextView) foundBody;
    }
}
