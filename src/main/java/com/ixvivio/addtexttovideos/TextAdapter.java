/*
 * A RecyclerView adapter that lists MainActivity.TextModel entries; each row shows the item's
 * message and a range bar for its start and end time. Moving a bar writes the new range back into
 * the model. Tapping the text or moving the bar selects that item's overlay view and brings it to
 * the front. It also asks MainActivity to seek to the item's start.
 */
package com.ixvivio.addtexttovideos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvivio.addtexttovideos.util.RangeSeekBar;

import java.util.ArrayList;

class TextAdapter extends RecyclerView.Adapter<TextAdapter.ViewHolder> {

    /**
     * The list is kept here. addItem, removeItem, clear and addItems make no notify call, so the
     * rows on screen change only after the adapter is told of the change.
     */
    private ArrayList<MainActivity.TextModel> items = new ArrayList<>();
    private int rangeMax;
    private Context mContext;
    private MainActivity activity;

    /**
     * rangeMax sets the upper end of every row's range bar and stays fixed for the adapter's life.
     */
    TextAdapter(Context context, MainActivity activity, int rangeMax) {
        mContext = context;
        this.activity = activity;
        this.rangeMax = rangeMax;
    }

    void addItem(MainActivity.TextModel item) {
        items.add(item);
    }

    void removeItem(MainActivity.TextModel item) {
        items.remove(item);
    }

    void clear() {
        items.clear();
    }

    void addItems(ArrayList<MainActivity.TextModel> items) {
        this.items.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.acitivity_crop_text_item, null));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int pos) {
        holder.textView.setText(items.get(pos).textView.getTextData().message);
        // A recycled holder still shows its last item's range: set this item's, end first.
        holder.rangeSeekBar.setSelectedMaxValue(items.get(pos).endTime);
        holder.rangeSeekBar.setSelectedMinValue(items.get(pos).startTime);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.rangeSeekBarValueChangedForMP(items.get(pos).startTime, true);
                selectClickedView(pos);
            }
        });

        holder.rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, Integer minValue, Integer maxValue) {
                // Writes straight into the model at pos, so the item keeps its new range even
                // after its row is recycled and rebound.
                items.get(pos).startTime = minValue;
                items.get(pos).endTime = maxValue;
                selectClickedView(pos);
                activity.rangeSeekBarValueChangedForMP(minValue, true);
            }
        });
    }

    /**
     * Clears the selection on every item first, so only one overlay stays selected. It then raises
     * that overlay above its siblings.
     */
    private void selectClickedView (int pos) {
        for (MainActivity.TextModel tv : items)
            tv.textView.setDecorateViewSelected(false);
        items.get(pos).textView.setDecorateViewSelected(true);
        items.get(pos).textView.bringToFront();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        RangeSeekBar<Integer> rangeSeekBar;
        ViewHolder(View item) {
            super(item);
            textView = item.findViewById(R.id.activity_crop_sticker_item_textview);
            LinearLayout seekBarPlaceHolder = item.findViewById(R.id.seekbar_placeholder);
            // Each holder builds its own bar in code, spanning 0 to rangeMax, and places it in the
            // layout's placeholder.
            rangeSeekBar = new RangeSeekBar<>(mContext);
            rangeSeekBar.setRangeValues(0, rangeMax);
            rangeSeekBar.setSelectedMinValue(0);
            seekBarPlaceHolder.addView(rangeSeekBar);
        }
    }
}
