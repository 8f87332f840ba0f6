/*
 * Preference row that acts as a clickable entry for a preference group, with an optional title and
 * description. bind stores the group and installs a click handler on the row container that
 * forwards to an OnScreenClickListener. Enabling and disabling recolor the text and toggle whether
 * the container accepts clicks. The key is stored separately and is only touched by setKey.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.android.elffreunde.R;

import push.preferences.PushPreferenceBase;
import push.preferences.PushPreferenceGroup;
import com.google.android.material.color.MaterialColors;

public class GroupPreference extends BasePreference {
	private Context context;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private LinearLayout container = null;
	private OnScreenClickListener listener = null;
	
	private String key = null;
	private PushPreferenceGroup preference = null;

	public GroupPreference(Context context) {
		this(context, null);
	}

	public GroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.custom_preference_screen, this, true);

		this.contentView = (ViewGroup) root.findViewById(R.id.custom_preference_screen_content);
		this.titleView = (TextView) root.findViewById(R.id.custom_preference_screen_title);
		this.descriptionView = (TextView) root.findViewById(R.id.custom_preference_screen_description);
		this.container = (LinearLayout) root.findViewById(R.id.custom_preference_screen);

		this.titleView.setVisibility(GONE);
		this.descriptionView.setVisibility(GONE);
	}
	
	/**
	 * Besides greying the text, this turns off clicks on the container. setOnClickListener makes a
	 * view clickable again, so calling setListener or bind after this re-enables clicks.
	 */
	@Override
	public void disableChildren() {
		super.disableChildren();
		int textColor = MaterialColors.getColor(titleView, R.attr.colorLessBrightText);
		titleView.setTextColor(textColor);
		descriptionView.setTextColor(textColor);
		container.setClickable(false);
	}

	@Override
	public void enableChildren() {
		super.enableChildren();
		int descriptionColor = MaterialColors.getColor(titleView, R.attr.colorLeastBrightText);
		int titleColor = MaterialColors.getColor(titleView, R.attr.colorLessDarkText);
		titleView.setTextColor(titleColor);
		descriptionView.setTextColor(descriptionColor);
		container.setClickable(true);
	}

	/**
	 * Unlike the checkbox row, the click handler is always installed, even for a null listener.
	 * The handler checks the field at click time, so a null listener makes clicks do nothing.
	 */
	public void setListener(OnScreenClickListener listener) {
		GroupPreference screen = this;
		this.listener = listener;

		this.container.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (GroupPreference.this.listener != null) {
				    GroupPreference.this.listener.onScreenClicked(screen);
				}
			}
		});
	}

	public void bind(PushPreferenceGroup preference, OnScreenClickListener listener) {
		this.preference = preference;
		setListener(listener);
	}

	public CharSequence getDescription() {
		return descriptionView.getText();
	}

	/**
	 * Set only through setKey; bind does not derive it from the group.
	 */
	public String getKey(){
		return this.key;
	}
	
	@Override
	public PushPreferenceBase getPreference() {
		return preference;
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}

	/**
	 * Null or empty text hides the line but keeps the previous text, which getDescription still
	 * returns.
	 */
	public void setDescription(CharSequence description) {
		if (description != null && description.length() > 0) {
			this.descriptionView.setText(description);
			descriptionView.setVisibility(VISIBLE);
		} else {
			descriptionView.setVisibility(GONE);
		}
	}
	
	public void setKey(String key){
		this.key = key;
	}

	public void setTitle(CharSequence title) {
		if (title != null && title.length() > 0) {
			this.titleView.setText(title);
			this.titleView.setVisibility(VISIBLE);
		} else {
			this.titleView.setVisibility(GONE);
		}
	}

	public interface OnScreenClickListener {
		void onScreenClicked(GroupPreference screen);
	}
}
