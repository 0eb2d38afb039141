/*
 * Binds icon cards on the home page and keeps one of them selected, starting with the first.
 * getView inflates or reuses a card, sets its icon and the selected state of its frame, and routes
 * clicks to onCardItemClick. A tap on an unselected card moves the selection, repaints the
 * container's cards through updateCardSelection and reports onCardClick. A tap on the selected
 * card reports onSelectedCardClick.
 */
package com.limelight.moonlight.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.adapter.HomePageCardItem;

import java.util.List;

public class HomePageCardAdapter {
    /**
     * Kept by reference; getView reads items from it and its size bounds setSelectedPosition.
     */
    private List cardItems;
    private ViewGroup cardContainer;
    private int selectedPosition = 0;
    private OnCardClickListener listener;

    public interface OnCardClickListener {
        void onCardClick(int position, HomePageCardItem item);

        void onSelectedCardClick(int position, HomePageCardItem item);
    }

    public HomePageCardAdapter(List cardItems, ViewGroup cardContainer, OnCardClickListener listener) {
        this.cardItems = cardItems;
        this.cardContainer = cardContainer;
        this.listener = listener;
    }

    /**
     * Matches the child index i to selectedPosition directly, so cards must be in the container in
     * list order starting at child 0.
     */
    public void updateCardSelection() {
        if (this.cardContainer == null) {
            LimeLog.debug("[INFO] cardContainer is null, cannot update selection");
            return;
        }
        for (int i = 0; i < this.cardContainer.getChildCount(); i++) {
            View cardView = this.cardContainer.getChildAt(i);
            if (cardView != null) {
                View fl_equipment_card_item = (FrameLayout) cardView.findViewById(R.id.fl_equipment_card_item);
                if (fl_equipment_card_item != null) {
                    fl_equipment_card_item.setSelected(i == this.selectedPosition);
                }
            }
        }
    }

    static class HomePageCardViewHolder {
        private FrameLayout fl_equipment_card_item;
        private ImageView iv_equipment_list_card_item;

        HomePageCardViewHolder() {
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HomePageCardViewHolder holder;
        if (convertView == null) {
            // With a null root, the card's own layout attributes are not turned into layout params
            // here.
            convertView = View.inflate(parent.getContext(), R.layout.home_page_card_item, null);
            holder = new HomePageCardViewHolder();
            holder.fl_equipment_card_item = (FrameLayout) convertView.findViewById(R.id.fl_equipment_card_item);
            holder.iv_equipment_list_card_item = (ImageView) convertView.findViewById(R.id.iv_equipment_list_card_item);
            convertView.setTag(holder);
        } else {
            holder = (HomePageCardViewHolder) convertView.getTag();
        }
        HomePageCardItem item = (HomePageCardItem) this.cardItems.get(position);
        holder.iv_equipment_list_card_item.setImageResource(item.getIconRes());
        // The selected state is set on both branches so a recycled card does not keep an old
        // selection.
        if (this.selectedPosition == position) {
            holder.fl_equipment_card_item.setSelected(true);
        } else {
            holder.fl_equipment_card_item.setSelected(false);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                HomePageCardAdapter.this.onCardItemClick(position, item, view);
            }
        });
        return convertView;
    }

    /**
     * The selection is moved and repainted before onCardClick runs, so the callback sees the new
     * state.
     */
    void onCardItemClick(int position, HomePageCardItem item, View v) {
        if (this.selectedPosition == position) {
            if (this.listener != null) {
                this.listener.onSelectedCardClick(position, item);
            }
        } else {
            setSelectedPosition(position);
            if (this.listener != null) {
                this.listener.onCardClick(position, item);
            }
        }
    }

    /**
     * Repeats, negatives and out-of-range values are ignored, so the selection can move but never
     * be cleared. With 3 items, passing 3 or -1 leaves it as it is.
     */
    public void setSelectedPosition(int position) {
        if (this.selectedPosition == position || position < 0 || position >= this.cardItems.size()) {
            return;
        }
        this.selectedPosition = position;
        updateCardSelection();
    }
}
