/*
 * Shows the launch slides passed in by the caller as a swipeable horizontal pager, each page an
 * image with its description. onCreateView reads the slide list from the arguments into the slides
 * field. The inner SliderAdapter reads that same field for its count and for each bound page, so
 * the list must be set before the adapter is attached.
 */
package id.ralterel.eb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import id.ralterel.eb.R;
import id.ralterel.eb.activity.LoginActivity;
import id.ralterel.eb.helpers.SliderItem;

import java.util.ArrayList;

/**
 * Launch slideshow. Argument "TipeData" is the ArrayList of SliderItem that Splash_Fragment
 * fetched; the slides page horizontally, one at a time. Skipping hands over to
 * LoginActivity.checkDevice(), as the back key does.
 */
public class Slideshow_Fragment extends BaseFragment {

    View rootView;
    /**
     * Starts empty, so the adapter shows no pages when the argument is missing.
     */
    ArrayList<SliderItem> slides = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_slideshow, container, false);

        if (getArguments() != null && getArguments().getSerializable("TipeData") != null) {
            // The unchecked cast assumes the caller put an ArrayList of SliderItem under this key.
            slides = (ArrayList<SliderItem>) getArguments().getSerializable("TipeData");
        }

        RecyclerView rvSlider = rootView.findViewById(R.id.imageSlider);
        rvSlider.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // The snap helper stops each fling on a single whole page, giving pager-like paging on a
        // plain RecyclerView.
        new PagerSnapHelper().attachToRecyclerView(rvSlider);
        rvSlider.setAdapter(new SliderAdapter());

        // The cast requires the host activity to be a LoginActivity.
        rootView.findViewById(R.id.tvLewati).setOnClickListener(view -> ((LoginActivity) requireActivity()).checkDevice());
        return rootView;
    }

    class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_image_slider, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position runs from 0 to slides.size() - 1, so it indexes the outer list directly.
            SliderItem item = slides.get(position);
            holder.tvTitle.setText(item.getDescription());
            // Picasso refuses an empty path.
            if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
                Picasso.get().load(item.getImageUrl()).into(holder.ivSlide);
            }
        }

        @Override
        public int getItemCount() {
            return slides.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivSlide;
            TextView tvTitle;

            ViewHolder(View itemView) {
                super(itemView);
                ivSlide = itemView.findViewById(R.id.iv_auto_image_slider);
                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }
    }
}
