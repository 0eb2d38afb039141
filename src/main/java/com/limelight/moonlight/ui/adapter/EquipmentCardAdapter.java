/*
 * Builds equipment cards for a container view and keeps one selected index over a list of
 * ComputerObject items. getView inflates or reuses a card and shows the computer name. While the
 * state is UNKNOWN it also shows a gray background and a progress bar. It then wires the card's
 * click and long-press handlers. Those handlers go through setSelectedPosition, which stores the
 * index and repaints the cards already in the container via updateCardSelection. A first tap
 * selects a card and reports onCardClick; a later tap on the selected card reports
 * onSelectedCardClick, and a long press on it reports onCardLongPress.
 */
package com.limelight.moonlight.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.limelight.R;
import com.limelight.moonlight.ui.activity.EquipmentListActivity;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.ArrayList;
import java.util.List;

public class EquipmentCardAdapter {
    private final ViewGroup cardContainer;
    private final OnCardClickListener listener;
    /**
     * Backing list for getView and every selection check; getItems hands out this same list, so
     * edits made through it change what is shown and which indexes are valid.
     */
    private final List cardItems = new ArrayList();
    /**
     * -1 means no card is selected; otherwise it holds an index that was inside cardItems when it
     * was set.
     */
    private int selectedPosition = -1;

    public interface OnCardClickListener {
        void onCardClick(int position, EquipmentListActivity.ComputerObject item);

        void onCardLongPress(EquipmentListActivity.ComputerObject item);

        void onSelectedCardClick(int position, EquipmentListActivity.ComputerObject item);
    }

    public EquipmentCardAdapter(ViewGroup cardContainer, OnCardClickListener listener) {
        this.cardContainer = cardContainer;
        this.listener = listener;
    }

    public List getItems() {
        return this.cardItems;
    }

    public int getItemCount() {
        return this.cardItems.size();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    /**
     * Returns null both when nothing is selected and when the index is no longer inside the list,
     * e.g. selectedPosition 3 after the list shrank to 2 items.
     */
    public EquipmentListActivity.ComputerObject getSelectedItem() {
        if (this.selectedPosition >= 0 && this.selectedPosition < this.cardItems.size()) {
            return (EquipmentListActivity.ComputerObject) this.cardItems.get(this.selectedPosition);
        }
        return null;
    }

    /**
     * Null when nothing is selected or when the selected item carries no details.
     */
    public ComputerDetails getSelectedComputerDetails() {
        EquipmentListActivity.ComputerObject selected = getSelectedItem();
        if (selected != null) {
            return selected.details;
        }
        return null;
    }

    public void clearSelection() {
        setSelectedPosition(-1);
    }

    /**
     * Repaints the selection state of cards already in the container; it does not rebind or
     * rebuild them.
     */
    public void updateCardSelection() {
        if (this.cardContainer == null) {
            return;
        }
        // Only children that contain the card frame are counted, so other children do not shift
        // the mapping: with children [header, card, card], the header is skipped and the first
        // card gets index 0.
        int visibleCardIndex = 0;
        for (int i = 0; i < this.cardContainer.getChildCount(); i++) {
            View cardView = this.cardContainer.getChildAt(i);
            if (cardView != null) {
                View fl_equipment_card_item = (FrameLayout) cardView.findViewById(R.id.fl_equipment_card_item);
                if (fl_equipment_card_item != null) {
                    fl_equipment_card_item.setSelected(visibleCardIndex == this.selectedPosition);
                    visibleCardIndex++;
                }
            }
        }
    }

    static class EquipmentCardViewHolder {
        ConstraintLayout cl_equipment_card_item;

        ProgressBar pg_device_state;

        TextView tv_equipment_name;

        EquipmentCardViewHolder() {
        }
    }

    /**
     * An out-of-range position gets the recycled view, or an empty placeholder View, instead of an
     * exception from List.get.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < 0 || position >= this.cardItems.size()) {
            return convertView != null ? convertView : new View(parent.getContext());
        }
        EquipmentCardViewHolder holder;
        // A recycled convertView is expected to carry, as its plain tag, the holder set in this
        // branch.
        if (convertView == null) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.equipment_card_item, parent, false);
            holder = new EquipmentCardViewHolder();
            holder.cl_equipment_card_item = (ConstraintLayout) rootView.findViewById(R.id.cl_equipment_card_item);
            holder.tv_equipment_name = (TextView) rootView.findViewById(R.id.tv_equipment_name);
            holder.pg_device_state = (ProgressBar) rootView.findViewById(R.id.pg_device_state);
            rootView.setTag(holder);
            convertView = rootView;
        } else {
            holder = (EquipmentCardViewHolder) convertView.getTag();
        }
        // A null item or null details skips all binding, so a recycled view keeps its previous
        // text and listeners.
        EquipmentListActivity.ComputerObject item = (EquipmentListActivity.ComputerObject) this.cardItems.get(position);
        if (item != null && item.details != null) {
            String title = item.details.name != null ? item.details.name : "";
            if (holder.tv_equipment_name != null) {
                holder.tv_equipment_name.setText(title);
            }
            if (holder.cl_equipment_card_item != null) {
                holder.cl_equipment_card_item.setBackgroundResource((item.details == null || item.details.state != ComputerDetails.State.UNKNOWN) ? R.drawable.btn_bg_ripple_radius_13 : R.drawable.btn_bg_ripple_radius_13_gray);
            }
            if (holder.pg_device_state != null) {
                // The progress bar is only shown while the device state is still unknown
                int visibility = View.VISIBLE;
                if (item.details.state != ComputerDetails.State.UNKNOWN) {
                    visibility = View.GONE;
                }
                holder.pg_device_state.setVisibility(visibility);
            }
            convertView.setContentDescription(title);
            // position and item are captured when the card is bound, while selectedPosition is
            // read at the moment of the tap.
            convertView.setOnClickListener(v -> {
                if (listener == null) {
                    return;
                }
                if (position == selectedPosition) {
                    listener.onSelectedCardClick(position, item);
                } else {
                    // The selection is stored and repainted before the listener runs, so the
                    // callback already sees the new getSelectedItem.
                    setSelectedPosition(position);
                    listener.onCardClick(position, item);
                }
            });
            // A long press on an unselected card acts like a normal click. Returning true consumes
            // the press, so no click follows on release.
            convertView.setOnLongClickListener(v -> {
                if (listener == null) {
                    return false;
                }
                if (position == selectedPosition) {
                    listener.onCardLongPress(item);
                    return true;
                }
                setSelectedPosition(position);
                listener.onCardClick(position, item);
                return true;
            });
        }
        return convertView;
    }

    /**
     * An empty list or an out-of-range value clears the selection, and a repaint happens only on
     * an actual change. Example: with 1 selected in a 2-item list, setSelectedPosition(5) sets -1
     * and repaints; a second call does nothing.
     */
    public void setSelectedPosition(int position) {
        if (this.cardItems.isEmpty()) {
            position = -1;
        }
        if (position < 0 || position >= this.cardItems.size()) {
            if (this.selectedPosition != -1) {
                this.selectedPosition = -1;
                updateCardSelection();
            }
        } else if (this.selectedPosition != position) {
            this.selectedPosition = position;
            updateCardSelection();
        }
    }
}
