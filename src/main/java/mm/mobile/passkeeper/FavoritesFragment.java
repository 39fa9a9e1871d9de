/*
 * Builds the favorites page from fragment_favorites and fills its frames with optional cards. A
 * rate prompt appears after more than five counted launches until it is dismissed. A weak PIN
 * warning appears while EntryCodec.weakPassword is set and the warning has not been dismissed. A
 * remember-PIN card is added on every view creation. The dismiss flags and the launch count live
 * in the PassKeeper_PREFERENCES shared preferences; dismissing writes false, and a flag that is
 * absent reads as true. refreshFavoritesEmptyState and hideNoFavoritesCard switch the favorites
 * frame between a card look and a no-favorites placeholder, based on EntryStore.hasFavorites.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import mm.mobile.passkeeper.dataBase.EntryCodec;
import mm.mobile.passkeeper.dataBase.EntryStore;

public class FavoritesFragment extends Fragment
{

    public boolean overlayVisible;
    public LinearLayout recentSpawnView;
    public LinearLayout favSpawnView;
    private MainActivity mainActivity;
    private FrameLayout favoritesFrame;
    private FrameLayout weakPasswordFrame;
    private FrameLayout rateFrame;
    private FrameLayout rememberPinSpawn;
    private View noFavoritesView;
    // Values of the "param1" and "param2" fragment arguments.
    private String param1;
    private String param2;
    private OnFragmentInteractionListener listener;

    /**
     * Added each time the view is created, with no preference check.
     */
    private void addRememberPinCard()
    {
        View v = getActivity().getLayoutInflater().inflate(R.layout.card_view_remember_pin, rememberPinSpawn, false);
        rememberPinSpawn.addView(v);
    }

    /**
     * Writes false under the same key that shouldShowWeakPasswordCard reads, so the warning stays
     * hidden on later views.
     */
    private void dismissWeakPasswordWarning()
    {
        SharedPreferences prefs = getContext().getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("`b$+3?5Kux,?E.$q", false);
        editor.apply();
    }

    /**
     * Writes false under the same key that shouldShowRateCard reads, so the rate prompt never
     * returns.
     */
    private void dismissRateCard()
    {
        SharedPreferences prefs = getContext().getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("`b$+W?G{?xM?E.$q", false);
        editor.apply();
    }

    /**
     * Returns 0 when nothing has been stored, which keeps the rate card hidden.
     */
    private int getRateLaunchCount()
    {
        SharedPreferences prefs = getContext().getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getInt("`b$+W?GK?xM?E.$q", 0);
    }

    private boolean shouldShowRateCard()
    {
        SharedPreferences prefs = getContext().getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("`b$+W?G{?xM?E.$q", true);
    }

    private boolean shouldShowWeakPasswordCard()
    {
        SharedPreferences prefs = getContext().getSharedPreferences("PassKeeper_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("`b$+3?5Kux,?E.$q", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        recentSpawnView = view.findViewById(R.id.recent_mainSpawnView);
        favSpawnView = view.findViewById(R.id.fav_mainSpawnView);
        favoritesFrame = view.findViewById(R.id.favoritesMainFrameLayout);
        weakPasswordFrame = view.findViewById(R.id.weak_passwordSpawnLayout);
        rememberPinSpawn = view.findViewById(R.id.rememberPIN);
        rateFrame = view.findViewById(R.id.rateLayout);

        // Relies on onCreate having already cached mainActivity. The fragment lifecycle runs
        // onAttach, then onCreate, then onCreateView.
        mainActivity.favoritesFragment = this;
        showRateCard();
        showWeakPasswordCard();
        addRememberPinCard();
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must implement the empty listener interface; any other context makes attach
        // fail with a RuntimeException.
        if(context instanceof OnFragmentInteractionListener)
        {
            listener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
        {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
        // The context here is the host activity, and it is cast to MainActivity.
        mainActivity = (MainActivity) getContext();
    }

    public void refreshFavoritesEmptyState()
    {
        // Returns early while detached, because colors and resources need a context.
        if (getContext() == null)
        {
            return;
        }
        int elevation = 0;
        // With favorites the frame becomes a white card with an elevation of 2 dp, for example 4
        // px at a density of 2.0. Without favorites it is transparent, has no elevation and holds
        // the placeholder.
        int color = (EntryStore.hasFavorites) ? (ContextCompat.getColor(getContext(), R.color.whiteColor)) : (ContextCompat.getColor(getContext(), R.color.TransparentColor));
        if(EntryStore.hasFavorites)
        {
            elevation = (int) (2 * getContext().getResources().getDisplayMetrics().density);
        }
        else if (getActivity() != null)
        {
            // The placeholder slides in from 1000 px below to its place over 400 ms.
            noFavoritesView = getActivity().getLayoutInflater().inflate(R.layout.card_view_no_favorites_yet, favoritesFrame, false);
            favoritesFrame.addView(noFavoritesView);
            noFavoritesView.setTranslationY(1000);
            noFavoritesView.animate().translationY(0).setDuration(400);
        }
        else
        {
            // Without an activity there is no inflater, so neither the placeholder nor the styling
            // is applied.
            return;
        }
        favoritesFrame.setElevation(elevation);
        favoritesFrame.setBackgroundColor(color);
    }

    public void showWeakPasswordCard()
    {
        // Shown only while EntryCodec.weakPassword (a weak PIN) is set and the user has not
        // dismissed the warning.
        if(EntryCodec.weakPassword && shouldShowWeakPasswordCard())
        {
            final View v = getActivity().getLayoutInflater().inflate(R.layout.card_view_weak_password, weakPasswordFrame, false);
            weakPasswordFrame.addView(v);
            TextView changeButton = v.findViewById(R.id.weak_changeButton);
            TextView dismissButton = v.findViewById(R.id.weak_dissmissButton);
            changeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((MainActivity) FavoritesFragment.this.getContext()).openChangePassword();
                }
            });
            dismissButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissWeakPasswordWarning();
                    weakPasswordFrame.removeView(v);
                }
            });
        }
    }

    public void showRateCard()
    {
        // The launch count must be above five, so a count of 6 shows the card and 5 does not, and
        // the card must not have been dismissed.
        if(getRateLaunchCount() > 5 && shouldShowRateCard())
        {
            final View v = getActivity().getLayoutInflater().inflate(R.layout.card_view_rate, rateFrame, false);
            rateFrame.addView(v);
            TextView dissmissButton = v.findViewById(R.id.noButton);
            TextView rateButton = v.findViewById(R.id.rateButton);
            dissmissButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissRateCard();
                    rateFrame.removeView(v);
                }
            });
            // Rating also dismisses the card for good before opening the store page. A failure to
            // start the intent is caught and only printed, so the card is gone either way.
            rateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismissRateCard();
                    rateFrame.removeView(v);
                    try
                    {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "mm.mobile.passkeeper")));
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes the stored placeholder if there is one, then reruns refreshFavoritesEmptyState,
     * which adds a new placeholder if EntryStore.hasFavorites is still false.
     */
    public void hideNoFavoritesCard()
    {
        if (noFavoritesView != null)
        {
            favoritesFrame.removeView(noFavoritesView);
        }
        refreshFavoritesEmptyState();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference once the fragment is detached.
        listener = null;
    }

    public interface OnFragmentInteractionListener
    {}
}
