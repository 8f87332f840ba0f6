/*
 * Abstract base for the preference rows: each subclass inflates its layout and stores the content
 * group in contentView, which the enable and disable calls walk recursively, and each row exposes
 * its backing push preference.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import push.preferences.PushPreferenceBase;

public abstract class BasePreference extends LinearLayout {
	/**
	 * Assigned by subclasses during inflation; it must be non-null before enableChildren or
	 * disableChildren run.
	 */
	ViewGroup contentView = null;

	public BasePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Recursively sets the enabled state of every leaf view below root.
	private void setChildrenEnabled(ViewGroup root, boolean enabled){
		for(int i = 0; i < root.getChildCount(); i++){
			View view = root.getChildAt(i);
			if(view instanceof ViewGroup){
				setChildrenEnabled((ViewGroup)view, enabled);
			} else {
				view.setEnabled(enabled);
			}
		}
	}

	public void disableChildren() {
		setChildrenEnabled(contentView, false);
	}

	public void enableChildren() {
		setChildrenEnabled(contentView, true);
	}

	public abstract PushPreferenceBase getPreference();
}
