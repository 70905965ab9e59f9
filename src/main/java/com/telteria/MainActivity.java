/*
 * Runs the home screen. Each resume rebuilds a list of highlight rows from VideoLibrary, each with
 * a thumbnail, a date and a speed. Recording follows a chain of results: the camera returns a
 * record under extraKey, the record is passed on to AutomaticProcessingActivity, and that screen's
 * result opens ManualProcessingActivity. Results that are cancelled or carry no record stop the
 * chain at any step.
 */
package com.telteria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The app's hub: shows the newest and the fastest recording, opens the camera and the history,
 * and hands a new recording from the camera to automatic processing and then to the review screen.
 */
public class MainActivity extends Activity {

    /**
     * Every screen in the chain, and the tests, put the record under this same extra key.
     */
    private final String extraKey = "TSTRecognition_data";
    /**
     * The two request codes tell onActivityResult whether a result came from the camera or from
     * automatic processing.
     */
    private final int cameraRequest = 1;
    private final int processingRequest = 2;

    private void showHighlights() {
        LinearLayout panel = (LinearLayout) findViewById(R.id.mainHighlights);
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        panel.removeAllViews();
        List<VideoLibrary.VideoRecord> highlights = VideoLibrary.getInstance().getHighlights();
        findViewById(R.id.mainEmptyView).setVisibility(highlights.isEmpty() ? View.VISIBLE : View.GONE);

        for (VideoLibrary.VideoRecord record : highlights) {
            View row = getLayoutInflater().inflate(R.layout.main_highlight_view, panel, false);
            ImageView image = (ImageView) row.findViewById(R.id.mainHighlightImage);
            // The movies directory string is joined directly to the file name, so it has to end in
            // a path separator. When no thumbnail loads, the row falls back to the launcher icon.
            Bitmap thumbnail = AppHelper.loadThumbnail(VideoLibrary.getInstance().getMoviesDir() + record.getFileName(), AppHelper.ThumbSize.main);
            if (thumbnail != null) {
                image.setImageBitmap(thumbnail);
            } else {
                image.setImageResource(R.drawable.ic_launcher);
            }
            ((TextView) row.findViewById(R.id.mainHighlightDate)).setText(record.getDateLabel());
            TextView speed = (TextView) row.findViewById(R.id.mainHighlightSpeed);
            // The speed view's own text colour from the layout is passed in, along with the unit
            // setting.
            record.showSpeed(speed.getCurrentTextColor(), speed, VideoLibrary.isMetricUnits());
            panel.addView(row);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppHelper.enterImmersiveMode(getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        AppHelper.enterImmersiveMode(getWindow().getDecorView());
        super.onResume();
        // Runs on every return to this screen, so a recording saved by the camera or processing
        // screens shows up at once.
        showHighlights();
    }

    public void onCameraClick(View view) {
        startActivityForResult(new Intent(this, CameraActivity.class), cameraRequest);
    }

    public void onHistoryClick(View view) {
        startActivity(new Intent(this, FilesListActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the camera or from processing yields no record, and the chain simply ends.
        if (resultCode != RESULT_OK || data == null || !data.hasExtra(extraKey)) {
            return;
        }
        // A new recording is processed automatically first, then opened for review.
        VideoLibrary.VideoRecord record = data.getParcelableExtra(extraKey);
        if (requestCode == cameraRequest) {
            Intent processing = new Intent(this, AutomaticProcessingActivity.class);
            processing.putExtra(extraKey, record);
            startActivityForResult(processing, processingRequest);
        } else if (requestCode == processingRequest) {
            Intent review = new Intent(this, ManualProcessingActivity.class);
            review.putExtra(extraKey, record);
            startActivity(review);
        }
    }
}
