/*
 * Shows a one-line overlay window at the top of the screen, displaying one labelled entry at a
 * time from those passed in the start intent. onCreate builds the view tree, adds it to the
 * WindowManager and starts a once-a-second screen check. onStartCommand then reads up to eight
 * entries from the extras, shows the first and puts the service in the foreground. Buttons in the
 * strip step through the list with wraparound, copy the current text, toggle masking or close.
 * Closing, dismiss, the screen check and onDestroy all end in stopOverlay, which stops the
 * polling, the notification and the service and removes the window once.
 */
package mm.mobile.passkeeper.floatingPasswordWindow;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mm.mobile.passkeeper.MainActivity;
import mm.mobile.passkeeper.R;
import mm.mobile.passkeeper.util.ClipboardHelper;

public class FloatingPassword extends Service implements Dismissible {

	/**
	 * Window parameters of the overlay; the touch listener holds this same object and edits its x
	 * and y in place.
	 */
	private WindowManager.LayoutParams layoutParams;
	private WindowManager windowManager;
	private FrameLayout floatingView;
	private ImageButton toggleButton;
	private TextView labelView;
	private TextView passwordView;
	/**
	 * Intent of the most recent start command, kept so stopOverlay can stop this service with it.
	 */
	private Intent serviceIntent;
	/**
	 * Entries in the order they were read; created by the first start command, later start
	 * commands append to it, and nothing here clears it.
	 */
	private List<PasswordEntry> entries;
	/**
	 * Position in entries of the entry on screen; each start command with extras resets it to 0,
	 * and showNext and showPrevious wrap it.
	 */
	int currentIndex;
	private Handler handler;

