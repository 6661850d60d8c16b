/*
 * Turns a list of slide models into pages: onCreateViewHolder inflates the item layout, the holder
 * looks up its image and two text views once, and onBindViewHolder copies the slide at the given
 * position into them each time a page is reused.
 */
package app.evvidex.code.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.evvidex.code.R;

import java.util.List;

/**
 * Binds each introduction slide into fragment_introduction_item for the ViewPager2.
 */
public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.SlideViewHolder> {

    private final Context context;
    private final List<IntroductionSlideModel> slides;

    public SlideAdapter(Context context, List<IntroductionSlideModel> slides) {
        this.context = context;
        // The list is kept as given, not copied, so later changes to it show only after the
        // adapter is notified.
        this.slides = slides;
    }

    @NonNull
    @Override
    public SlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent so the page keeps its match_parent size, as ViewPager2
        // requires.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_introduction_item, parent, false);
        return new SlideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SlideViewHolder holder, int position) {
        // position always lies in 0..getItemCount()-1, so get never goes out of range while the
        // list is unchanged.
        IntroductionSlideModel slide = slides.get(position);
        holder.imageView.setImageResource(slide.image);
        holder.titleTextView.setText(slide.title);
        holder.descriptionTextView.setText(slide.description);
    }

    @Override
    public int getItemCount() {
        // An empty list gives no pages at all.
        return slides.size();
    }

    static class SlideViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView titleTextView;
        private final TextView descriptionTextView;

        /**
         * The three lookups run once per holder; rebinding reuses them.
         */
        SlideViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
        }
    }
}
