/*
 * Supplies the intro pages to the pager. Each page is inflated from item_intro_page, wrapped in a
 * PageViewHolder and filled from the matching entry of IntroPager.pages. The item count and the
 * bound content both read that one list, so they always agree.
 */
package app.setup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevex.dozeoff.foss.R;

import androidx.recyclerview.widget.RecyclerView;

public final class PageAdapter extends RecyclerView.Adapter {
    public PageAdapter() {}

    @Override
    public final int getItemCount() {
        return IntroPager.pages.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets the parent set the layout parameters
        // while leaving the pager to attach the view itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_intro_page, viewGroup, false);
        return new PageViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageViewHolder pageViewHolder = (PageViewHolder) holder;
        Page page = (Page) IntroPager.pages.get(position);
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden logo also takes up no space.
        pageViewHolder.logo.setVisibility(page.showLogo() ? 0 : 8);
        pageViewHolder.titleView.setText(page.title());
        pageViewHolder.bodyView.setText(page.body());
    }
}
