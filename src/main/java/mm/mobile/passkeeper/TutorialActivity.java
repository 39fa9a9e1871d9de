/*
 * Intro screen that fades in three frames one after another, then lets the user continue to
 * MainActivity. Each frame starts transparent and invisible, and a delayed runnable on that frame
 * shows and fades it in at 700, 1400 and 1700 ms. The next button starts MainActivity with a slide
 * transition and finishes the tutorial.
 */
package mm.mobile.passkeeper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class TutorialActivity extends AppCompatActivity {

    private Button nextButton;
    private FrameLayout bigButtonFrame;
    private FrameLayout floatingFrame;
    private FrameLayout beginFrame;

    private void navigateToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        // Finishing removes the tutorial from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        bigButtonFrame = findViewById(R.id.tutorial_BigButton);
        // Alpha 0 together with INVISIBLE keeps the frame's layout space while hiding it, so the
        // fade starts from nothing.
        bigButtonFrame.setAlpha(0);
        bigButtonFrame.setVisibility(View.INVISIBLE);
        bigButtonFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                bigButtonFrame.setVisibility(View.VISIBLE);
                // Shown at 700 ms and fully opaque after a further 500 ms, at about 1200 ms.
                bigButtonFrame.animate().setDuration(500).alpha(1);
            }
        }, 700);

        floatingFrame = findViewById(R.id.tutorial_Floating);
        floatingFrame.setAlpha(0);
        floatingFrame.setVisibility(View.INVISIBLE);
        floatingFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingFrame.setVisibility(View.VISIBLE);
                // This frame also rises by 30 px while fading, finishing at about 1900 ms.
                floatingFrame.animate().setDuration(500).alpha(1).yBy(-30);
            }
        }, 1400);

        beginFrame = findViewById(R.id.tutorial_BeginFrame);
        beginFrame.setVisibility(View.INVISIBLE);
        beginFrame.setAlpha(0);
        beginFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                beginFrame.setVisibility(View.VISIBLE);
                // A shorter 300 ms fade starting at 1700 ms, so all three frames finish at about
                // 2000 ms.
                beginFrame.animate().setDuration(300).alpha(1);
            }
        }, 1700);

        nextButton = findViewById(R.id.tutorial_NextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToMain();
            }
        });
    }
}