	/**
	 * Reposts itself every second while the screen is interactive; the first time the screen is
	 * not interactive it stops the overlay instead of reposting, which ends the loop.
	 */
	private Runnable screenCheckRunnable = new Runnable() {
		@Override
		public void run() {
			PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			if (powerManager.isInteractive())
				handler.postDelayed(screenCheckRunnable, 1000);
			else
				stopOverlay();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only used as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		createOverlayView();
		handler = new Handler();
		// The handler must exist before anything calls stopOverlay, because stopOverlay removes
		// its pending callbacks.
		handler.postDelayed(screenCheckRunnable, 1000);
		try {
			floatingView.setOnTouchListener(new View.OnTouchListener() {
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;
				// Same object as layoutParams, so each move changes the real window position.
				private WindowManager.LayoutParams alayoutParams = layoutParams;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// On press, record the window origin and the raw finger position, so
							// later moves are measured from them.
							initialX = alayoutParams.x;
							initialY = alayoutParams.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							break;
						case MotionEvent.ACTION_MOVE:
							// The new position is the start position plus the finger's raw
							// displacement; for example, a start y of 100 with the finger moving
							// from 400 to 460 gives y 160.
							alayoutParams.x = initialX + ((int) (event.getRawX() - initialTouchX));
							alayoutParams.y = initialY + ((int) (event.getRawY() - initialTouchY));
							windowManager.updateViewLayout(floatingView, alayoutParams);
							break;
					}

					return false;
				}
			});
		} catch (Exception ex) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopOverlay();
	}

	@Override
	public void dismiss() {
		// Closes the overlay the same way the close button does.
		stopOverlay();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceIntent = intent;
		Bundle extra = intent.getExtras();

		if (entries == null)
			entries = new ArrayList<>();

		// Reads at most eight numbered slots, and slot i counts only when Text_i is present, so
		// slots may be sparse; for example, texts in slots 0 and 3 give two entries.
		for (int i = 0; i < 8; i++) {
			String lKey = "Label_" + i;
			String tKey = "Text_" + i;
			String iKey = "isPassword_" + i;
			if (extra != null && extra.getString(tKey) != null) {
				String txt = extra.getString(tKey);
				// A missing label, or one equal to the ---empty--- marker, falls back to the
				// no_label string resource.
				String lbl = extra.getString(lKey) != null && !extra.getString(lKey).contentEquals("---empty---") ? extra.getString(lKey) : getString(R.string.no_label);
				// getBoolean returns false for a missing key, so such an entry is shown unmasked.
				Boolean ispassword = extra.getBoolean(iKey);
				entries.add(new PasswordEntry(lbl, txt, ispassword));
			}
		}

		// Any non-empty extras reset the display to the first entry; if no slot had text, the
		// guards in showEntry leave the placeholder text.
		if (extra != null && extra.size() > 0) {
			currentIndex = 0;
			showEntry(0);
			updateVisibility(0);
		}
		startForegroundNotification();
		// Publishes the running instance through a static field; stopOverlay clears it again.
		MainActivity.floatingWindow = FloatingPassword.this;
		return START_NOT_STICKY; // Do not restart if stopped
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (floatingView != null && windowManager != null)
			windowManager.removeView(floatingView);
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * An entry flagged as a password starts masked with the toggle shown; any other entry is shown
	 * in clear with the toggle removed from the layout. An index outside the list changes nothing.
	 */
	private void updateVisibility(int index) {
		if (toggleButton != null) {
			if (entries != null && entries.size() > 0 && entries.size() > index) {
				if (entries.get(index).isPassword)
				{
					toggleButton.setVisibility(View.VISIBLE);
					maskPassword();
				}
				else
				{
					toggleButton.setVisibility(View.GONE);
					showPassword();
				}
			}
		}
	}

	/**
	 * Copies the label and text of the given entry into the two text views; an index outside the
	 * list leaves the previous text in place.
	 */
	private void showEntry(int index) {
		if (entries != null && entries.size() > 0 && entries.size() > index)
		{
			labelView.setText(entries.get(index).label);
			passwordView.setText(entries.get(index).text);
		}
	}

	private void createOverlayView() {
		// Sizes below are dp values multiplied by display density; at density 2, the 64 dp window
		// is 128 px tall.
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		floatingView = new FrameLayout(this);
		// Layout parameters for overlay view
		layoutParams = new WindowManager.LayoutParams(
			// Width and height
			ViewGroup.LayoutParams.MATCH_PARENT,
			(int) (64 * getResources().getDisplayMetrics().density),

			// Window type
			WindowManager.LayoutParams.TYPE_PHONE,

			// Flags delegate control focus to underlying layers
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,

			// Allow for pixel transparency
			PixelFormat.TRANSLUCENT
		);

		// Anchors the window to the top edge, 100 px down, and the touch listener moves it from
		// there.
		layoutParams.gravity = Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 100;
		floatingView.setId(View.generateViewId());

		FrameLayout rect = new FrameLayout(this);

		// The inner card is 10 dp narrower than the screen and 2 dp shorter than the window, and
		// is centred in it; for example, a 1080 px screen at density 2 gives a card of 1060 by 124
		// px.
		FrameLayout.LayoutParams rectLayout = new FrameLayout.LayoutParams(
			// Width and height
			(int) (screenWidth - 10 * getResources().getDisplayMetrics().density),
			(int) (62 * getResources().getDisplayMetrics().density));

		rectLayout.gravity = Gravity.CENTER;
		rect.setBackgroundResource(R.drawable.rounded_rectangle);
		// mutate gives this view its own drawable state, so the tint does not carry over to other
		// uses of the same resource.
		rect.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.primary_text_material_light)));
		rect.setLayoutParams(rectLayout);
		rect.setElevation(2 * getResources().getDisplayMetrics().density);
		rect.setId(View.generateViewId());

		ImageView closeButton = new ImageView(this);
		closeButton.setBackgroundResource(R.drawable.ic_highlight_off_black_24dp);
		closeButton.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		// The 22 dp close icon sits 15 dp in from the right edge, centred vertically.
		FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams((int) (22 * getResources().getDisplayMetrics().density), (int) (22 * getResources().getDisplayMetrics().density));
		closeLayoutParams.setMargins(0, 0, (int) (15 * getResources().getDisplayMetrics().density), 0);
		closeLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		closeButton.setLayoutParams(closeLayoutParams);

		ImageView hitBox = new ImageView(this);
		hitBox.setBackgroundResource(R.drawable.ic_move_vert_black_24px);
		hitBox.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		FrameLayout.LayoutParams hitLayoutParams = new FrameLayout.LayoutParams((int) (28 * getResources().getDisplayMetrics().density), (int) (28 * getResources().getDisplayMetrics().density));
		hitLayoutParams.setMargins((int) (5 * getResources().getDisplayMetrics().density), 0, 0, 0);
		hitLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		hitBox.setLayoutParams(hitLayoutParams);

		ImageView nextButton = new ImageView(this);
		nextButton.setBackgroundResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
		nextButton.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		FrameLayout.LayoutParams nextLayoutParams = new FrameLayout.LayoutParams((int) (28 * getResources().getDisplayMetrics().density), (int) (28 * getResources().getDisplayMetrics().density));
		// The next and previous arrows share a column 32 dp from the left, pinned to the bottom
		// and top of the card.
		nextLayoutParams.setMargins((int) (32 * getResources().getDisplayMetrics().density), 0, 0, 0);
		nextLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		nextButton.setLayoutParams(nextLayoutParams);

		ImageView previousButton = new ImageView(this);
		previousButton.setBackgroundResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
		previousButton.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		FrameLayout.LayoutParams previousLayoutParams =  new FrameLayout.LayoutParams((int) (28 * getResources().getDisplayMetrics().density), (int) (28 * getResources().getDisplayMetrics().density));
		previousLayoutParams.setMargins((int) (32 * getResources().getDisplayMetrics().density), 0, 0, 0);
		previousLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		previousButton.setLayoutParams(previousLayoutParams);

		labelView = new TextView(this);
		labelView.setTextSize(2, 14);
		labelView.setTypeface(null, Typeface.BOLD);
		labelView.setTextColor(ContextCompat.getColor(this, R.color.colorAccentDark));
		labelView.setText("empty");
		labelView.setId(View.generateViewId());

		FrameLayout.LayoutParams labelViewParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		labelViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		// The 70 dp left margin keeps text clear of the handle and the arrow column, which ends at
		// 60 dp; with centre gravity, the 10 dp bottom margin raises the label 10 dp above centre.
		labelViewParams.setMargins((int) (70 * getResources().getDisplayMetrics().density), 0, (int) (60 * getResources().getDisplayMetrics().density), (int) (10 * getResources().getDisplayMetrics().density));

		labelView.setLayoutParams(labelViewParams);

		passwordView = new TextView(this);
		passwordView.setTextSize(2, 16);
		passwordView.setTextColor(ContextCompat.getColor(this, R.color.colorAccentDark));
		passwordView.setText("empty");
		passwordView.setId(View.generateViewId());
		// The text stays on one line and is cut with an ellipsis at the end when it is too long.
		passwordView.setEllipsize(TextUtils.TruncateAt.END);
		passwordView.setSingleLine(true);

		FrameLayout.LayoutParams passwordViewParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		passwordViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		// With centre gravity, the negative bottom margin moves the text 10 dp below centre, so it
		// sits under the label.
		passwordViewParams.setMargins((int) (70 * getResources().getDisplayMetrics().density), 0, (int) (60 * getResources().getDisplayMetrics().density), (int) (-10 * getResources().getDisplayMetrics().density));

		passwordView.setLayoutParams(passwordViewParams);

		ImageView copyButton = new ImageView(this);
		copyButton.setBackgroundResource(R.drawable.ic_content_copy_black_24dp);
		copyButton.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		FrameLayout.LayoutParams copyLayoutParams =  new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		copyLayoutParams.setMargins(0, 0, (int) (50 * getResources().getDisplayMetrics().density), 0);
		copyLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		copyButton.setLayoutParams(copyLayoutParams);

		toggleButton = new ImageButton(this);
		toggleButton.setBackgroundResource(R.drawable.ic_visibility_black_24dp);
		toggleButton.getBackground().mutate().setTint((ContextCompat.getColor(this, R.color.colorAccent)));

		FrameLayout.LayoutParams toggleLayoutParams =  new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The toggle, copy and close controls form a row at 85, 50 and 15 dp from the right edge.
		toggleLayoutParams.setMargins(0, 0, (int) (85 * getResources().getDisplayMetrics().density), 0);
		toggleLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		toggleButton.setLayoutParams(toggleLayoutParams);

		// Children added later are drawn on top, and the window only appears once the addView call
		// with layoutParams runs.
		floatingView.addView(rect);
		rect.addView(passwordView);
		rect.addView(labelView);
		rect.addView(toggleButton);
		rect.addView(copyButton);
		rect.addView(previousButton);
		rect.addView(nextButton);
		rect.addView(hitBox);
		rect.addView(closeButton);
		windowManager.addView(floatingView, layoutParams);

		// Events
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopOverlay();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext();
			}
		});
		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrevious();
			}
		});
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the stored text of the entry on screen, not its masked display.
				if (entries != null && entries.size() > 0 && entries.size() > currentIndex)
					ClipboardHelper.copyToClipboard(entries.get(currentIndex).text, getApplicationContext());
			}
		});
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePasswordVisibility();
			}
		});
	}

	private void showNext()
	{
		// Wraps past the last entry back to 0; with 3 entries, index 2 becomes 0. With an empty
		// list it lands on 0, and showEntry draws nothing.
		currentIndex++;
		if (currentIndex > entries.size() - 1)
			currentIndex = 0;
		updateVisibility(currentIndex);
		showEntry(currentIndex);
	}

	private void showPrevious()
	{
		// Wraps below 0 to the last index; with 3 entries, 0 becomes 2.
		currentIndex--;
		if (currentIndex < 0)
			currentIndex = entries.size() -1 ;
		updateVisibility(currentIndex);
		showEntry(currentIndex);
	}

	private void showPassword()
	{
		passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	}

	private void maskPassword()
	{
		passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	private void togglePasswordVisibility()
	{
		// Compares against the shared singleton instance, so any other transformation, including
		// none, counts as unmasked and the tap masks the text.
		if (passwordView.getTransformationMethod() != PasswordTransformationMethod.getInstance())
			passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		else
			passwordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	}

	public void startForegroundNotification() {

		// Tapping the notification opens NotificationResultActivity with the extra Action set to
		// 0.
		Intent intent = new Intent(this, mm.mobile.passkeeper.NotificationResultActivity.class).putExtra("Action", 0);

			// FLAG_UPDATE_CURRENT makes a repeated call reuse the existing pending intent with
			// these extras.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.lock)
					.setContentTitle(getString(R.string.is_running))
					.setContentText(getString(R.string.is_visible))
					.setTicker("PassKeeper")
					.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			Notification mNotification = builder.build();

			// Runs in the foreground under notification id 300, which stopForeground(true) in
			// stopOverlay removes.
			startForeground(300, mNotification);
	}

	// Method to remove the overlay
	protected void stopOverlay() {
		MainActivity.floatingWindow = null;
		// Stops the screen check loop, so it cannot call this method again later.
		handler.removeCallbacks(screenCheckRunnable);
		stopForeground(true);
		// stopService leads to onDestroy, which calls this method a second time.
		if (serviceIntent != null)
			stopService(serviceIntent);
		if (floatingView != null && windowManager != null) {
			windowManager.removeView(floatingView);
			// Already removed; a later call (e.g. from onDestroy) must not remove it again
			floatingView = null;
		}
	}
}
