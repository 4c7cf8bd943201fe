/*
 * Rows follow the list's order, and each tier's name, notional and percentage strings go straight
 * into the row's three text views. The adapter holds the list passed to the constructor, so a
 * change to that list shows only after the caller notifies the adapter.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pribeza.finsamobile.R;
import com.pribeza.finsamobile.rest.models.MarginTier;

import java.util.List;

/**
 * The margin tiers of a market on the trade ticket: one row per tier with its notional range and
 * margin percentage.
 */
public class MarginTierAdapter extends RecyclerView.Adapter<MarginTierAdapter.TierHolder> {
    private final List<MarginTier> tiers;
    // The market's own margin percentage, which the first tier starts from
    private final double marketMargin;

    public MarginTierAdapter(List<MarginTier> tiers, double marketMargin) {
        this.tiers = tiers;
        this.marketMargin = marketMargin;
    }

    @Override
    public TierHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context so the parent's theme applies; attachToRoot is false
        // because RecyclerView attaches the row itself.
        return new TierHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_margin_tier, parent, false));
    }

    @Override
    public void onBindViewHolder(TierHolder holder, int position) {
        // position is always in range here, since RecyclerView binds only positions below
        // getItemCount.
        MarginTier tier = tiers.get(position);
        holder.name.setText(tier.getTierName());
        holder.notional.setText(tier.getNotionalValue());
        holder.percentage.setText(tier.getPercentage());
    }

    @Override
    public int getItemCount() {
        return tiers.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding a recycled row needs no
     * further findViewById search.
     */
    static class TierHolder extends RecyclerView.ViewHolder {
        final TextView name, notional, percentage;

        TierHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tier_name);
            notional = view.findViewById(R.id.tier_notional);
            percentage = view.findViewById(R.id.tier_percentage);
        }
    }
}
