package com.miritia.market.view.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miritia.market.R;

/**
 * Panel over the bottom of a screen that scans for something to clean, shows what it found, and
 * cleans it when its button is tapped; after that the button closes it. Subclasses say what is
 * scanned and cleaned (scan and clean run off the main thread).
 */
public abstract class ScanDialog extends PopupWindow {

    protected final Context context;
    protected final TextView titleView;
    protected final ProgressBar progressBar;
    protected final TextView resultView;
    protected final ListView listView;
    protected final Button actionButton;
    private final String actionText;
    private boolean cleaned;

    protected ScanDialog(Context context, String title, String actionText) {
        super(LayoutInflater.from(context).inflate(R.layout.dialog_scan, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.actionText = actionText;
        View root = getContentView();
        titleView = (TextView) root.findViewById(R.id.scan_title);
        progressBar = (ProgressBar) root.findViewById(R.id.scan_progress);
        resultView = (TextView) root.findViewById(R.id.scan_result);
        listView = (ListView) root.findViewById(R.id.scan_list);
        actionButton = (Button) root.findViewById(R.id.scan_action);
        titleView.setText(title);
        actionButton.setText(actionText);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cleaned) {
                    dismiss();
                } else {
                    startClean();
                }
            }
        });
    }

    /** Shows the panel at the bottom of parent's window and starts scanning. */
    public void showAt(View parent) {
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        progressBar.setVisibility(View.VISIBLE);
        actionButton.setEnabled(false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return scan();
            }

            @Override
            protected void onPostExecute(String found) {
                progressBar.setVisibility(View.GONE);
                resultView.setText(found);
                onScanned();
                actionButton.setEnabled(true);
            }
        }.execute();
    }

    private void startClean() {
        actionButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return clean();
            }

            @Override
            protected void onPostExecute(String done) {
                if (done == null) {
                    dismiss();
                    return;
                }
                progressBar.setVisibility(View.GONE);
                resultView.setText(done);
                cleaned = true;
                actionButton.setText("完成");
                actionButton.setEnabled(true);
            }
        }.execute();
    }

    /** Finds what there is to clean (off the main thread); returns the text telling it. */
    protected abstract String scan();

    /** Back on the main thread after scan, e.g. to show a list. */
    protected void onScanned() {
    }

    /**
     * Cleans what scan found (off the main thread); returns the text telling what was done, or
     * null to close the panel.
     */
    protected abstract String clean();

    public String getResultText() {
        return resultView.getText().toString();
    }

    public String getActionText() {
        return actionText;
    }
}
