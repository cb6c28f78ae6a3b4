package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solbedex.burstcamera.MainActivity;
import com.solbedex.burstcamera.UI.PopupScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The panel the popup button shows: a row of buttons for the list popups that have no button of
 * their own on the bar. A press closes the panel and opens that popup.
 */
public class ButtonPanel extends LinearLayout {

	public interface SelectionListener {
		void onOptionSelected(String optionValue);
	}

	public ButtonPanel(final MainActivity mainActivity) {
		super(mainActivity);
		setOrientation(LinearLayout.VERTICAL);
		// A mutable copy, since a fixed-size Arrays.asList list would throw on the add below.
		List<String> titles = new ArrayList<>(Arrays.asList("Resolution Mode"));
		if( mainActivity.getPreview().isVideo() )
			titles.add("Video Rate");
		LinearLayout row = new LinearLayout(mainActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
		// The titles share 280 dp, so one title gets 280 dp and two get 140 dp each. The empty
		// rowId labels each button with its title alone.
		createButtons(row, mainActivity, 280, new Hashtable<String, View>(), titles, -1, -1, "", false, "", "TEST_BUTTON_PANEL",
				mainActivity.getMainUI().getButtonRotation(), new SelectionListener() {
					@Override
					public void onOptionSelected(String title) {
						// The panel closes before the list popup opens, so the two are never shown
						// together.
						mainActivity.closePopup();
						mainActivity.getMainUI().showSettingsPopup(title);
					}
				});
	}

	/**
	 * Adds a text button per value to parent, labelled as PopupScene labels its buttons: the value
	 * alone for an empty rowId, "ISO\n400" for an ISO row, else rowId, a newline and the value. The
	 * current value is at full opacity, the others at 0.6. With scrollable the parent scrolls, so a
	 * button never gets narrower than 40 dp. No icons are drawn: iconsRes and valuesRes name the
	 * arrays of an icon row and are -1 for text rows.
	 */
	public static List<View> createButtons(ViewGroup parent, Context context, int widthDp, Map<String, View> viewsByKey, List<String> values, int iconsRes, int valuesRes, String rowId, boolean scrollable, String current, String keyPrefix, int rotation, final SelectionListener listener) {
		List<View> buttons = new ArrayList<>();
		// Null or empty values add nothing and give an empty list. This also keeps the division
		// below from dividing by zero.
		if( values == null || values.isEmpty() )
			return buttons;
		float scale = context.getResources().getDisplayMetrics().density;
		// Integer division drops the remainder: 280 dp over 3 values gives 93 dp each.
		int buttonWidthDp = widthDp / values.size();
		// Only a scrolling parent gets the 40 dp floor. A fixed parent lets buttons shrink so that
		// all of them fit.
		if( scrollable && buttonWidthDp < 40 )
			buttonWidthDp = 40;
		for(final String value : values) {
			String label = PopupScene.getButtonLabel(rowId, value);
			Button button = new Button(context);
			button.setText(label);
			button.setContentDescription(label);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setPadding(0, 0, 0, 0);
			// Converts dp to pixels, rounded to the nearest pixel: 93 dp at density 2.0 gives 186
			// px, and 50 dp gives 100 px.
			button.setLayoutParams(new LinearLayout.LayoutParams((int) (buttonWidthDp * scale + 0.5f), (int) (50 * scale + 0.5f)));
			button.setRotation(rotation);
			setButtonSelected(button, value.equals(current));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onOptionSelected(value);
				}
			});
			parent.addView(button);
			// A duplicate value replaces the earlier entry under its key, though both buttons stay
			// in the parent.
			viewsByKey.put(keyPrefix + "_" + value, button);
			buttons.add(button);
		}
		return buttons;
	}

	public static void setButtonSelected(Button button, boolean selected) {
		button.setAlpha(selected ? 1.0f : 0.6f);
	}
}
