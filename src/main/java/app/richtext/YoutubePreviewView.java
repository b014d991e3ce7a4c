/*
 * Preview card for a YouTube video. It inflates a layout and loads the video's thumbnail with
 * Glide. It opens YoutubePlayActivity when the play button is tapped and starts TitleLoadTask,
 * which shows a title only if loadTitle returns one.
 */
package app.richtext;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.bbcode.YoutubePlayActivity;

import app.res.IdRes;
import app.res.LayoutRes;

public class YoutubePreviewView extends LinearLayout {
    private ImageView thumbnailView;
    private ImageView playButton;
    private TextView titleView;

    private String videoId;

    public YoutubePreviewView(Context context, String videoId) {
        super(context);
        // Assigned before initView because the thumbnail URL and the play listener read it.
        this.videoId = videoId;
        initView(this);
    }

    private void initView(final ViewGroup parent) {
        final Context context = parent.getContext();
        // Inflated with attachToRoot false so the parent only supplies layout params; addView
        // below attaches it.
        View view = LayoutInflater.from(context).inflate(LayoutRes.youtube_preview, parent, false);
        thumbnailView = view.findViewById(IdRes.youtube_thumbnail);
        playButton = view.findViewById(IdRes.youtube_play);
        String imageUrl = String.format("https://img.youtube.com/vi/%s/sddefault.jpg", videoId);
        Glide.with(parent.getContext()).load(imageUrl).into(thumbnailView);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubePlayActivity.launch(context, videoId);
            }
        });

        titleView = view.findViewById(IdRes.youtube_title);
        addView(view);

        new TitleLoadTask().execute();
    }

    class TitleLoadTask extends AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTitle();
        }

        public String loadTitle() {
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. A null title leaves the title view's
         * visibility as the layout set it.
         */
        protected void onPostExecute(Object title) {

            if (title != null) {
                titleView.setText((String) title);
                titleView.setVisibility(TextView.VISIBLE);
            }

            super.onPostExecute(title);
        }
    }
}
