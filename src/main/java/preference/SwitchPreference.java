/*
 * Switch preference row with an optional title and description. It is bound to a preference group
 * and reports toggles through an OnSwitchChangeListener. The key and the master-switch flag are
 * stored but never affect the view; the toggle state is read and written directly on the switch
 * widget.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.android.elffreunde.R;

import push.preferences.PushPreferenceGroup;

public class SwitchPreference extends BasePreference {
	private Context context;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private SwitchCompat switchButton = null;
	
	private PushPreferenceGroup preference = null;
	/**
	 * A caller-defined flag, stored and returned as is; nothing in this class reads it.
	 */
	private boolean masterSwitch = false;
	private String key = null;
	private OnSwitchChangeListener listener = null;
	
	public SwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	public SwitchPreference(Context context) {
		this(context, null);
	}
	
	private void initView(){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.custom_preference_switch, this, true);
		
		this.contentView = (ViewGroup) root.findViewById(R.id.custom_preference_switch_content);
		this.titleView = (TextView) root.findViewById(R.id.custom_preference_switch_title);
		this.descriptionView = (TextView) root.findViewById(R.id.custom_preference_switch_description);
		this.switchButton = (SwitchCompat) root.findViewById(R.id.custom_preference_switch_button);
		
		this.titleView.setVisibility(GONE);
		this.descriptionView.setVisibility(GONE);
	}
	
	/**
	 * Reads the owner's listener at event time, so replacing or clearing the listener takes effect
	 * without reinstalling the switch callback.
	 */
	private static void dispatchChecked(SwitchPreference owner, CompoundButton button, boolean isChecked){
		OnSwitchChangeListener current = owner.listener;
		if(current != null){
			current.onSwitchChanged(owner, isChecked);
		}
	}
	
	/**
	 * The switch callback is attached only when a non-null listener is given. After that, clearing
	 * the listener suppresses events through dispatchChecked but leaves the callback in place.
	 */
	public void setListener(OnSwitchChangeListener listener){
		SwitchPreference owner = this;
		this.listener = listener;
		if(listener != null) {
			this.switchButton.setOnCheckedChangeListener((button, isChecked) -> {
				dispatchChecked(owner, button, isChecked);
			});
		}
	}
	
	public void bind(PushPreferenceGroup preference, OnSwitchChangeListener listener){
		this.preference = preference;
		setListener(listener);
	}
	
	public CharSequence getDescription() {
		return descriptionView.getText();
	}
	
	public String getKey(){
		return this.key;
	}

	@Override
	public PushPreferenceGroup getPreference() {
		return preference;
	}

	public CharSequence getTitle() {
		return titleView.getText();
	}
	
	public boolean isSwitchChecked(){
		return this.switchButton.isChecked();
	}

	public boolean isMasterSwitch() {
		return masterSwitch;
	}
	
	/**
	 * A programmatic change that flips the state also runs the installed callback, so the listener
	 * hears state restores done after bind.
	 */
	public void setChecked(boolean checked){
		this.switchButton.setChecked(checked);
	}

	/**
	 * Null or empty text hides the line and keeps the old text for getDescription.
	 */
	public void setDescription(CharSequence description) {
		if (description != null && description.length() > 0) {
			this.descriptionView.setText(description);
			this.descriptionView.setVisibility(VISIBLE);
		} else {
			this.descriptionView.setVisibility(GONE);
		}
	}
	
	public void setKey(String key){
		this.key = key;
	}
	
	public void setMasterSwitch(boolean masterSwitch) {
		this.masterSwitch = masterSwitch;
	}

	/**
	 * The same hide-only rule applies to the title.
	 */
	public void setTitle(CharSequence title) {
		if(title != null && title.length() > 0){
		    this.titleView.setText(title);
		    this.titleView.setVisibility(VISIBLE);
		} else {
		    this.titleView.setVisibility(GONE);
		}
	}
	
	public interface OnSwitchChangeListener {
		void onSwitchChanged(SwitchPreference screen, boolean checked);
	}
}
