/*
 * Header label row whose single title is hidden until setTitle receives non-empty text. Unlike the
 * other rows, it has no backing preference and no enable or disable handling.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.android.elffreunde.R;

public class HeaderPreference extends LinearLayout {
    private Context context;
    private TextView titleView = null;

    public HeaderPreference(Context context) {
        this(context, null);
    }

    public HeaderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.custom_preference_label, this, true);
        titleView = (TextView) root.findViewById(R.id.custom_preference_label_title);
        this.titleView.setVisibility(GONE);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * Null or empty input hides the label without clearing it. setTitle("General") then
     * setTitle(null) hides the label, while getTitle still returns "General".
     */
    public void setTitle(CharSequence title) {
        if(title != null && title.length() > 0){
            this.titleView.setText(title);
            this.titleView.setVisibility(VISIBLE);
        } else {
            this.titleView.setVisibility(GONE);
        }
    }
}
