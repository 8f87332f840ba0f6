/*
 * Checkbox preference row with an optional title and description, both hidden until given
 * non-empty text. bind stores the backing item and a listener. Checkbox changes then reach that
 * listener, and the enable and disable overrides recolor the text and checkbox tint from theme
 * attributes on top of the base recursive enabling.
 */
package preference;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.android.elffreunde.R;

import push.preferences.PushPreferenceItem;
import com.google.android.material.color.MaterialColors;

public class CheckPreference extends BasePreference {
	private Context context;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private CheckBox checkBox = null;
	private PushPreferenceItem preference = null;
	private OnCheckChangedListener listener = null;

	public CheckPreference(Context context) {
		this(context, null);
	}

	public CheckPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * The view lookups assume the inflated layout contains all four ids, since the text views are
	 * used right away.
	 */
	private void initViews(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.custom_preference_checkbox, this, true);
		
		this.contentView = (ViewGroup) root.findViewById(R.id.custom_preference_checkbox_content);
		this.titleView = (TextView) root.findViewById(R.id.custom_preference_checkbox_title);
		this.descriptionView = (TextView) root.findViewById(R.id.custom_preference_checkbox_description);
		this.checkBox = (CheckBox) root.findViewById(R.id.custom_preference_checkbox);
		
		this.titleView.setVisibility(GONE);
		this.descriptionView.setVisibility(GONE);
	}
	
	/**
	 * Both the text and the checkbox tint take the dimmed theme color, so a disabled row reads as
	 * greyed out as well as inert.
	 */
	@Override
	public void disableChildren() {
		super.disableChildren();
		int textColor = MaterialColors.getColor(titleView, R.attr.colorLessBrightText);
		int tintColor = MaterialColors.getColor(titleView, R.attr.colorLessBrightText);
		titleView.setTextColor(textColor);
		descriptionView.setTextColor(textColor);
		checkBox.setButtonTintList(ColorStateList.valueOf(tintColor));
	}

	/**
	 * Each element gets its own theme color: the title, the description and the tint.
	 */
	@Override
	public void enableChildren() {
		super.enableChildren();
		int descriptionColor = MaterialColors.getColor(titleView, R.attr.colorLeastBrightText);
		int titleColor = MaterialColors.getColor(titleView, R.attr.colorLessDarkText);
		int tintColor = MaterialColors.getColor(titleView, R.attr.colorDarkOnNeutralText);
		titleView.setTextColor(titleColor);
		descriptionView.setTextColor(descriptionColor);
		checkBox.setButtonTintList(ColorStateList.valueOf(tintColor));
	}

	/**
	 * The change callback is installed only when the first non-null listener arrives. It rereads
	 * the listener field on every change, so a later bind with null silences callbacks without
	 * detaching them.
	 */
	public void bind(PushPreferenceItem preference, OnCheckChangedListener listener) {
		CheckPreference owner = this;
		this.listener = listener;
		this.preference = preference;
		if (listener != null) {
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (CheckPreference.this.listener != null) {
						CheckPreference.this.listener.onCheckChanged(owner, isChecked);
					}
				}
			});
		}
	}

	public CharSequence getDescription() {
		return descriptionView.getText();
	}

	@Override
	public PushPreferenceItem getPreference() {
		return preference;
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}

	/**
	 * CompoundButton also fires its change listener on programmatic changes, so calling this after
	 * bind notifies the listener whenever the state actually flips.
	 */
	public void setChecked(boolean checked) {
		this.checkBox.setChecked(checked);
	}

	/**
	 * Null or empty text only hides the view and keeps the old text. After setDescription("On")
	 * then setDescription(""), the row hides the line but getDescription still returns "On".
	 */
	public void setDescription(CharSequence description) {
		if (description != null && description.length() > 0) {
			this.descriptionView.setText(description);
			this.descriptionView.setVisibility(VISIBLE);
		} else {
			this.descriptionView.setVisibility(GONE);
		}
	}

	/**
	 * The same hide-only rule applies to the title; an empty title leaves the previous text
	 * readable through getTitle.
	 */
	public void setTitle(CharSequence title) {
		if(title != null && title.length() > 0){
		    this.titleView.setText(title);
		    this.titleView.setVisibility(VISIBLE);
		} else {
		    this.titleView.setVisibility(GONE);
		}
	}
	
	public interface OnCheckChangedListener {
		void onCheckChanged(CheckPreference screen, boolean checked);
	}
}
