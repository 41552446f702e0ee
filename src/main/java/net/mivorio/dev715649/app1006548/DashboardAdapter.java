package net.mivorio.dev715649.app1006548;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One tile per section of the dashboard, titled from activity_000_titles. A tap on a tile goes to
 * the ItemClickListener. Item ids are stable: a tile's id is its position.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final DashboardCallbacks callbacks;
    private final ItemClickListener itemClickListener;
    private final String dimensionRatio;
    private String[] classNames = new String[0];
    private String[] titles = new String[0];

    /**
     * @param dimensionRatio each tile's width to height ratio, such as "16:9".
     */
    public DashboardAdapter(DashboardCallbacks callbacks, ItemClickListener itemClickListener, String dimensionRatio) {
        this.callbacks = callbacks;
        this.itemClickListener = itemClickListener;
        this.dimensionRatio = dimensionRatio;
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Context context = recyclerView.getContext();
        classNames = callbacks.getClassNamesArray(context);
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = callbacks.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent);
        final ViewHolder holder = new ViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tile that is being removed has no position and opens nothing.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(view, holder);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        callbacks.getItemBindingUtils().bind(holder.binding, titles[position], dimensionRatio);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
