/*
 * Selection listener for a single spinner. It never reads the chosen position, so anything that
 * depends on the choice has to read the spinner elsewhere.
 */
package com.video.polomeeting;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
	private Spinner spinner;
	
	SpinnerSelectedListener(Spinner _spinner){
		spinner = _spinner;
		
	}
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Re-registers this listener on the spinner given at construction. The selection itself is
		// not acted on.
		spinner.setOnItemSelectedListener(this);
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
