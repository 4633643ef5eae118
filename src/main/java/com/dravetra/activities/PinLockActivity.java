/*
 * Shows a four-digit PIN pad in one of two modes chosen by an intent extra. In lock mode the
 * entered digits are hashed and compared with the stored hash, and back is blocked until it
 * matches. In set-PIN mode the PIN must be typed twice: the first entry is kept in memory, the
 * second must equal it, and only then is its hash saved. On success both modes tell
 * PinLockListener to unlock and finish. Digit presses arrive through pinLockButtonClicked, collect
 * in inputDigits, and refreshPinInputs redraws the filled and empty dots after each change.
 */
package com.dravetra.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravetra.R;
import com.dravetra.util.PinLockListener;
import com.dravetra.util.StringHelper;
import com.dravetra.util.UserPrefs;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PinLockActivity extends BaseActivity {

	private static String TAG = PinLockActivity.class.getSimpleName();

	public static String EXTRA_KEY_MODE = "mode";
	public static String MODE_SET_PIN = "set_pin";
	public static String MODE_LOCK = "lock";

	/**
	 * Sets both the number of dot views created in onCreate and the length at which onPinEntered
	 * runs.
	 */
	private int numberOfDigits = 4;
	private ArrayList<ImageView> inputDigitViews;
	/**
	 * Never holds more than numberOfDigits entries, since addPinInputDigit ignores presses once it
	 * is full.
	 */
	private ArrayList<Integer> inputDigits;
    private String mode = MODE_LOCK;
    /**
     * Holds the first entry in set-PIN mode; null means the user is still on the first of the two
     * entries.
     */
    private String newPin = null;

    private TextView instructionsTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_lock_layout);
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
            // A missing or absent mode extra falls back to lock mode, the stricter of the two.
            mode = extras.getString(EXTRA_KEY_MODE, MODE_LOCK);
		}

        // In lock mode the action bar home and up controls are turned off, so the lock screen
        // cannot be left that way.
        if (getActionBar() != null && MODE_LOCK.equals(mode)) {
            getActionBar().setHomeButtonEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

		Button logoutButton = (Button) findViewById(R.id.logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logout();
            }
        });
		// The logout button is hidden when setting a PIN and stays visible on the lock screen.
		if (MODE_SET_PIN.equals(mode)) {
			logoutButton.setVisibility(View.GONE);
		}

        ImageButton backspace = (ImageButton) findViewById(R.id.backspace_button);
        backspace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				deletePinInputDigit();

			}
		});

        LinearLayout pinLockInputContainer = (LinearLayout) findViewById(R.id.pin_lock_input_container);
        inputDigitViews = new ArrayList<ImageView>();
        inputDigits = new ArrayList<Integer>();
        for (int i = 0; i < numberOfDigits; ++i) {
            ImageView inputView = new ImageView(this);
            inputView.setImageDrawable(getResources().getDrawable(R.drawable.pin_lock_input_empty));
            inputView.setPadding(20,20,20,20);
            pinLockInputContainer.addView(inputView);
            inputDigitViews.add(inputView);
        }

        instructionsTextView = (TextView) findViewById(R.id.pin_lock_instructions_text);
        refreshInstructions();
	}

    @SuppressWarnings("unused")
    public void pinLockButtonClicked(View v) {
        try {
            String tag = (String)v.getTag();
            int digit = Integer.parseInt(tag);
            addPinInputDigit(digit);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addPinInputDigit(int digit) {
        if (inputDigits.size() < numberOfDigits) {
            inputDigits.add(digit);
            // onPinEntered runs before the redraw below, so when it calls resetPin the following
            // refresh shows all dots empty again.
            if (inputDigits.size() == numberOfDigits) {
                onPinEntered();
            }
        }
        refreshPinInputs();
    }

    private void deletePinInputDigit() {
        if (inputDigits.size() > 0) {
            inputDigits.remove(inputDigits.size()-1);
        }
        refreshPinInputs();
    }

    private void onPinEntered() {
        // Joins the digits with no separator, so presses 1, 2, 3, 4 give "1234".
        String pin = StringUtils.join(inputDigits, "");
        if (MODE_SET_PIN.equals(mode)) {
            if (newPin == null) {
                // haven't entered the pin yet
                newPin = pin;
                // For example, a first entry of "1234" is stored here and the instructions switch
                // to the repeat prompt.
                resetPin();
            }
            else {
                // this is the second entered pin, make sure it matches the first
                if (pin.equals(newPin)) {
                    Toast.makeText(this, R.string.pin_lock_set, Toast.LENGTH_SHORT).show();
                    setCurrentPin(pin);
                    PinLockListener.getInstance().unlock();
                    finish();
                }
                else {
                    // On a mismatch the first entry is dropped, so the user must start both
                    // entries again.
                    newPin = null;
					resetPin();
                    Toast.makeText(this, R.string.pin_lock_mismatch, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if (MODE_LOCK.equals(mode)) {
            // we are unlocking the app, make sure the current pin matches
            if (StringHelper.sha1(pin).equals(getCurrentPinHash())) {
                Toast.makeText(this, R.string.pin_lock_unlocked, Toast.LENGTH_SHORT).show();
                PinLockListener.getInstance().unlock();
                finish();
            }
            else {
                Toast.makeText(this, R.string.pin_lock_incorrect, Toast.LENGTH_SHORT).show();
                resetPin();
            }
        }
    }

    private String getCurrentPinHash() {
        return UserPrefs.getUserPrefs(this).getPinLockCodeHash();
    }

    private void setCurrentPin(String pin) {
        UserPrefs prefs = UserPrefs.getUserPrefs(this);
        prefs.setPinLockCodeHash(StringHelper.sha1(pin));
        prefs.save();
    }

    private void resetPin() {
        inputDigits.clear();
        refreshPinInputs();
        refreshInstructions();
    }

    private void refreshInstructions() {
        if (MODE_SET_PIN.equals(mode)) {
            if (newPin == null) {
                instructionsTextView.setText(getResources().getString(R.string.pin_lock_set_pin));
            }
            else {
                instructionsTextView.setText(getResources().getString(R.string.pin_lock_repeat_pin));
            }
        }
        else {
            instructionsTextView.setText(getResources().getString(R.string.pin_lock_enter_pin));
        }
    }

    private void refreshPinInputs() {
        for (int i = 0; i < numberOfDigits; ++i) {
            ImageView inputView = inputDigitViews.get(i);
            // Slot i is shown filled when it lies below the count of entered digits: with 2
            // digits, slots 0 and 1 are filled and slots 2 and 3 are empty.
            if (i > inputDigits.size()-1) {
                inputView.setImageResource(R.drawable.pin_lock_input_empty);
            }
            else {
                inputView.setImageResource(R.drawable.pin_lock_input_filled);
            }
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

    @Override
    public void onBackPressed() {
		if (MODE_LOCK.equals(mode)) {
			// back is ignored while the app is locked
		}
		else {
			super.onBackPressed();
		}
	}

}
